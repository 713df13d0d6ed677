/*
 * Platform stand-in: one row of a DataSet; values convert on read.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import stub.Values;

public class Row {

    private final Map<String, Object> values;

    Row(Map<String, Object> values) {
        this.values = values;
    }

    public Long getLong(String field) {
        return Values.toLong(values.get(field));
    }

    public String getString(String field) {
        return Values.toStr(values.get(field));
    }

    public Date getDate(String field) {
        return Values.toDate(values.get(field));
    }

    public BigDecimal getBigDecimal(String field) {
        return Values.toDecimal(values.get(field));
    }
}
