package com.nortebex.shaded.google.gson.internal.bind;

import com.nortebex.shaded.google.gson.TypeAdapter;

/**
 * Type adapter which delegates serialization to another adapter.
 */
public abstract class SerializationDelegatingTypeAdapter<T> extends TypeAdapter<T> {
  /**
   * Returns the adapter used for serialization.
   */
  public abstract TypeAdapter<T> getSerializationDelegate();
}
