/*
 * Converts date column values into java.sql.Date from either the binary wire form, a big-endian
 * day count, or the text form, which TimeStampParser reads. Both entry points call the static
 * deserializeDate with a format flag: 1 for binary and 0 for text. deserializeDate also returns
 * the date, so a caller can pass a null wrapper and only use the result. Dates before the
 * Gregorian cutover pass through toJavaSecs so that java.util's Julian calendar shows the same
 * year, month and day.
 */
package com.nortebex.deserializer.impl;

import com.nortebex.deserializer.MultiFormatDeserializer;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.util.ClientErrorException;
import com.nortebex.util.TimeStampParser;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

public class DateDeserializerImpl
  implements MultiFormatDeserializer
{
  private static final long SECONDS_PER_DAY = 86400L;

  public boolean deserializeBinary(long rowIndex, long columnIndex, DataWrapper dataWrapper, byte[] bytes, HashMap<String, Object> parameters)
    throws UnsupportedEncodingException, ClientErrorException
  {
    deserializeDate(dataWrapper, bytes, 1);

    return false;
  }

  public boolean deserializeText(long rowIndex, long columnIndex, DataWrapper dataWrapper, byte[] bytes, HashMap<String, Object> parameters)
    throws UnsupportedEncodingException, ClientErrorException
  {
    deserializeDate(dataWrapper, bytes, 0);

    return false;
  }

  public static Date deserializeDate(DataWrapper dataWrapper, byte[] bytes, int serializationFormat)
    throws UnsupportedEncodingException
  {
    if (1 == serializationFormat) {
      // The first 8 bytes are read big-endian as a Julian Day Number.
      long unixdays = ByteBuffer.wrap(bytes).getLong();
      // 2440588 is the Julian Day Number of 1970-01-01, so a value of 2440589 gives 1 day, which
      // is 86400 seconds after the epoch at UTC midnight.
      long unixTimeSeconds = (unixdays - 2440588L) * SECONDS_PER_DAY;

      unixTimeSeconds = toJavaSecs(unixTimeSeconds);
      long unixTimeMilliseconds = unixTimeSeconds * 1000L;

      TimeZone tz = TimeZone.getDefault();
      String tzID = tz.getID();
      // Zone IDs starting with GMT or UTC are treated as fixed offsets: subtracting the raw offset
      // turns UTC midnight into local midnight. For example, with a raw offset of +5 h the instant
      // moves 5 h earlier. Other zones rebuild the date fields through a Calendar, which also
      // accounts for daylight saving.
      if ((tzID.startsWith("GMT")) || (tzID.startsWith("UTC")))
      {
        unixTimeMilliseconds -= tz.getRawOffset();
      } else {
        // The UTC calendar reads the date fields exactly as the server sent them, without shifting
        // them by the local zone.
        Calendar originalCal = new GregorianCalendar();
        originalCal.setTimeZone(TimeZone.getTimeZone("UTC"));
        originalCal.setTimeInMillis(unixTimeMilliseconds);

        int era = originalCal.get(Calendar.ERA);
        int year = originalCal.get(Calendar.YEAR);
        int month = originalCal.get(Calendar.MONTH);
        int day = originalCal.get(Calendar.DATE);

        Calendar newCal = Calendar.getInstance();
        // clear() zeroes every field, including milliseconds, which the six-argument set below
        // leaves alone, so the result is exactly local midnight.
        newCal.clear();
        // ERA is copied because YEAR is positive in both eras, so BC dates would otherwise land in
        // AD.
        newCal.set(Calendar.ERA, era);
        newCal.set(year, month, day, 0, 0, 0);

        unixTimeMilliseconds = newCal.getTimeInMillis();
      }

      java.sql.Date date = new java.sql.Date(unixTimeMilliseconds);
      if (dataWrapper != null) {
        dataWrapper.setDate(date);
      }
      return date;
    }
    TimeStampParser parser = new TimeStampParser(bytes);
    Calendar cal = parser.getCalendar(Calendar.HOUR);

    java.sql.Date date = new java.sql.Date(cal.getTimeInMillis());
    if (dataWrapper != null) {
      dataWrapper.setDate(date);
    }
    return date;
  }

  /**
   * Proleptic Gregorian seconds (the server's) to java.util seconds with the same UTC fields:
   * before 1582-10-15 java.util counts Julian dates, where the same fields come
   * y/100 - y/400 - 2 days later, y being the year counted from March (10 days in 1582-10,
   * 9 days in 1500-02).
   */
  public static long toJavaSecs(long verticaSecs)
  {
    // -12219292800 seconds is 1582-10-15T00:00Z, which is 141427 days before the epoch. Later
    // instants need no shift.
    if (verticaSecs < -12219292800L) {
      // floorDiv puts a negative instant partway through a day into that day, not into the next
      // one.
      java.time.LocalDate day = java.time.LocalDate.ofEpochDay(Math.floorDiv(verticaSecs, SECONDS_PER_DAY));
      // January and February count toward the previous year, because the leap-day difference only
      // grows at the end of February.
      long y = day.getMonthValue() >= 3 ? day.getYear() : day.getYear() - 1;
      // For example, 1000-06-01 has y = 1000, which gives 10 - 2 - 2 = 6 days added.
      verticaSecs += SECONDS_PER_DAY * (Math.floorDiv(y, 100L) - Math.floorDiv(y, 400L) - 2);
    }
    return verticaSecs;
  }
}
