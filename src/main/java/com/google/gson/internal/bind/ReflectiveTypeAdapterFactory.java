/*
 * Serializes and deserializes plain objects by reflection over their declared fields. For each
 * type, create pairs an ObjectConstructor with a name-keyed map of BoundField objects built by
 * getBoundFields. That method walks the class and its superclasses, filters fields through the
 * Excluder, resolves generic field types and names each field through @SerializedName or the
 * naming strategy. Adapter reads a JSON object by constructing the instance and dispatching each
 * member name to its BoundField, and writes by iterating the map in insertion order. Each
 * BoundField uses a @JsonAdapter-supplied adapter when there is one, otherwise the adapter Gson
 * returns for the field type.
 */
package com.google.gson.internal.bind;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ReflectiveTypeAdapterFactory
  implements TypeAdapterFactory
{
  private final com.google.gson.internal.ConstructorConstructor constructorConstructor;
  private final com.google.gson.FieldNamingStrategy fieldNamingPolicy;
  private final JsonAdapterAnnotationTypeAdapterFactory jsonAdapterFactory;
  private final com.google.gson.internal.Excluder excluder;
  
  public ReflectiveTypeAdapterFactory(com.google.gson.internal.ConstructorConstructor constructorFactory, com.google.gson.FieldNamingStrategy namingStrategy, com.google.gson.internal.Excluder excluder, JsonAdapterAnnotationTypeAdapterFactory adapterFactory)
  {
    constructorConstructor = constructorFactory;
    fieldNamingPolicy = namingStrategy;
    this.excluder = excluder;
    jsonAdapterFactory = adapterFactory;
  }
  
  public boolean excludeField(Field field, boolean serialize)
  {
    return excludeField(field, serialize, excluder);
  }
  
  /**
   * Returns true when the field is kept: neither its declared type nor the field itself is
   * excluded for the given direction. Callers use the result directly as the serialize or
   * deserialize flag.
   */
  static boolean excludeField(Field field, boolean serialize, com.google.gson.internal.Excluder excluder)
  {
    return !excluder.excludeClass(field.getType(), serialize) && !excluder.excludeField(field, serialize);
  }
  
  private List<String> getFieldNames(Field field)
  {
    com.google.gson.annotations.SerializedName annotation = field.getAnnotation(com.google.gson.annotations.SerializedName.class);
    if (annotation == null) {
      return Collections.singletonList(fieldNamingPolicy.translateName(field));
    }
    String name = annotation.value();
    String[] alternates = annotation.alternate();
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
  public <T> TypeAdapter<T> create(Gson gson, com.google.gson.reflect.TypeToken<T> typeToken)
  {
    Class<? super T> rawType = typeToken.getRawType();
    // Primitive classes such as int.class are not assignable to Object, so this factory returns
    // null for them.
    if (!Object.class.isAssignableFrom(rawType)) {
      return null;
    }
    com.google.gson.internal.ObjectConstructor constructor = constructorConstructor.get(typeToken);
    return new Adapter<T>(constructor, getBoundFields(gson, typeToken, rawType));
  }
  
  private BoundField createBoundField(final Gson gson, final Field field, String name, final com.google.gson.reflect.TypeToken<?> fieldType, boolean serialize, boolean deserialize)
  {
    // Recorded so that read can tell a JSON null for a primitive field apart from a JSON null for
    // a reference field.
    final boolean isPrimitive = com.google.gson.internal.Primitives.isPrimitive(fieldType.getRawType());
    com.google.gson.annotations.JsonAdapter annotation = field.getAnnotation(com.google.gson.annotations.JsonAdapter.class);
    TypeAdapter annotatedAdapter = null;
    if (annotation != null) {
      annotatedAdapter = this.jsonAdapterFactory.getTypeAdapter(this.constructorConstructor, gson, fieldType, annotation);
    }
    final boolean jsonAdapterPresent = annotatedAdapter != null;
    // When there is no annotated adapter, or the annotated factory returned null, the field falls
    // back to Gson's adapter for the resolved field type.
    final TypeAdapter adapter = annotatedAdapter == null ? gson.getAdapter(fieldType) : annotatedAdapter;
    return new BoundField(name, serialize, deserialize)
    {
      @Override
      void read(JsonReader reader, Object target)
        throws IOException, IllegalAccessException
      {
        Object value = adapter.read(reader);
        // a missing value must not overwrite a primitive field
        if ((value != null) || (!isPrimitive)) {
          field.set(target, value);
        }
      }
      
      @Override
      void write(JsonWriter writer, Object source)
        throws IOException, IllegalAccessException
      {
        Object value = field.get(source);
        // Without @JsonAdapter, the adapter is wrapped so that it can choose the adapter for the
        // value's runtime class instead of the declared field type. An annotated adapter is used
        // as is.
        TypeAdapter typeAdapter = jsonAdapterPresent ? adapter : new TypeAdapterRuntimeTypeWrapper(gson, adapter, fieldType.getType());
        typeAdapter.write(writer, value);
      }
      
      @Override
      public boolean writeField(Object source)
        throws IOException, IllegalAccessException
      {
        // The field is written only if it is serialized and its current value is not the owning
        // object itself, so a field that refers back to its own owner is left out.
        return serialized && field.get(source) != source;
      }
    };
  }
  
  private Map<String, BoundField> getBoundFields(Gson gson, com.google.gson.reflect.TypeToken<?> typeToken, Class<?> raw)
  {
    Map<String, BoundField> result = new LinkedHashMap<>();
    // Interfaces have no instance fields to bind, so an empty map is returned.
    if (raw.isInterface()) {
      return result;
    }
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
        // The same inclusion check runs once per direction, and a field is bound if either flag is
        // true.
        boolean serialize = excludeField(field, true);
        boolean deserialize = excludeField(field, false);
        if ((serialize) || (deserialize))
        {
          // Lets BoundField read and set private fields through reflection.
          field.setAccessible(true);
          // Resolves type variables against the type being walked. For a field List<T> declared in
          // Box<T> and a token Box<String>, the field type becomes List<String>.
          Type fieldType = com.google.gson.internal.$Gson$Types.resolve(typeToken.getType(), raw, field.getGenericType());
          List<String> names = getFieldNames(field);
          BoundField previous = null;
          int nameIndex = 0;
          while (nameIndex < names.size())
          {
            String name = names.get(nameIndex);
            // only the first name is serialized, alternates are read only
            if (nameIndex != 0) {
              serialize = false;
            }
            // put returns the entry that was already bound to this name. That entry is non-null
            // when another field, in this class or in a subclass walked earlier, uses the same
            // JSON name.
            BoundField replaced = result.put(name, createBoundField(gson, field, name, com.google.gson.reflect.TypeToken.get(fieldType), serialize, deserialize));
            // Once a collision is found, it is kept in previous so that later names cannot clear
            // it. For names [a, b] where only a collides, previous holds a's old entry after both
            // passes.
            if (previous != null) {
              replaced = previous;
            }
            nameIndex += 1;
            previous = replaced;
          }
          if (previous != null) {
            // For example, a subclass field and a superclass field that are both named count end
            // up here, and the message names the colliding entry.
            throw new IllegalArgumentException(declaredType + " declares multiple JSON fields named " + previous.name);
          }
        }
        index += 1;
      }
      // Moves to the superclass, resolving its generic form against the current type so that
      // inherited fields see concrete type arguments.
      typeToken = com.google.gson.reflect.TypeToken.get(com.google.gson.internal.$Gson$Types.resolve(typeToken.getType(), raw, raw.getGenericSuperclass()));
      raw = typeToken.getRawType();
    }
    return result;
  }
  
  /**
   * One JSON name bound to a field: name is the name, serialized says whether it is written and
   * deserialized whether it is read.
   */
  abstract static class BoundField
  {
    final boolean deserialized;
    final String name;
    final boolean serialized;
    
    protected BoundField(String name, boolean serialize, boolean deserialize)
    {
      this.name = name;
      serialized = serialize;
      deserialized = deserialize;
    }
    
    abstract void read(JsonReader reader, Object target)
      throws IOException, IllegalAccessException;
    
    abstract void write(JsonWriter writer, Object source)
      throws IOException, IllegalAccessException;
    
    /**
     * Decides per instance whether write should be called; Adapter.write checks it before emitting
     * the member name.
     */
    abstract boolean writeField(Object source)
      throws IOException, IllegalAccessException;
  }
  
  /**
   * Holds the constructor and name-to-field map built by create. Member names in the input look up
   * entries in the map, and output follows the map's insertion order.
   */
  public static final class Adapter<T>
    extends TypeAdapter<T>
  {
    private final Map<String, ReflectiveTypeAdapterFactory.BoundField> boundFields;
    private final com.google.gson.internal.ObjectConstructor<T> constructor;
    
    Adapter(com.google.gson.internal.ObjectConstructor<T> constructor, Map<String, ReflectiveTypeAdapterFactory.BoundField> boundFields)
    {
      this.constructor = constructor;
      this.boundFields = boundFields;
    }
    
    @Override
    public T read(JsonReader reader)
      throws IOException
    {
      // A JSON null yields null without constructing an instance.
      if (reader.peek() == JsonToken.NULL)
      {
        reader.nextNull();
        return null;
      }
      Object instance = constructor.construct();
      try
      {
        reader.beginObject();
        while (reader.hasNext())
        {
          String name = reader.nextName();
          ReflectiveTypeAdapterFactory.BoundField field = boundFields.get(name);
          // Unknown names, and names whose field is excluded from deserialization, are skipped so
          // that their values are consumed without error.
          if ((field != null) && (field.deserialized)) {
            field.read(reader, instance);
          } else {
            reader.skipValue();
          }
        }
      }
      catch (IllegalStateException e)
      {
        // Malformed input surfaces from the reader as IllegalStateException and is rethrown as a
        // JSON syntax error.
        throw new JsonSyntaxException(e);
      }
      catch (IllegalAccessException e)
      {
        // getBoundFields made every bound field accessible, so an access failure here is treated
        // as impossible.
        throw new AssertionError(e);
      }
      // endObject sits outside the try, so an exception it throws is not converted to
      // JsonSyntaxException.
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
        // Entries come in insertion order: the subclass's fields first, then each superclass's
        // fields. Alternate names are never written, because they are bound with serialized false.
        for (ReflectiveTypeAdapterFactory.BoundField field : boundFields.values())
        {
          if (field.writeField(value))
          {
            writer.name(field.name);
            field.write(writer, value);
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
