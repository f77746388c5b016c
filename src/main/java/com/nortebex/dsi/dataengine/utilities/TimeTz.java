package com.nortebex.dsi.dataengine.utilities;

import java.sql.Time;
import java.util.Calendar;

/**
 * A TIME WITH TIME ZONE value: the instant as a java.sql.Time plus a Calendar holding its zone.
 */
public class TimeTz extends Time {
    private static final long serialVersionUID = 1L;

    private final Calendar m_calendar;

    public TimeTz(Time time, Calendar calendar) {
        // Only the millisecond instant is copied; the calendar reference is stored as given.
        super(time.getTime());
        m_calendar = calendar;
    }

    public Calendar getCalendar() {
        return m_calendar;
    }
}
