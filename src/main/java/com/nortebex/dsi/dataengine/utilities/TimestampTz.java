package com.nortebex.dsi.dataengine.utilities;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A TIMESTAMP WITH TIME ZONE value: the instant (nanoseconds kept) plus a Calendar holding its
 * zone.
 */
public class TimestampTz extends Timestamp {
    private static final long serialVersionUID = 1L;

    private final Calendar m_calendar;

    public TimestampTz(Timestamp timestamp, Calendar calendar) {
        super(timestamp.getTime());
        // super(getTime()) keeps only milliseconds; setNanos restores the full fraction, e.g.
        // .123456789.
        setNanos(timestamp.getNanos());
        m_calendar = calendar;
    }

    public Calendar getCalendar() {
        return m_calendar;
    }
}
