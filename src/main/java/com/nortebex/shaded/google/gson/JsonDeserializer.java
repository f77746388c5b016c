package com.nortebex.shaded.google.gson;

import java.lang.reflect.Type;

/**
 * Interface representing a custom deserializer for JSON. You should implement this interface
 * when specifying a custom deserializer for a Type of yours.
 *
 * @param <T> the type for which the deserializer is being registered.
 *
 * @see JsonSerializer
 * @see JsonDeserializationContext
 */
public interface JsonDeserializer<T> {
  /**
   * Invoked during deserialization when a value of the specified type is encountered.
   *
   * @param json The Json data being deserialized
   * @param typeOfT The type of the Object to deserialize to
   * @param context the context used to deserialize nested values
   * @return a deserialized object of the specified type typeOfT which is a subclass of {@code T}
   * @throws JsonParseException if json is not in the expected format of {@code typeOfT}
   */
  public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException;
}
