package com.nortebex.shaded.google.gson;

import com.nortebex.shaded.google.gson.stream.JsonReader;

import java.io.IOException;

/**
 * A strategy to choose the {@link Number} type for a JSON number when reading.
 */
public interface ToNumberStrategy {
  /**
   * Reads a number from the given JSON reader.
   *
   * @param in JSON reader to read from.
   * @return A {@link Number}
   * @throws IOException Exception to propagate if reading fails
   */
  Number readNumber(JsonReader in) throws IOException;
}
