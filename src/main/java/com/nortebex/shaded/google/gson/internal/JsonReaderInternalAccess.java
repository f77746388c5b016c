/*
 * Holds a shared volatile hook for calling promoteNameToValue on a JsonReader; it stays null until
 * assigned.
 */
package com.nortebex.shaded.google.gson.internal;

import com.nortebex.shaded.google.gson.stream.JsonReader;

import java.io.IOException;

/**
 * Internal access to operations of {@link JsonReader}.
 */
public abstract class JsonReaderInternalAccess {
  public static volatile JsonReaderInternalAccess INSTANCE;

  public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
