/*
 * Builds the type adapter named by a @JsonAdapter annotation, either for a class that carries the
 * annotation (through create) or for a single field (through getTypeAdapter, which the reflective
 * factory calls). The named class is instantiated through ConstructorConstructor. That instance is
 * used as a TypeAdapter, asked for one as a TypeAdapterFactory, or has its JsonSerializer and
 * JsonDeserializer halves wrapped in a TreeTypeAdapter. Any non-null result is made null-safe
 * before it is returned.
 */
package com.google.gson.internal.bind;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.JsonSerializer;

public final class JsonAdapterAnnotationTypeAdapterFactory
  implements TypeAdapterFactory
{
  private final com.google.gson.internal.ConstructorConstructor constructorConstructor;
  
  public JsonAdapterAnnotationTypeAdapterFactory(com.google.gson.internal.ConstructorConstructor constructorFactory)
  {
    constructorConstructor = constructorFactory;
  }
  
  @Override
  public <T> TypeAdapter<T> create(Gson gson, com.google.gson.reflect.TypeToken<T> typeToken)
  {
    com.google.gson.annotations.JsonAdapter annotation = typeToken.getRawType().getAnnotation(com.google.gson.annotations.JsonAdapter.class);
    // Returning null tells Gson that this factory does not handle the type, so classes without the
    // annotation fall through to other factories.
    if (annotation == null) {
      return null;
    }
    return (TypeAdapter<T>) getTypeAdapter(constructorConstructor, gson, typeToken, annotation);
  }
  
  TypeAdapter<?> getTypeAdapter(com.google.gson.internal.ConstructorConstructor constructorFactory, Gson gson, com.google.gson.reflect.TypeToken<?> typeToken, com.google.gson.annotations.JsonAdapter annotation)
  {
    // the annotation names the class whose instance supplies the adapter
    Object instance = constructorFactory.get(com.google.gson.reflect.TypeToken.get(annotation.value())).construct();
    TypeAdapter adapter;
    if ((instance instanceof TypeAdapter)) {
      adapter = (TypeAdapter)instance;
    }
    else if ((instance instanceof TypeAdapterFactory))
    {
      // A factory may decline the type and return null; the null check below then passes that null
      // back to the caller.
      adapter = ((TypeAdapterFactory)instance).create(gson, typeToken);
    }
    else
    {
      if (!(instance instanceof JsonSerializer) && !(instance instanceof com.google.gson.JsonDeserializer)) {
        throw new IllegalArgumentException("@JsonAdapter value must be TypeAdapter, TypeAdapterFactory, JsonSerializer or JsonDeserializer reference.");
      }
      JsonSerializer serializer = (instance instanceof JsonSerializer) ? (JsonSerializer)instance : null;
      com.google.gson.JsonDeserializer deserializer = (instance instanceof com.google.gson.JsonDeserializer) ? (com.google.gson.JsonDeserializer)instance : null;
      // An instance that implements both interfaces fills both slots, while one that implements
      // only one of them leaves the other slot null.
      adapter = new TreeTypeAdapter(serializer, deserializer, gson, typeToken, null);
    }
    if (adapter != null) {
      // nullSafe writes JSON null for a null value and returns null on a JSON null, so the wrapped
      // adapter never receives null.
      adapter = adapter.nullSafe();
    }
    return adapter;
  }
}
