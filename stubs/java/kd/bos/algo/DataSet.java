/*
 * Platform stand-in: a data set held in memory. filter, select and addField evaluate their
 * expressions from the text (see stub.Expr); a field name that the set doesn't hold is an error.
 * A data set is read once: filtering, selecting, joining or iterating uses it up, and copy gives
 * another set over the same rows without using this one.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import stub.Expr;

public class DataSet implements Iterable<Row> {

    private final List<Map<String, Object>> rows;
    private boolean used;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    static Function<String, Object> fields(Map<String, Object> row) {
        return name -> {
            if (!row.containsKey(name)) {
                throw new IllegalArgumentException("no field " + name + " in " + row.keySet());
            }
            return row.get(name);
        };
    }

    List<Map<String, Object>> rows() {
        List<Map<String, Object>> unread = copy().rows;
        used = true;
        return unread;
    }

    public DataSet copy() {
        if (used) {
            throw new IllegalStateException("this data set has been read already");
        }
        return new DataSet(rows);
    }

    public DataSet filter(String expr) {
        Expr.Compiled cond = Expr.compile(expr);
        List<Map<String, Object>> kept = new ArrayList<>();
        for (Map<String, Object> row : rows()) {
            if (Boolean.TRUE.equals(cond.eval(fields(row)))) {
                kept.add(row);
            }
        }
        return new DataSet(kept);
    }

    public DataSet select(String... fields) {
        Map<String, Expr.Compiled> items = Expr.selectItems(fields);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : rows()) {
            Map<String, Object> next = new LinkedHashMap<>();
            items.forEach((alias, expr) -> next.put(alias, expr.eval(fields(row))));
            out.add(next);
        }
        return new DataSet(out);
    }

    public DataSet addField(String expr, String alias) {
        Expr.Compiled value = Expr.compile(expr);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : rows()) {
            Map<String, Object> next = new LinkedHashMap<>(row);
            next.put(alias, value.eval(fields(row)));
            out.add(next);
        }
        return new DataSet(out);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }

    @Override
    public Iterator<Row> iterator() {
        Iterator<Map<String, Object>> it = rows().iterator();
        return new Iterator<Row>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public Row next() {
                return new Row(it.next());
            }
        };
    }

    public void close() {
    }
}
