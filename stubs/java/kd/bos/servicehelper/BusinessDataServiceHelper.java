/*
 * Platform stand-in: loads whole business objects from the in-memory store, as copies that change
 * the store only when saved.
 */
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import stub.MemoryStore;
import stub.OrmQuery;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName, new JSONObject(true));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        // selectProperties is ignored, so every stored value comes back, whereas the platform
        // loads only the listed properties.
        List<JSONObject> records = OrmQuery.records(entityName, filters);
        DynamicObject[] objects = new DynamicObject[records.size()];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = new DynamicObject(entityName, MemoryStore.copy(records.get(i)));
        }
        return objects;
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] found = load(entityName, "id", new QFilter[]{new QFilter("id", "=", pk)});
        return found.length == 0 ? null : found[0];
    }
}
