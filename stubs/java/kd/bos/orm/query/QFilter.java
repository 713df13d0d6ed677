/*
 * Platform stand-in: a query condition "property cp value" with the operators "=", "!=", "in"
 * (a Collection or an array), ">=", "<=", and more conditions joined by and().
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import stub.Values;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    /** Stand-in only: the property paths that this condition and its and-ed ones read. */
    public List<String> getProperties() {
        List<String> list = new ArrayList<>();
        list.add(property);
        for (QFilter f : ands) {
            list.addAll(f.getProperties());
        }
        return list;
    }

    /** Stand-in only: whether a row whose paths resolve through {@code fields} matches. */
    public boolean test(Function<String, Object> fields) {
        Object v = fields.apply(property);
        boolean match;
        if ("in".equals(cp)) {
            match = false;
            for (Object item : items()) {
                Integer c = Values.compare(v, item);
                match |= c != null && c == 0;
            }
        } else {
            Integer c = Values.compare(v, value);
            if (c == null) {
                return false;
            }
            switch (cp) {
                case "=": match = c == 0; break;
                case "!=": match = c != 0; break;
                case ">=": match = c >= 0; break;
                case "<=": match = c <= 0; break;
                // Operators outside these five, such as ">", "<" or "like", throw here, though the
                // platform's QFilter accepts them.
                default: throw new IllegalArgumentException("unsupported operator: " + cp);
            }
        }
        for (QFilter f : ands) {
            match &= f.test(fields);
        }
        return match;
    }

    private Collection<?> items() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value != null && value.getClass().isArray()) {
            Object[] arr = new Object[Array.getLength(value)];
            for (int i = 0; i < arr.length; i++) {
                arr[i] = Array.get(value, i);
            }
            return Arrays.asList(arr);
        }
        throw new IllegalArgumentException("'in' needs a collection or an array: " + property);
    }
}
