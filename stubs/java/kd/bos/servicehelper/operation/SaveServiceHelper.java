/*
 * Platform stand-in: the save service; it writes objects into the in-memory store, giving a new
 * object its id.
 */
package kd.bos.servicehelper.operation;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import stub.MemoryStore;

public class SaveServiceHelper {

    /**
     * Unlike the platform, which saves to the database, objects saved here last only while the
     * process runs.
     */
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            if (obj.getLong("id") == 0L) {
                obj.set("id", MemoryStore.newId());
            }
            JSONArray records = MemoryStore.entity(obj.getEntityName());
            synchronized (MemoryStore.class) {
                int at = 0;
                while (at < records.size() && records.getJSONObject(at).getLongValue("id") != obj.getLong("id")) {
                    at++;
                }
                if (at < records.size()) {
                    records.set(at, MemoryStore.copy(obj.getValues()));
                } else {
                    records.add(MemoryStore.copy(obj.getValues()));
                }
            }
        }
        return dataEntities;
    }
}
