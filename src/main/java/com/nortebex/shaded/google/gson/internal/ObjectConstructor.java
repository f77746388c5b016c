package com.nortebex.shaded.google.gson.internal;

/**
 * An object construction factory that creates new instances of a specific type.
 */
public interface ObjectConstructor<T> {
  /** Returns a new instance. */
  public T construct();
}
