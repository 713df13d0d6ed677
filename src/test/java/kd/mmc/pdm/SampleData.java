package kd.mmc.pdm;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import stub.MemoryStore;

/** Loads the sample data file into the store, as the sample user 1001. */
public final class SampleData {

    private SampleData() {
    }

    public static void load() throws Exception {
        MemoryStore.loadFile("stubs/sample-data.json");
        RequestContext.get().setCurrUserId(1001L);
    }

    /** The stored object of an entity with that id, or null. */
    public static JSONObject record(String entity, long id) {
        return MemoryStore.entity(entity).stream().map(o -> (JSONObject) o)
                .filter(o -> o.getLongValue("id") == id).findFirst().orElse(null);
    }

    /** The last object written to an entity. */
    public static JSONObject last(String entity) {
        return MemoryStore.entity(entity).getJSONObject(MemoryStore.entity(entity).size() - 1);
    }
}
