/*
 * Platform stand-in: runs the query and load services over the in-memory store. Dotted paths walk
 * references (a reference compared or selected as a whole gives its id) and entry collections; a
 * query whose select or filters name an entry collection gives one row per entry row, and its
 * filters on entry fields apply per row. Select items are "path alias", a bare "path" or a
 * constant with an alias; the order is "field [asc|desc]".
 */
package stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.orm.query.QFilter;

public final class OrmQuery {

    private static final Pattern PATH = Pattern.compile("[A-Za-z_][\\w.]*");

    private OrmQuery() {
    }

    /** The selected rows, keyed by alias. */
    public static List<Map<String, Object>> rows(String entity, String select, QFilter[] filters, String orderBy) {
        Map<String, Expr.Compiled> items = Expr.selectItems(select.split(","));
        List<String> paths = new ArrayList<>();
        Matcher p = PATH.matcher(select);
        while (p.find()) {
            paths.add(p.group());
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        scan(entity, paths, filters, orderBy, (record, fields) -> {
            Map<String, Object> row = new LinkedHashMap<>();
            items.forEach((alias, expr) -> row.put(alias, expr.eval(fields)));
            rows.add(row);
        });
        return rows;
    }

    /** The stored objects (live) that have at least one row matching the filters. */
    public static List<JSONObject> records(String entity, QFilter[] filters) {
        Set<JSONObject> found = new LinkedHashSet<>();
        scan(entity, new ArrayList<>(), filters, null, (record, fields) -> found.add(record));
        return new ArrayList<>(found);
    }

    private static void scan(String entity, List<String> paths, QFilter[] filters, String orderBy,
            BiConsumer<JSONObject, Function<String, Object>> out) {
        List<JSONObject> records = new ArrayList<>();
        for (Object o : MemoryStore.entity(entity)) {
            records.add((JSONObject) o);
        }
        if (filters != null) {
            for (QFilter f : filters) {
                paths.addAll(f.getProperties());
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] order = orderBy.trim().split("\\s+");
            Comparator<JSONObject> byField = (a, b) -> {
                Object x = resolve(a, null, null, order[0]);
                Object y = resolve(b, null, null, order[0]);
                Integer c = Values.compare(x, y);
                return c != null ? c : x == null ? (y == null ? 0 : -1) : 1;
            };
            records.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? byField.reversed() : byField);
        }
        String coll = null;
        for (String path : paths) {
            String first = path.split("\\.")[0];
            for (JSONObject r : records) {
                if (coll == null && r.get(first) instanceof JSONArray) {
                    coll = first;
                }
            }
        }
        for (JSONObject record : records) {
            List<Object> scopes = coll == null ? null : record.getJSONArray(coll);
            if (scopes == null || scopes.isEmpty()) {
                scopes = Collections.singletonList(null);
            }
            for (Object scope : scopes) {
                String entry = coll;
                Function<String, Object> fields = path -> resolve(record, entry, (JSONObject) scope, path);
                boolean match = true;
                for (int i = 0; filters != null && i < filters.length; i++) {
                    match &= filters[i].test(fields);
                }
                if (match) {
                    out.accept(record, fields);
                }
            }
        }
    }

    private static Object resolve(JSONObject record, String entry, JSONObject entryRow, String path) {
        String[] segs = path.split("\\.");
        Object cur = record;
        int i = 0;
        if (segs[0].equals(entry)) {
            cur = entryRow;
            i = 1;
        }
        for (; i < segs.length && cur instanceof Map; i++) {
            cur = ((Map<?, ?>) cur).get(segs[i]);
        }
        if (i < segs.length) {
            return null;
        }
        return cur instanceof Map ? ((Map<?, ?>) cur).get("id") : cur;
    }
}
