package com.nortebex.shaded.google.gson;

import com.nortebex.shaded.google.gson.reflect.TypeToken;

/**
 * Creates type adapters for a set of related types. Type adapter factories select
 * an adapter for a type at runtime.
 */
public interface TypeAdapterFactory {
  /**
   * Returns a type adapter for {@code type}, or null if this factory doesn't
   * support {@code type}.
   */
  <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
