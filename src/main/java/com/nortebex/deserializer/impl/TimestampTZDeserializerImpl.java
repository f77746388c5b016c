/*
 * Converts timestamptz values into TimestampTz. Binary decoding is passed to
 * TimestampDeserializerImpl's static binary method together with this instance's oid. Text is
 * first checked for infinity values, then parsed. The parser is created on the first text call and
 * reused, and each call replaces its data, so all calls on one instance share that parser's state.
 */
package com.nortebex.deserializer.impl;

import com.nortebex.deserializer.MultiFormatDeserializer;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.dataengine.utilities.TimestampTz;
import com.nortebex.util.ClientErrorException;
import com.nortebex.util.TimeStampParser;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;

public class TimestampTZDeserializerImpl implements MultiFormatDeserializer {
  public int m_oid;
  TimeStampParser m_Parser;
  public TimestampTZDeserializerImpl(int oid) {
    m_oid = oid;
  }

  /*
   * Deserialize buffered binary timestamptz value on the wire.
   */
  @Override
  public boolean deserializeBinary(long rowIndex, long columnIndex, DataWrapper dataWrapper, byte[] bytes, HashMap<String, Object> parameters)
      throws UnsupportedEncodingException, ClientErrorException {
    TimestampDeserializerImpl.deserializeTimestampBinary(m_oid, dataWrapper, bytes, parameters);
    return false;
  }

  @Override
  public boolean deserializeText(long rowIndex, long columnIndex, DataWrapper dataWrapper, byte[] bytes, HashMap<String, Object> parameters)
      throws UnsupportedEncodingException, ClientErrorException  {
    // A true result means the infinity helper has already stored the value, so parsing stops here.
    if (TimestampDeserializerImpl.deserializeInfinityTimestamp(dataWrapper, bytes))
      return false;
    if (m_Parser == null)
      m_Parser = new TimeStampParser();
    m_Parser.setData(bytes);
    Calendar calendar = m_Parser.getCalendar(Calendar.SECOND);
    Timestamp time = new Timestamp(calendar.getTimeInMillis());
    // The Calendar keeps only milliseconds, so setNanos replaces the whole fractional second with
    // the parser's full nanosecond value.
    time.setNanos(m_Parser.getNanoseconds());
    dataWrapper.setTimestamp(new TimestampTz(time, calendar));
    return false;
  }
}
