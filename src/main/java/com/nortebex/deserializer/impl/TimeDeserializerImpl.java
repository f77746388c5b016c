/*
 * Converts time and timetz column values, binary or text, into java.sql.Time. The type oid given
 * at construction chooses the TIME or TIMETZ branch, and any other oid raises
 * ClientErrorException. TIME values are shifted by the default zone's offset at the epoch, so the
 * local clock reads the wire time. TIMETZ values become a TimeTz that pairs a Time with a Calendar
 * set to the local hour, minute and second on 1970-01-01 in the default zone.
 */
package com.nortebex.deserializer.impl;

import com.nortebex.dataengine.ColumnDescription;
import com.nortebex.deserializer.MultiFormatDeserializer;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.dataengine.utilities.TimeTz;
import com.nortebex.util.ClientErrorException;
import com.nortebex.util.TimeParser;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.sql.Time;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class TimeDeserializerImpl implements MultiFormatDeserializer {
  private int m_oid = 0;
  private final static int ASCII_OFFSET = 48;

  public TimeDeserializerImpl(int oid) {
    m_oid = oid;
  }

  /*
   * Deserialize buffered binary time or timetz value on the wire.
   */
  @Override
  public boolean deserializeBinary(long rowIndex, long columnIndex, DataWrapper dataWrapper, byte[] bytes, HashMap<String, Object> parameters)
      throws UnsupportedEncodingException, ClientErrorException {
    // The first 8 bytes are read as one big-endian long. For TIME this is microseconds since
    // midnight, and for TIMETZ it is a packed value.
    long microseconds = ByteBuffer.wrap(bytes).getLong();
    switch (m_oid) {
      case ColumnDescription.TIME:
        // Math.round rounds half up, so 1500 µs becomes 2 ms.
        long totalMilliseconds = Math.round(microseconds / 1000.0);

        Calendar cal = Calendar.getInstance();
        // The offset at instant 0 is subtracted so the Time reads the wire clock in the default
        // zone. In a UTC+1 zone, 01:00 (3,600,000 ms) becomes 0, which reads as 01:00 locally.
        long timeInMillis = totalMilliseconds - cal.getTimeZone().getOffset(0);

        dataWrapper.setTime(new Time(timeInMillis));
        break;
      case ColumnDescription.TIMETZ:
        // high bits hold the time in microseconds, low 24 bits the zone offset
        long converter = microseconds;
        // The low 24 bits hold 86400 minus the offset in seconds. A field of 82800 gives (86400 -
        // 82800) × 1000 = 3,600,000 ms to add.
        int utTimezoneOffset = (int)((86400L) - (converter & 0xFFFFFF)) * 1000;
        // The arithmetic shift keeps the sign of the UTC time in the high bits.
        converter = (converter >> 24);
        // The UTC time is negative for early local times east of UTC; floor keeps the
        // fraction positive.
        long totalTime = Math.floorDiv(converter, 1000L)+utTimezoneOffset;
        // With an offset of 3,600,000 ms, a UTC time of 10:00 (36,000,000 ms) gives 39,600,000 ms,
        // which is hour 11.
        int hour = (int) TimeUnit.MILLISECONDS.toHours(totalTime);
        int minute = (int) TimeUnit.MILLISECONDS.toMinutes(totalTime) % 60;
        int second = (int) TimeUnit.MILLISECONDS.toSeconds(totalTime) % 60;
        // The offset is whole seconds, so the microseconds within the second are the same in UTC
        // and local time.
        int microsOfSecond = (int)Math.floorMod(converter, 1000000L);

        Calendar timetzCal = Calendar.getInstance();
        timetzCal.set(1970, 0, 1, hour, minute, second);
        // Calendar.getInstance starts from the current time, and the six-argument set keeps its
        // milliseconds, so this line is needed to replace them.
        timetzCal.set(Calendar.MILLISECOND, microsOfSecond / 1000);
        dataWrapper.setTime(new TimeTz(new Time(timetzCal.getTimeInMillis()), timetzCal));
        break;
      default:
        throw new ClientErrorException("Invalid time/timetz type " + m_oid);
    }
    return false;
  }

  /*
   * Deserialize buffered text time or timetz value on the wire.
   */
  @Override
  public boolean deserializeText(long rowIndex, long columnIndex, DataWrapper dataWrapper, byte[] bytes, HashMap<String, Object> parameters)
      throws UnsupportedEncodingException, ClientErrorException {
    TimeParser parser = new TimeParser(bytes);
    // The parser's zone offset is removed first. Only the TIME branch uses this value, while
    // TIMETZ rebuilds from the parsed fields.
    long timeInMillis = parser.calculateMilliSeconds() - parser.getTimzoneOffset();
    Calendar cal;
    switch (m_oid) {
      case ColumnDescription.TIME:
        // Plain TIME must arrive without a zone. A zone in the text is rejected instead of
        // ignored.
        if (parser.hasTimezone())
          throw new ClientErrorException("Invalid time data. Time zone was found but not expected. " + m_oid);
        cal = Calendar.getInstance();
        // This applies the same default-zone shift as the binary TIME path, so both formats give
        // equal Time values.
        timeInMillis -= cal.getTimeZone().getOffset(0);
        dataWrapper.setTime(new Time(timeInMillis));
        break;
      case ColumnDescription.TIMETZ:
        if (!parser.hasTimezone())
          throw new ClientErrorException("Invalid timetz data. Time zone was expected but not found. " + m_oid);
        cal = Calendar.getInstance();
        cal.set(1970, 0, 1, parser.getHours(), parser.getMinutes(), parser.getSeconds());
        // The parser's fraction is divided by 1,000,000 to fill the millisecond field, which would
        // otherwise keep the current clock's milliseconds.
        cal.set(Calendar.MILLISECOND, parser.getFraction() / 1000000);
        dataWrapper.setTime(new TimeTz(new Time(cal.getTimeInMillis()), cal));
        break;
      default:
        throw new ClientErrorException("Invalid time/timetz type " + m_oid);
    }
    return false;
  }
}
