/*
 * Platform stand-in: the save service; it writes objects into the in-memory store, giving a new
 * object its id.
 */
package kd.bos.servicehelper.operation;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import stub.MemoryStore;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            if (obj.getLong("id") == 0L) {
                obj.set("id", MemoryStore.newId());
            }
            JSONArray records = MemoryStore.entity(obj.getEntityName());
            synchronized (MemoryStore.class) {
                records.removeIf(r -> ((JSONObject) r).getLongValue("id") == obj.getLong("id"));
                records.add(MemoryStore.copy(obj.getValues()));
            }
        }
        return dataEntities;
    }
}
