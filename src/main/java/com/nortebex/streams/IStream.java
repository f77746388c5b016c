/*
 * Defines a closable stream handle that uses -1 as its end-of-data value, and Util.wrapCloseable
 * adapts any Closeable by forwarding close to it.
 */
package com.nortebex.streams;

import java.io.Closeable;
import java.io.IOException;

public interface IStream {
  public static final int NO_MORE_DATA = -1;

  @Deprecated
  int MAX_FETCH_SIZE = 4000;

  void close() throws IOException;

  public static class Util {
    public static IStream wrapCloseable(final Closeable closeable) {
      return new IStream() {
        @Override public void close() throws IOException {
          closeable.close();
        }
      };
    }
  }
}
