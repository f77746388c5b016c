package com.nortebex.streams;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream wrapper that is truncated at a certain number of bytes.
 * Closing this stream closes the wrapped stream.
 */
public class TruncatedInputStream extends InputStream {
  private final InputStream m_wrapped;
  private long m_allowedLength;

  /**
   * Construct an TruncatedInputStream.
   * @param in The stream to wrap.
   * @param lengthLimit The maximum number of bytes from m_wrapped that will be returned
   * before EOF is signaled by this stream.
   *
   * @throws NullPointerException If the input stream provided is null.
   * @throws IllegalArgumentException If the specified length limit is negative.
   */
  public TruncatedInputStream(InputStream in, long lengthLimit) {
    super();

    if (in == null)
      throw new NullPointerException();
    if (lengthLimit < 0)
      throw new IllegalArgumentException("allowedLength cannot be negative!");

    m_wrapped = in;
    m_allowedLength = lengthLimit;
  }

  @Override
  public int read() throws IOException {
    // With no budget left, returns end-of-stream without reading, so nothing past the limit is
    // consumed from the wrapped stream.
    if (m_allowedLength == 0)
      return IStream.NO_MORE_DATA;

    int result = m_wrapped.read();
    // Only a real byte uses up budget; the wrapped stream's own end leaves it unchanged.
    if (result != IStream.NO_MORE_DATA)
      m_allowedLength--;

    return result;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    if (m_allowedLength == 0)
      return IStream.NO_MORE_DATA;

    // Read at most the remaining allowed number of bytes from the underlying stream
    int maxToRead = (int) (Math.min(len, m_allowedLength));
    // The cast is safe because the minimum never exceeds len. Example: len 8192 with 100 bytes
    // left asks for 100. If len is 0, the wrapped read returns 0 and the budget stays the same.
    int result = m_wrapped.read(b, off, maxToRead);

    if (result != IStream.NO_MORE_DATA) {
      // result <= maxToRead, and maxToRead <= m_allowedLength
      assert result <= m_allowedLength;
      m_allowedLength -= result;
    }
    return result;
  }

  @Override
  public int available() throws IOException {
    // Never reports more than the remaining budget, even if the wrapped stream has more bytes
    // buffered.
    return (int)Math.min(m_wrapped.available(), m_allowedLength);
  }

  @Override
  public void close() throws IOException {
    // Close the wrapped stream
    m_wrapped.close();
  }
}
