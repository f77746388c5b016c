package com.nortebex.dsi.core.utilities.future;

import com.nortebex.dsi.exceptions.ConversionFailed;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Conversions from JDBC values to java.time values, for ResultSet.getObject(int, Class).
 */
public final class NonTrivialJDBCConversions {
    // hh:mm[:ss[.fraction]][offset], the offset as +h, +hh, +hh:mm or +hhmm (and with seconds).
    private static final Pattern TIME = Pattern.compile(
            "(\\d{1,2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d+))?)?\\s*([+-][\\d:]+)?");

    /**
     * No instances; every conversion is a static method.
     */
    private NonTrivialJDBCConversions() {
    }

    /** The date's calendar day in the JVM default zone. */
    public static LocalDate sqlDateToLocalDate(Date date) {
        return date.toLocalDate();
    }

    /** The timestamp's wall-clock value in the JVM default zone, nanoseconds kept. */
    public static LocalDateTime timestampToLocalDateTime(Timestamp timestamp) {
        return timestamp.toLocalDateTime();
    }

    /**
     * Parses a time of day as the server writes it ("10:15:30.123456", optionally with an offset
     * such as "-05" for TIME WITH TIME ZONE).
     * @param fractionalDigits the number of fractional second digits kept (9 keeps nanoseconds)
     * @param zone             when the text has an offset, the time is moved to this zone; when
     *                         null, the offset is dropped and the wall-clock time kept
     */
    public static LocalTime stringToLocalTime(String text, int fractionalDigits, ZoneId zone) throws ConversionFailed {
        Matcher m = TIME.matcher(text.trim());
        if (!m.matches()) {
            throw new ConversionFailed("Not a time: " + text, null);
        }
        try {
            int nanos = 0;
            String fraction = m.group(4);
            if (fraction != null) {
                // Pads or cuts the fraction to exactly 9 digits, so "5" becomes 500000000 ns (half
                // a second).
                fraction = (fraction + "000000000").substring(0, 9);
                // fractionalDigits is clamped to 0..9; a negative count drops the fraction
                // entirely.
                int keep = Math.max(0, Math.min(9, fractionalDigits));
                // Truncates rather than rounds: "123456" with 3 digits kept gives 123000000 ns.
                nanos = Integer.parseInt(fraction.substring(0, keep) + "000000000".substring(keep));
            }
            // Hour 24 or minute 60 passes the pattern but fails in LocalTime.of, becoming
            // ConversionFailed.
            LocalTime time = LocalTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                    m.group(3) == null ? 0 : Integer.parseInt(m.group(3)), nanos);
            if (m.group(5) != null && zone != null) {
                // ZoneOffset.of rejects offsets the loose pattern accepts, such as "+1:2"; that
                // also becomes ConversionFailed.
                OffsetTime at = OffsetTime.of(time, ZoneOffset.of(m.group(5)));
                // Uses the zone's offset at the current instant, so in a zone with daylight saving
                // the shift follows today's offset.
                time = at.withOffsetSameInstant(zone.getRules().getOffset(Instant.now())).toLocalTime();
            }
            return time;
        } catch (DateTimeException | NumberFormatException e) {
            throw new ConversionFailed("Not a time: " + text, e);
        }
    }
}
