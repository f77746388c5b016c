package com.nortebex.streams;

import java.io.IOException;
import java.io.Reader;

/**
 * Reader wrapper that signals end-of-stream after lengthLimit chars; closing it closes the wrapped
 * reader.
 */
public class TruncatedReader extends Reader {
  private final Reader m_wrapped;
  private long m_allowedLength;

  /**
   * Construct an TruncatedReader.
   * @param in The reader to wrap.
   * @param lengthLimit The maximum number of chars from the wrapped reader that will be returned
   * before EOF is signaled by this reader.
   *
   * @throws NullPointerException If the input reader provided is null.
   * @throws IllegalArgumentException If the specified length limit is negative.
   */
  public TruncatedReader(Reader in, long lengthLimit) {
    super();

    if (in == null)
      throw new NullPointerException();
    if (lengthLimit < 0)
      throw new IllegalArgumentException("allowedLength cannot be negative!");

    m_wrapped = in;
    m_allowedLength = lengthLimit;
  }

  @Override
  public void close() throws IOException {
    // Close the underlying Reader
    m_wrapped.close();
  }

  @Override
  public int read(char[] cbuf, int off, int len) throws IOException {
    // With no budget left, returns end-of-stream without touching the wrapped reader.
    if (m_allowedLength == 0)
      return IStream.NO_MORE_DATA;

    // Read at most the remaining allowed number of chars from the underlying Reader
    int maxToRead = (int) (Math.min(len, m_allowedLength));
    // The cast is safe because the minimum never exceeds len. Example: len 1024 with 10 chars left
    // reads at most 10.
    int result = m_wrapped.read(cbuf, off, maxToRead);

    if (result != IStream.NO_MORE_DATA) {
      // result <= maxToRead, and maxToRead <= m_allowedLength
      m_allowedLength -= result;
    }
    return result;
  }

  @Override
  public int read() throws IOException {
    if (m_allowedLength == 0)
      return IStream.NO_MORE_DATA;

    int result = m_wrapped.read();
    if (result != IStream.NO_MORE_DATA)
      m_allowedLength--;

    return result;
  }
}
