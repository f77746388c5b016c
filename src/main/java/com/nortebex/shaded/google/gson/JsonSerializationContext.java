package com.nortebex.shaded.google.gson;

import java.lang.reflect.Type;

/**
 * Context for serialization that is passed to a custom serializer during invocation of its
 * {@link JsonSerializer#serialize(Object, Type, JsonSerializationContext)} method.
 */
public interface JsonSerializationContext {

  /**
   * Invoke serialization of the specified object using the given type.
   *
   * @param src the object instance to persist
   * @param specifiedType the desired type of source object in the serialized form. This must be
   * assignment compatible with the actual type of the {@code src}.
   * @return {@code JsonElement} corresponding to the serialized form of {@code src}
   */
  public JsonElement serialize(Object src, Type specifiedType);

  /**
   * Invoke serialization of the specified object.
   *
   * @param src the object instance to persist
   * @return {@code JsonElement} corresponding to the serialized form of {@code src}
   */
  public JsonElement serialize(Object src);
}
