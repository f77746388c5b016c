package com.nortebex.shaded.google.gson;

import java.lang.reflect.Type;

/**
 * Interface representing a custom serializer for Json. You should write a custom serializer if
 * you want to customize how values of a type are converted to JSON.
 *
 * @param <T> the type for which the serializer is being registered.
 *
 * @see JsonDeserializer
 * @see JsonSerializationContext
 */
public interface JsonSerializer<T> {
  /**
   * Invoked during serialization when a value of the specified type is encountered.
   *
   * @param src the object that needs to be converted to Json.
   * @param typeOfSrc the actual type (fully genericized version) of the source object.
   * @param context the context used to serialize nested values
   * @return a JsonElement corresponding to the specified object.
   */
  public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
