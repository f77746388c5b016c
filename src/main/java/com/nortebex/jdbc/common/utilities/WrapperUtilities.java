package com.nortebex.jdbc.common.utilities;

import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.support.exceptions.ExceptionType;

import java.sql.SQLException;

/**
 * Utilities for all of our wrapper objects to use to correct implement
 * unwrap and isWrapperFor.
 * 
 */
public final class WrapperUtilities {
    private WrapperUtilities() {
    // should not be instantiated
    }
    
    /** See JDBC 4 specification for Wrapper.isWrapperFor */
    public static boolean isWrapperFor(Class<?> iface, Object z) {
        return iface.isInstance(z);
    }

    /** See JDBC 4 specification for Wrapper.unwrap */
    public static <T> T unwrap(Class<T> iface, Object z) throws SQLException {
        T result;
        try {
            // Class.cast throws ClassCastException when z is not an instance of iface. A null z is
            // returned as null.
            result = iface.cast(z);
        } catch (Exception e) {
            // The cast failure is reported as a general SQLException with state HY000. It keeps
            // the cast's stack trace.
            SQLException sqle = ExceptionConverter.getInstance().toSQLException(
                    "HY000", e.getMessage(), 0 /* unknown */, ExceptionType.DEFAULT);
            sqle.setStackTrace(e.getStackTrace());
            throw sqle;
        }
        return result;
    }

}
