package com.nortebex.shaded.google.gson;

import java.lang.reflect.Type;

/**
 * Interface representing an object constructor for a specific type.
 *
 * <p>One reason you may wish to provide a custom {@code InstanceCreator} is for creating instances
 * of immutable classes, for which you will want to invoke a constructor with arguments.
 *
 * @param <T> the type of object that will be created by this implementation.
 */
public interface InstanceCreator<T> {
  /**
   * Invoked during deserialization to create an instance of the specified type.
   *
   * @param type the parameterized T represented as a {@link Type}.
   * @return a default object instance of type T.
   */
  public T createInstance(Type type);
}
