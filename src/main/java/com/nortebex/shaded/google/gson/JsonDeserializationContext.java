package com.nortebex.shaded.google.gson;

import java.lang.reflect.Type;

/**
 * Context for deserialization that is passed to a custom deserializer during invocation of its
 * {@link JsonDeserializer#deserialize(JsonElement, Type, JsonDeserializationContext)}
 * method.
 */
public interface JsonDeserializationContext {
  /**
   * Invokes default deserialization on the specified object.
   *
   * @param <T> type of the deserialized object.
   * @param json the parsed {@link JsonElement element} from which the object has to be deserialized
   * @param typeOfT type of the expected returned object
   * @return an instance of type T
   *
   * @throws JsonParseException if the parsed {@code json} is malformed
   */
  public <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;
}
