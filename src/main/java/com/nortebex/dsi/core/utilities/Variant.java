/*
 * Checks a value against its type code once, in the constructor, so the getters can cast it by
 * type without further checks. getString renders every kind as text, getLong widens the numbers or
 * parses a string, and getInt narrows getLong with a range check.
 */
package com.nortebex.dsi.core.utilities;

import com.nortebex.dsi.exceptions.IncorrectTypeException;
import com.nortebex.dsi.exceptions.NumericOverflowException;

/**
 * A typed property value. Type codes: 0 String (may be null), 2 unsigned 16-bit number carried in
 * a Character, 3 unsigned 32-bit number carried in a Long, 5 signed 16-bit number carried in a
 * Short. The getters convert between the kinds; numeric getters also parse strings.
 */
public class Variant {
    private static final int TYPE_STRING = 0;
    private static final int TYPE_UINT16 = 2;
    private static final int TYPE_UINT32 = 3;
    private static final int TYPE_INT16 = 5;

    private final int m_type;
    private final Object m_value;

    public Variant(int type, Object value) throws IncorrectTypeException, NumericOverflowException {
        switch (type) {
        case TYPE_STRING:
            // Only the string type accepts null; each numeric type needs its exact boxed class, so
            // an Integer for type 3 is rejected.
            check(value == null || value instanceof String, type, value);
            break;
        case TYPE_UINT16:
            check(value instanceof Character, type, value);
            break;
        case TYPE_UINT32:
            check(value instanceof Long, type, value);
            long l = (Long)value;
            // For example 4294967295 is accepted, while 4294967296 or -1 throws
            // NumericOverflowException.
            if (l < 0 || l > 0xFFFFFFFFL) {
                throw new NumericOverflowException("Value " + l + " does not fit an unsigned 32-bit number");
            }
            break;
        case TYPE_INT16:
            check(value instanceof Short, type, value);
            break;
        default:
            throw new IncorrectTypeException("Unknown Variant type " + type);
        }
        m_type = type;
        m_value = value;
    }

    private static void check(boolean ok, int type, Object value) throws IncorrectTypeException {
        if (!ok) {
            throw new IncorrectTypeException("Variant type " + type + " cannot hold "
                    + (value == null ? "null" : value.getClass().getName()));
        }
    }

    /** The value as text (a number as its decimal digits); null for a null string. */
    public String getString() {
        if (m_value instanceof Character) {
            // The int cast gives the code instead of the character itself, so a Character 65
            // yields "65", not "A".
            return String.valueOf((int)(Character)m_value);
        }
        return m_value == null ? null : m_value.toString();
    }

    public int getInt() throws IncorrectTypeException, NumericOverflowException {
        long l = getLong();
        // A type-3 value of 3000000000 passes getLong but exceeds Integer.MAX_VALUE and throws
        // here.
        if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
            throw new NumericOverflowException("Value " + l + " does not fit an int");
        }
        return (int)l;
    }

    public long getLong() throws IncorrectTypeException, NumericOverflowException {
        switch (m_type) {
        case TYPE_UINT16:
            // Unboxing a Character gives its code, 0 to 65535, with no sign; a Short keeps its
            // sign.
            return (Character)m_value;
        case TYPE_UINT32:
            return (Long)m_value;
        case TYPE_INT16:
            return (Short)m_value;
        default:
            if (m_value == null) {
                throw new IncorrectTypeException("A null string is not a number");
            }
            String s = ((String)m_value).trim();
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException e) {
                // parseLong fails both on non-digits and on digits beyond long range; the pattern
                // tells them apart, so "9223372036854775808" overflows while "12a" is not a
                // number.
                if (s.matches("[+-]?\\d+")) {
                    throw new NumericOverflowException("Value " + s + " does not fit a long");
                }
                throw new IncorrectTypeException("Not a number: " + s);
            }
        }
    }

    @Override
    public String toString() {
        // String.valueOf turns a null string into the text "null".
        return String.valueOf(getString());
    }
}
