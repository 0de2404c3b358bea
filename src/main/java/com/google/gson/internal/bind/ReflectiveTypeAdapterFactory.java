package com.google.gson.b.a;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.t;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reflective factory that binds every non-excluded declared field, walking up the superclass
 * chain, to its JSON names.
 */
public final class i
  implements TypeAdapterFactory
{
  private final com.google.gson.b.c_2 a;
  private final com.google.gson.e b;
  private final d d;
  private final com.google.gson.b.d c;
  
  public i(com.google.gson.b.c_2 constructorFactory, com.google.gson.e namingStrategy, com.google.gson.b.d excluder, d adapterFactory)
  {
    a = constructorFactory;
    b = namingStrategy;
    c = excluder;
    d = adapterFactory;
  }
  
  public boolean a(Field field, boolean serialize)
  {
    return a(field, serialize, c);
  }
  
  static boolean a(Field field, boolean serialize, com.google.gson.b.d excluder)
  {
    // A field is bound for a direction only if neither its declared type nor the field itself is
    // excluded for it.
    return !excluder.a(field.getType(), serialize) && !excluder.a(field, serialize);
  }
  
  /**
   * Without the name annotation the naming strategy gives the only name. Otherwise the annotated
   * name comes first, then the alternates in order, e.g. "id" with {"ID", "uid"} gives ["id",
   * "ID", "uid"].
   */
  private List<String> a(Field field)
  {
    com.google.gson.a.c_2 annotation = field.getAnnotation(com.google.gson.a.c_2.class);
    if (annotation == null) {
      return Collections.singletonList(b.a(field));
    }
    String name = annotation.a();
    String[] alternates = annotation.b();
    if (alternates.length == 0) {
      return Collections.singletonList(name);
    }
    List<String> names = new ArrayList<>(alternates.length + 1);
    names.add(name);
    int count = alternates.length;
    int index = 0;
    while (index < count)
    {
      names.add(alternates[index]);
      index += 1;
    }
    return names;
  }
  
  @Override
  public <T> TypeAdapter<T> create(Gson gson, com.google.gson.c.a_2<T> typeToken)
  {
    Class<? super T> rawType = typeToken.getRawType();
    // Primitive classes are not assignable to Object, so they fall through to other factories.
    if (!Object.class.isAssignableFrom(rawType)) {
      return null;
    }
    com.google.gson.b.h constructor = a.a(typeToken);
    return new a_2<T>(constructor, a(gson, typeToken, rawType));
  }
  
  private b_2 a(final Gson gson, final Field field, String name, final com.google.gson.c.a_2<?> fieldType, boolean serialize, boolean deserialize)
  {
    // Decides on read whether a JSON null may be stored into the field.
    final boolean isPrimitive = com.google.gson.b.i.a((Type) fieldType.getRawType());
    com.google.gson.a.b_2 annotation = field.getAnnotation(com.google.gson.a.b_2.class);
    TypeAdapter annotatedAdapter = null;
    if (annotation != null) {
      annotatedAdapter = this.d.a(this.a, gson, fieldType, annotation);
    }
    final boolean jsonAdapterPresent = annotatedAdapter != null;
    // If the annotation's factory returns null, the adapter registered with Gson is used instead.
    final TypeAdapter adapter = annotatedAdapter == null ? gson.getAdapter(fieldType) : annotatedAdapter;
    return new b_2(name, serialize, deserialize)
    {
      @Override
      void a(JsonReader reader, Object target)
        throws IOException, IllegalAccessException
      {
        Object value = adapter.read(reader);
        // a missing value must not overwrite a primitive field
        if ((value != null) || (!isPrimitive)) {
          field.set(target, value);
        }
      }
      
      @Override
      void a(JsonWriter writer, Object source)
        throws IOException, IllegalAccessException
      {
        Object value = field.get(source);
        TypeAdapter typeAdapter = jsonAdapterPresent ? adapter : new m(gson, adapter, fieldType.getType());
        typeAdapter.write(writer, value);
      }
      
      @Override
      public boolean a(Object source)
        throws IOException, IllegalAccessException
      {
        return i && field.get(source) != source;
      }
    };
  }
  
  private Map<String, b_2> a(Gson gson, com.google.gson.c.a_2<?> typeToken, Class<?> raw)
  {
    Map<String, b_2> result = new LinkedHashMap<>();
    // Interfaces have no instance fields to bind, so the map stays empty.
    if (raw.isInterface()) {
      return result;
    }
    // Kept for the error message, since typeToken is reassigned while the loop climbs the
    // superclasses.
    Type declaredType = typeToken.getType();
    // walk up the class hierarchy, collecting the declared fields of each class
    while (raw != Object.class)
    {
      Field[] fields = raw.getDeclaredFields();
      int count = fields.length;
      int index = 0;
      while (index < count)
      {
        Field field = fields[index];
        boolean serialize = a(field, true);
        boolean deserialize = a(field, false);
        if ((serialize) || (deserialize))
        {
          // Lets the reader and writer reach private fields reflectively.
          field.setAccessible(true);
          // Resolves type variables against the type being walked, e.g. a List<T> field in Box<T>
          // seen through Box<String> becomes List<String>.
          Type fieldType = com.google.gson.b.b_2.a(typeToken.getType(), raw, field.getGenericType());
          List<String> names = a(field);
          b_2 previous = null;
          int nameIndex = 0;
          while (nameIndex < names.size())
          {
            String name = names.get(nameIndex);
            // only the first name is serialized, alternates are read only
            if (nameIndex != 0) {
              serialize = false;
            }
            // Each name gets its own bound field; put returns the field already stored under that
            // name, if there is one.
            b_2 replaced = result.put(name, a(gson, field, name, com.google.gson.c.a_2.get(fieldType), serialize, deserialize));
            // Once a clash is found it is kept, so a clash on any of the field's names is
            // reported.
            if (previous != null) {
              replaced = previous;
            }
            nameIndex += 1;
            previous = replaced;
          }
          // A name used twice, within this class or by a subclass walked earlier, fails instead of
          // one field shadowing another.
          if (previous != null) {
            throw new IllegalArgumentException(declaredType + " declares multiple JSON fields named " + previous.h);
          }
        }
        index += 1;
      }
      // Moves to the superclass, with its generic arguments resolved against the current type.
      typeToken = com.google.gson.c.a_2.get(com.google.gson.b.b_2.a(typeToken.getType(), raw, raw.getGenericSuperclass()));
      raw = typeToken.getRawType();
    }
    return result;
  }
  
  /**
   * One JSON name bound to a field: h is the name, i says whether it is written and j whether it
   * is read.
   */
  abstract static class b_2
  {
    final boolean j;
    final String h;
    final boolean i;
    
    protected b_2(String name, boolean serialize, boolean deserialize)
    {
      h = name;
      i = serialize;
      j = deserialize;
    }
    
    abstract void a(JsonReader reader, Object target)
      throws IOException, IllegalAccessException;
    
    abstract void a(JsonWriter writer, Object source)
      throws IOException, IllegalAccessException;
    
    abstract boolean a(Object source)
      throws IOException, IllegalAccessException;
  }
  
  /**
   * Writes fields in the order they were bound, since the map is a LinkedHashMap. Subclass fields
   * come before superclass fields.
   */
  public static final class a_2<T>
    extends TypeAdapter<T>
  {
    private final Map<String, i.b_2> b;
    private final com.google.gson.b.h<T> a;
    
    a_2(com.google.gson.b.h<T> constructor, Map<String, i.b_2> boundFields)
    {
      a = constructor;
      b = boundFields;
    }
    
    @Override
    public T read(JsonReader reader)
      throws IOException
    {
      if (reader.peek() == JsonToken.NULL)
      {
        reader.nextNull();
        return null;
      }
      // The instance exists before any field is read, so fields absent from the JSON keep the
      // values the constructor gave them.
      Object instance = a.a();
      try
      {
        reader.beginObject();
        while (reader.hasNext())
        {
          String name = reader.nextName();
          i.b_2 field = b.get(name);
          // Unknown names and fields not bound for reading are skipped rather than rejected.
          if ((field != null) && (field.j)) {
            field.a(reader, instance);
          } else {
            reader.skipValue();
          }
        }
      }
      catch (IllegalStateException e)
      {
        throw new t(e);
      }
      catch (IllegalAccessException e)
      {
        // Fields were made accessible when bound, so an access failure is treated as impossible.
        throw new AssertionError(e);
      }
      reader.endObject();
      return (T) instance;
    }
    
    @Override
    public void write(JsonWriter writer, T value)
      throws IOException
    {
      if (value == null)
      {
        writer.nullValue();
        return;
      }
      writer.beginObject();
      try
      {
        for (i.b_2 field : b.values())
        {
          if (field.a(value))
          {
            writer.name(field.h);
            field.a(writer, value);
          }
        }
      }
      catch (IllegalAccessException e)
      {
        throw new AssertionError(e);
      }
      writer.endObject();
    }
  }
}
