/*
 * Platform stand-in: a business object or query row, a view over its values in the store. An
 * entry collection reads as a DynamicObjectCollection and a reference as a DynamicObject; values
 * convert on read.
 */
package kd.bos.dataentity.entity;

import java.util.List;
import java.util.Map;

import stub.Values;

public class DynamicObject {

    private final String entityName;
    private final Map<String, Object> values;

    public DynamicObject(String entityName, Map<String, Object> values) {
        this.entityName = entityName;
        this.values = values;
    }

    /** Stand-in only: the entity this object is saved to (null for a query row). */
    public String getEntityName() {
        return entityName;
    }

    /** Stand-in only: the values behind this object. */
    public Map<String, Object> getValues() {
        return values;
    }

    @SuppressWarnings("unchecked")
    public Object get(String name) {
        Object v = values.get(name);
        if (v instanceof Map) {
            return new DynamicObject(null, (Map<String, Object>) v);
        }
        if (v instanceof List) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object row : (List<?>) v) {
                rows.add(new DynamicObject(null, (Map<String, Object>) row));
            }
            return rows;
        }
        return v;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public long getLong(String name) {
        Long v = Values.toLong(values.get(name));
        return v == null ? 0L : v;
    }

    public String getString(String name) {
        return Values.toStr(values.get(name));
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(Values.toBool(values.get(name)));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        return v == null ? new DynamicObjectCollection() : (DynamicObjectCollection) v;
    }
}
