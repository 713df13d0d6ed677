/*
 * Platform stand-in: the read-only query service over the in-memory store (see stub.OrmQuery).
 */
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import stub.OrmQuery;

public class QueryServiceHelper {

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Map<String, Object> row : OrmQuery.rows(entityName, selectFields, filters, orderBys)) {
            rows.add(new DynamicObject(null, row));
        }
        return rows;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        List<Map<String, Object>> rows = OrmQuery.rows(entityName, selectFields, filters, orderBys);
        return new DataSet(rows);
    }
}
