/*
 * Parses a time-of-day text in a single pass inside the constructor. A cursor, m_pos, is moved
 * forward by the private helpers: number reads a run of digits, expect consumes one separator, and
 * more and peek look ahead. Any misplaced or leftover character throws ClientErrorException, so a
 * parser that was built holds hours, minutes, seconds, a fraction in nanoseconds and an optional
 * offset.
 */
package com.nortebex.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * Parses the text of a time or timetz: HH:MM:SS[.ffffff][(+|-)HH[:MM[:SS]]].
 */
public class TimeParser {
    private final String m_text;
    private int m_pos;
    private final int m_hours;
    private final int m_minutes;
    private final int m_seconds;
    private int m_fraction;
    private boolean m_hasTimezone;
    private int m_offsetMillis;

    public TimeParser(byte[] text) throws UnsupportedEncodingException, ClientErrorException {
        // Surrounding whitespace is trimmed before parsing, and the trimmed text is what every
        // error message shows.
        m_text = new String(text, StandardCharsets.UTF_8).trim();
        m_hours = number();
        expect(':');
        m_minutes = number();
        expect(':');
        m_seconds = number();
        if (more() && peek() == '.') {
            m_pos++;
            int start = m_pos;
            int fraction = number();
            // Scales the fraction digits up to nanoseconds. For ".25", number gives 25 with 2
            // digits, and seven multiplications by 10 give 250000000.
            for (int digits = m_pos - start; digits < 9; digits++) {
                fraction *= 10;
            }
            m_fraction = fraction;
        }
        if (more()) {
            char sign = peek();
            if (sign != '+' && sign != '-') {
                throw new ClientErrorException("Invalid time data: " + m_text);
            }
            m_pos++;
            // The hours, minutes and seconds of the offset add up in seconds. For example,
            // "-05:30" gives 19800, which is stored as -19800000 ms.
            int seconds = number() * 3600;
            if (more() && peek() == ':') {
                m_pos++;
                seconds += number() * 60;
                if (more() && peek() == ':') {
                    m_pos++;
                    seconds += number();
                }
            }
            m_hasTimezone = true;
            m_offsetMillis = (sign == '-' ? -seconds : seconds) * 1000;
        }
        // Any text left after the offset, or any character the grammar does not allow at this
        // point, is rejected.
        if (more()) {
            throw new ClientErrorException("Invalid time data: " + m_text);
        }
    }

    /** The time of day in milliseconds, without the offset. */
    public long calculateMilliSeconds() {
        // Long arithmetic keeps the sum from overflowing. Nanoseconds divided by 1000000 truncate
        // to whole milliseconds, so 12:30:15.25 gives 45015250.
        return ((m_hours * 60L + m_minutes) * 60L + m_seconds) * 1000L + m_fraction / 1000000;
    }

    /** The offset east of UTC in milliseconds; 0 when there is none. */
    public int getTimzoneOffset() {
        return m_offsetMillis;
    }

    public boolean hasTimezone() {
        return m_hasTimezone;
    }

    public int getHours() {
        return m_hours;
    }

    public int getMinutes() {
        return m_minutes;
    }

    public int getSeconds() {
        return m_seconds;
    }

    /** The fraction of the second, in nanoseconds. */
    public int getFraction() {
        return m_fraction;
    }

    private boolean more() {
        return m_pos < m_text.length();
    }

    private char peek() {
        return m_text.charAt(m_pos);
    }

    private void expect(char c) throws ClientErrorException {
        if (!more() || peek() != c) {
            throw new ClientErrorException("Invalid time data: " + m_text);
        }
        m_pos++;
    }

    private int number() throws ClientErrorException {
        int start = m_pos;
        while (more() && Character.isDigit(peek())) {
            m_pos++;
        }
        // An empty run of digits is an error, so "12::00" fails at the minutes.
        if (start == m_pos) {
            throw new ClientErrorException("Invalid time data: " + m_text);
        }
        return Integer.parseInt(m_text.substring(start, m_pos));
    }
}
