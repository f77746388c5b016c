package com.nortebex.deserializer.impl;

import com.nortebex.dataengine.ColumnDescription;
import com.nortebex.deserializer.MultiFormatDeserializer;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.dataengine.utilities.TimestampTz;
import com.nortebex.util.ClientErrorException;
import com.nortebex.util.TimeStampParser;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Converts TIMESTAMP (12) values, and the binary form of TIMESTAMPTZ (13), to java.sql.Timestamp.
 * Binary: Int64 microseconds since 2000-01-01 00:00:00, wall clock for TIMESTAMP (read in the
 * JVM's default zone) and UTC for TIMESTAMPTZ. Text: ISO "YYYY-MM-DD HH:MM:SS[.ffffff]", or
 * "infinity" / "-infinity".
 */
public class TimestampDeserializerImpl implements MultiFormatDeserializer {
  /**
   * Has no zone, so one constant serves both forms: as wall clock, or with ZoneOffset.UTC as an
   * instant (946684800 seconds since 1970).
   */
  private static final LocalDateTime EPOCH_2000 = LocalDateTime.of(2000, 1, 1, 0, 0);

  private final int m_oid;
  /**
   * Made on the first text value and reused, so an instance holds parser state from call to call.
   */
  private TimeStampParser m_parser;

  public TimestampDeserializerImpl(int oid) {
    m_oid = oid;
  }

  @Override
  public boolean deserializeBinary(long rowIndex, long columnIndex, DataWrapper dataWrapper, byte[] bytes, HashMap<String, Object> parameters)
      throws UnsupportedEncodingException, ClientErrorException {
    deserializeTimestampBinary(m_oid, dataWrapper, bytes, parameters);
    return false;
  }

  @Override
  public boolean deserializeText(long rowIndex, long columnIndex, DataWrapper dataWrapper, byte[] bytes, HashMap<String, Object> parameters)
      throws UnsupportedEncodingException, ClientErrorException {
    // The infinity texts are handled before the parser is made or used.
    if (deserializeInfinityTimestamp(dataWrapper, bytes))
      return false;
    if (m_parser == null)
      m_parser = new TimeStampParser();
    m_parser.setData(bytes);
    Timestamp time = new Timestamp(m_parser.getCalendar(Calendar.SECOND).getTimeInMillis());
    // setNanos replaces the whole fraction of a second, including any milliseconds the calendar
    // carried.
    time.setNanos(m_parser.getNanoseconds());
    dataWrapper.setTimestamp(time);
    return false;
  }

  /**
   * Reads the binary form; TIMESTAMPTZ gives a TimestampTz with a calendar in the JVM's default
   * zone, any other oid a plain Timestamp.
   */
  public static void deserializeTimestampBinary(int oid, DataWrapper dataWrapper, byte[] bytes, HashMap<String, Object> parameters)
      throws UnsupportedEncodingException, ClientErrorException {
    // Checked before getLong, which would throw BufferUnderflowException on fewer than 8 bytes.
    if (bytes.length != 8)
      throw new ClientErrorException("Invalid binary timestamp of " + bytes.length + " bytes");
    long micros = ByteBuffer.wrap(bytes).getLong();
    if (oid == ColumnDescription.TIMESTAMPTZ) {
      // Before 1582 the UTC fields stay those of the text form, as DATE keeps them.
      long seconds = Math.floorDiv(micros, 1000000L) + EPOCH_2000.toEpochSecond(ZoneOffset.UTC);
      Timestamp time = new Timestamp(DateDeserializerImpl.toJavaSecs(seconds) * 1000L);
      // floorDiv and floorMod keep the fraction non-negative before 2000: micros = -1 gives one
      // second less and 999999000 nanoseconds.
      time.setNanos((int) Math.floorMod(micros, 1000000L) * 1000);
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(time.getTime());
      dataWrapper.setTimestamp(new TimestampTz(time, calendar));
    } else {
      // Adding MICROS keeps full microsecond precision; Timestamp.valueOf reads the result in the
      // JVM's default zone.
      dataWrapper.setTimestamp(Timestamp.valueOf(EPOCH_2000.plus(micros, ChronoUnit.MICROS)));
    }
  }

  /**
   * Sets the value for the text "infinity" (the latest Timestamp) or "-infinity" (the earliest).
   * @return true if the text was one of them.
   */
  public static boolean deserializeInfinityTimestamp(DataWrapper dataWrapper, byte[] bytes)
      throws UnsupportedEncodingException, ClientErrorException {
    // "-infinity" is 9 bytes, the longest text accepted, so longer input is not decoded.
    if (bytes.length > 9)
      return false;
    String text = new String(bytes, StandardCharsets.UTF_8).trim();
    if (text.equalsIgnoreCase("infinity")) {
      dataWrapper.setTimestamp(new Timestamp(Long.MAX_VALUE));
      return true;
    }
    if (text.equalsIgnoreCase("-infinity")) {
      dataWrapper.setTimestamp(new Timestamp(Long.MIN_VALUE));
      return true;
    }
    return false;
  }
}
