package com.google.gson.b.a;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.s;

/**
 * Looks up the annotation naming an adapter class and turns an instance of that class into a
 * TypeAdapter for the annotated type.
 */
public final class d
  implements TypeAdapterFactory
{
  private final com.google.gson.b.c_2 a;
  
  public d(com.google.gson.b.c_2 constructorFactory)
  {
    a = constructorFactory;
  }
  
  @Override
  public <T> TypeAdapter<T> create(Gson gson, com.google.gson.c.a_2<T> typeToken)
  {
    com.google.gson.a.b_2 annotation = typeToken.getRawType().getAnnotation(com.google.gson.a.b_2.class);
    if (annotation == null) {
      // Types without the annotation get null, so Gson moves on to the next factory in its chain.
      return null;
    }
    return (TypeAdapter<T>) a(a, gson, typeToken, annotation);
  }
  
  /**
   * Also called for annotated fields, with the field's type token in place of a class token.
   */
  TypeAdapter<?> a(com.google.gson.b.c_2 constructorFactory, Gson gson, com.google.gson.c.a_2<?> typeToken, com.google.gson.a.b_2 annotation)
  {
    // the annotation names the class whose instance supplies the adapter
    Object instance = constructorFactory.a(com.google.gson.c.a_2.get(annotation.a())).a();
    TypeAdapter adapter;
    if ((instance instanceof TypeAdapter)) {
      adapter = (TypeAdapter)instance;
    }
    else if ((instance instanceof TypeAdapterFactory))
    {
      adapter = ((TypeAdapterFactory)instance).create(gson, typeToken);
    }
    else
    {
      if (!(instance instanceof s) && !(instance instanceof com.google.gson.k)) {
        throw new IllegalArgumentException("@JsonAdapter value must be TypeAdapter, TypeAdapterFactory, JsonSerializer or JsonDeserializer reference.");
      }
      // An instance that is both a serializer and a deserializer fills both roles; otherwise the
      // other slot stays null.
      s serializer = (instance instanceof s) ? (s)instance : null;
      com.google.gson.k deserializer = (instance instanceof com.google.gson.k) ? (com.google.gson.k)instance : null;
      adapter = new l(serializer, deserializer, gson, typeToken, null);
    }
    // A factory may return null for a type it does not handle, and that null is passed on
    // unwrapped.
    if (adapter != null) {
      adapter = adapter.nullSafe();
    }
    return adapter;
  }
}
