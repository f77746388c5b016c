/*
 * Parses ISO date and timestamp text into fields with a cursor-based scanner, then rebuilds them
 * as a Calendar on request. setData resets all fields and walks the text once, left to right:
 * date, an optional time with fraction, an optional offset, then a check that nothing is left. The
 * helpers more, peek, expect and number share the cursor m_pos and the text m_text, and every
 * parse failure surfaces as IllegalArgumentException. getCalendar and getNanoseconds read only the
 * fields left by the last setData call, so setData must run before them.
 */
package com.nortebex.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Parses the ISO text of a date or timestamp: YYYY-MM-DD[ HH:MM:SS[.ffffff]][(+|-)HH[:MM[:SS]]][ BC].
 * Without an offset the value is wall-clock time in the JVM's default time zone. Malformed text
 * throws IllegalArgumentException.
 */
public class TimeStampParser {
    private String m_text;
    private int m_pos;
    private int m_year;
    private int m_month;
    private int m_day;
    private int m_hour;
    private int m_minute;
    private int m_second;
    private int m_nanos;
    private boolean m_bc;
    private boolean m_hasZone;
    private int m_offsetSeconds;

    public TimeStampParser() {
    }

    public TimeStampParser(byte[] text) throws UnsupportedEncodingException {
        setData(text);
    }

    public void setData(byte[] text) throws UnsupportedEncodingException {
        // The text is trimmed so that surrounding blanks do not count as trailing garbage in the
        // final check.
        m_text = new String(text, StandardCharsets.UTF_8).trim();
        m_pos = 0;
        m_hour = m_minute = m_second = m_nanos = 0;
        m_hasZone = false;
        m_offsetSeconds = 0;
        // The BC suffix is cut off before scanning, so the leftover-text check later does not
        // reject it.
        m_bc = m_text.endsWith(" BC");
        if (m_bc) {
            m_text = m_text.substring(0, m_text.length() - 3);
        }

        m_year = number();
        expect('-');
        m_month = number();
        expect('-');
        m_day = number();
        // A space or a 'T' both introduce the time part; with neither, the hour, minute and second
        // keep the zeros set above.
        if (more() && (peek() == ' ' || peek() == 'T')) {
            m_pos++;
            m_hour = number();
            expect(':');
            m_minute = number();
            expect(':');
            m_second = number();
            if (more() && peek() == '.') {
                m_pos++;
                int start = m_pos;
                int fraction = number();
                // The digit count comes from how far the cursor moved, so leading zeros count:
                // ".05" reads 5 over 2 digits and is scaled 7 times to 50000000 ns.
                int digits = m_pos - start;
                for (; digits < 9; digits++) {
                    fraction *= 10;
                }
                m_nanos = fraction;
            }
        }
        // A date-only value can also take an offset, because number() stops the day at the first
        // non-digit, so "2020-01-02-05" gives an offset of -5 hours.
        if (more()) {
            char sign = peek();
            if (sign != '+' && sign != '-') {
                throw new IllegalArgumentException("Bad timestamp: " + m_text);
            }
            m_pos++;
            // "+05:30" gives 5*3600 + 30*60 = 19800 seconds, and the sign is applied only once the
            // whole offset is read.
            int seconds = number() * 3600;
            if (more() && peek() == ':') {
                m_pos++;
                seconds += number() * 60;
                if (more() && peek() == ':') {
                    m_pos++;
                    seconds += number();
                }
            }
            m_hasZone = true;
            m_offsetSeconds = sign == '-' ? -seconds : seconds;
        }
        // Anything left after the offset, such as a second offset or stray text, rejects the whole
        // value.
        if (more()) {
            throw new IllegalArgumentException("Bad timestamp: " + m_text);
        }
    }

    /**
     * The value as a calendar in the text's offset (or the default zone); fields finer than
     * calendarField (a Calendar constant: HOUR, MINUTE, SECOND, MILLISECOND) are left at zero.
     */
    public Calendar getCalendar(int calendarField) {
        // The offset is turned into milliseconds for a fixed zone, so 19800 s becomes 19800000 ms
        // with no daylight rules.
        TimeZone zone = m_hasZone ? new SimpleTimeZone(m_offsetSeconds * 1000, "GMT") : TimeZone.getDefault();
        Calendar cal = new GregorianCalendar(zone);
        // Clearing first makes any field not set below zero, not the current time.
        cal.clear();
        cal.set(Calendar.ERA, m_bc ? GregorianCalendar.BC : GregorianCalendar.AD);
        // Calendar months are 0-based, so the parsed month 3 is stored as 2.
        cal.set(m_year, m_month - 1, m_day);
        // These checks rely on the numeric order HOUR < HOUR_OF_DAY < MINUTE < SECOND <
        // MILLISECOND; passing DATE sets no time field at all.
        if (calendarField >= Calendar.HOUR) {
            cal.set(Calendar.HOUR_OF_DAY, m_hour);
        }
        if (calendarField >= Calendar.MINUTE) {
            cal.set(Calendar.MINUTE, m_minute);
        }
        if (calendarField >= Calendar.SECOND) {
            cal.set(Calendar.SECOND, m_second);
        }
        if (calendarField >= Calendar.MILLISECOND) {
            // Nanoseconds are cut down, not rounded, to milliseconds: 999999999 becomes 999; the
            // full value is still available from getNanoseconds.
            cal.set(Calendar.MILLISECOND, m_nanos / 1000000);
        }
        return cal;
    }

    /** The fraction of the second, in nanoseconds. */
    public int getNanoseconds() {
        return m_nanos;
    }

    private boolean more() {
        return m_pos < m_text.length();
    }

    private char peek() {
        return m_text.charAt(m_pos);
    }

    private void expect(char c) {
        if (!more() || peek() != c) {
            throw new IllegalArgumentException("Bad timestamp: " + m_text);
        }
        m_pos++;
    }

    /**
     * Reads the longest run of digits at the cursor; an empty run throws, and a run too long for
     * an int makes parseInt throw NumberFormatException, which is itself an
     * IllegalArgumentException.
     */
    private int number() {
        int start = m_pos;
        while (more() && Character.isDigit(peek())) {
            m_pos++;
        }
        if (start == m_pos) {
            throw new IllegalArgumentException("Bad timestamp: " + m_text);
        }
        return Integer.parseInt(m_text.substring(start, m_pos));
    }
}
