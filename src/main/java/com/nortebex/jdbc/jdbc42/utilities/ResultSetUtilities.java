/*
 * Registers conversions from result-set columns to java.time types. Each getter reads one column
 * through an IndexedJDBCDataSource using an older getter (getDate, getTimestamp or getString) and
 * converts the value, returning null when the column value is null. getGetters puts all six into a
 * map keyed by the requested class, so a lookup by target type selects the conversion.
 */
package com.nortebex.jdbc.jdbc42.utilities;

import com.nortebex.dsi.core.utilities.future.NonTrivialJDBCConversions;
import com.nortebex.dsi.exceptions.ConversionFailed;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.jdbc.interfaces.IndexedJDBCDataSource;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Map;

public class ResultSetUtilities {
    /**
     * The target zone for ZonedDateTime results, so those values always carry the UTC region ID
     * rather than the JVM default zone.
     */
    private static final ZoneId s_utcZoneId = ZoneId.of("UTC");

    private static com.nortebex.jdbc.jdbc41.utilities.ResultSetUtilities.Getter<LocalDate> s_localDateGetter = new com.nortebex.jdbc.jdbc41.utilities.ResultSetUtilities.Getter<LocalDate>() {
        public LocalDate get(IndexedJDBCDataSource jdbcDataSource, int columnIndex, Class<LocalDate> type) throws SQLException {
            // Asserts run only with -ea; without them a mismatched type key is not detected here.
            assert type == LocalDate.class;
            Date sqlDate = jdbcDataSource.getDate(columnIndex);
            return sqlDate == null ? null : NonTrivialJDBCConversions.sqlDateToLocalDate(sqlDate);
        }
    };
    private static com.nortebex.jdbc.jdbc41.utilities.ResultSetUtilities.Getter<LocalDateTime> s_localDateTimeGetter = new com.nortebex.jdbc.jdbc41.utilities.ResultSetUtilities.Getter<LocalDateTime>() {
        public LocalDateTime get(IndexedJDBCDataSource jdbcDataSource, int columnIndex, Class<LocalDateTime> type) throws SQLException {
            assert type == LocalDateTime.class;
            Timestamp sqlTimestamp = jdbcDataSource.getTimestamp(columnIndex);
            return sqlTimestamp == null ? null : NonTrivialJDBCConversions.timestampToLocalDateTime(sqlTimestamp);
        }
    };
    private static com.nortebex.jdbc.jdbc41.utilities.ResultSetUtilities.Getter<LocalTime> s_localTimeGetter = new com.nortebex.jdbc.jdbc41.utilities.ResultSetUtilities.Getter<LocalTime>() {
        public LocalTime get(IndexedJDBCDataSource jdbcDataSource, int columnIndex, Class<LocalTime> type) throws SQLException {
            assert type == LocalTime.class;
            // LocalTime is parsed from the string form rather than from getTime, going through the
            // library's string-to-time conversion.
            String timeString = jdbcDataSource.getString(columnIndex);

            try {
                return timeString == null ? null : NonTrivialJDBCConversions.stringToLocalTime(timeString, 9, null);
            } catch (ConversionFailed conversionFailed) {
                // A parse failure becomes a conversion exception that names the target type and
                // reports through the data source's warning listener.
                throw ExceptionConverter.getInstance().createConversionException(conversionFailed, "java.time.LocalTime", jdbcDataSource.getWarningListener());
            }
        }
    };
    private static com.nortebex.jdbc.jdbc41.utilities.ResultSetUtilities.Getter<OffsetDateTime> s_offsetDateTimeGetter = new com.nortebex.jdbc.jdbc41.utilities.ResultSetUtilities.Getter<OffsetDateTime>() {
        public OffsetDateTime get(IndexedJDBCDataSource jdbcDataSource, int columnIndex, Class<OffsetDateTime> type) throws SQLException {
            assert type == OffsetDateTime.class;
            Timestamp sqlTimestamp = jdbcDataSource.getTimestamp(columnIndex);
            // The timestamp is read as wall time in the JVM default zone and then shifted to a UTC
            // offset. For example, with the default zone at UTC+2, 10:00 becomes 08:00Z, so the
            // result depends on the JVM zone setting.
            return sqlTimestamp == null ? null : NonTrivialJDBCConversions.timestampToLocalDateTime(sqlTimestamp).atZone(ZoneId.systemDefault()).toOffsetDateTime().withOffsetSameInstant(ZoneOffset.UTC);
        }
    };
    private static com.nortebex.jdbc.jdbc41.utilities.ResultSetUtilities.Getter<ZonedDateTime> s_zonedDateTimeGetter = new com.nortebex.jdbc.jdbc41.utilities.ResultSetUtilities.Getter<ZonedDateTime>() {
        public ZonedDateTime get(IndexedJDBCDataSource jdbcDataSource, int columnIndex, Class<ZonedDateTime> type) throws SQLException {
            assert type == ZonedDateTime.class;
            Timestamp sqlTimestamp = jdbcDataSource.getTimestamp(columnIndex);
            // Same interpretation as the OffsetDateTime getter, but the result carries the UTC
            // zone ID instead of a plain offset.
            return sqlTimestamp == null ? null : NonTrivialJDBCConversions.timestampToLocalDateTime(sqlTimestamp).atZone(ZoneId.systemDefault()).withZoneSameInstant(ResultSetUtilities.s_utcZoneId);
        }
    };
    private static com.nortebex.jdbc.jdbc41.utilities.ResultSetUtilities.Getter<Instant> s_instantGetter = new com.nortebex.jdbc.jdbc41.utilities.ResultSetUtilities.Getter<Instant>() {
        public Instant get(IndexedJDBCDataSource jdbcDataSource, int columnIndex, Class<Instant> type) throws SQLException {
            assert type == Instant.class;
            Timestamp sqlTimestamp = jdbcDataSource.getTimestamp(columnIndex);
            // Timestamp.toInstant already treats the value as default-zone wall time, so no
            // explicit zone step is needed.
            return sqlTimestamp == null ? null : sqlTimestamp.toInstant();
        }
    };

    /**
     * Map.put replaces any getter already registered for these six classes, so the order relative
     * to other registrations decides which getter wins.
     */
    public static void getGetters(Map<Class<?>, com.nortebex.jdbc.jdbc41.utilities.ResultSetUtilities.Getter<?>> getters) {
        getters.put(LocalDate.class, s_localDateGetter);
        getters.put(LocalDateTime.class, s_localDateTimeGetter);
        getters.put(LocalTime.class, s_localTimeGetter);
        getters.put(OffsetDateTime.class, s_offsetDateTimeGetter);
        getters.put(ZonedDateTime.class, s_zonedDateTimeGetter);
        getters.put(Instant.class, s_instantGetter);
    }
}
