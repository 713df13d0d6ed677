/*
 * Platform stand-in: a left join of two data sets. Each left row is kept once per right row whose
 * keys all equal its own, or once with null right fields where none does; a null key matches
 * nothing.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stub.Values;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        List<Map<String, Object>> out = new ArrayList<>();
        List<Map<String, Object>> rightRows = right.rows();
        for (Map<String, Object> l : left.rows()) {
            boolean matched = false;
            for (Map<String, Object> r : rightRows) {
                boolean match = true;
                for (String[] key : keys) {
                    Integer c = Values.compare(DataSet.fields(l).apply(key[0]), DataSet.fields(r).apply(key[1]));
                    match &= c != null && c == 0;
                }
                if (match) {
                    out.add(joined(l, r));
                    matched = true;
                }
            }
            if (!matched) {
                out.add(joined(l, null));
            }
        }
        return new DataSet(out);
    }

    private Map<String, Object> joined(Map<String, Object> l, Map<String, Object> r) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String f : leftFields) {
            row.put(f, DataSet.fields(l).apply(f));
        }
        for (String f : rightFields) {
            row.put(f, r == null ? null : DataSet.fields(r).apply(f));
        }
        return row;
    }
}
