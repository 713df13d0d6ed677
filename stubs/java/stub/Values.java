/*
 * Platform stand-in: how the stand-in reads and compares stored values as the platform does:
 * numbers by value, dates by time ("yyyy-MM-dd HH:mm:ss" text included), booleans against true
 * or "1". A null value compares with nothing.
 */
package stub;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Values {

    public static final String DATE_FMT = "yyyy-MM-dd HH:mm:ss";

    private Values() {
    }

    public static Long toLong(Object v) {
        BigDecimal d = toDecimal(v);
        return d == null ? null : d.longValue();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static String toStr(Object v) {
        if (v instanceof Date) {
            return new SimpleDateFormat(DATE_FMT).format((Date) v);
        }
        return v == null ? null : v.toString();
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        try {
            return new SimpleDateFormat(s.length() <= 10 ? "yyyy-MM-dd" : DATE_FMT).parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    public static Boolean toBool(Object v) {
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    /** Compares two values as the platform does; null when either is null. */
    public static Integer compare(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return toBool(a).compareTo(toBool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return toDate(a).compareTo(toDate(b));
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return toDecimal(a).compareTo(toDecimal(b));
            } catch (NumberFormatException e) {
                // a number against text that is no number: compared as text below
            }
        }
        return a.toString().compareTo(b.toString());
    }
}
