/*
 * Platform stand-in: the in-memory data store behind the query, data and operation services. It
 * holds the gateway's JSON data file: "entities" (entity name -> list of objects with an id),
 * "apps" (number, id) and "permissions" (user, org, entity, permItem).
 */
package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class MemoryStore {

    private static JSONObject data = new JSONObject(true);
    private static final AtomicLong lastId = new AtomicLong();

    private MemoryStore() {
    }

    public static synchronized void loadFile(String path) throws IOException {
        load(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    public static synchronized void load(String json) {
        data = JSON.parseObject(json, Feature.OrderedField);
        long max = 0;
        for (Object records : data.getJSONObject("entities").values()) {
            for (Object record : (JSONArray) records) {
                max = Math.max(max, ((JSONObject) record).getLongValue("id"));
            }
        }
        lastId.set(max);
    }

    /** The objects of an entity, live; an entity the file doesn't hold starts empty. */
    public static synchronized JSONArray entity(String name) {
        JSONObject entities = data.getJSONObject("entities");
        if (!entities.containsKey(name)) {
            entities.put(name, new JSONArray());
        }
        return entities.getJSONArray(name);
    }

    /** A top-level list of the data file, such as "apps" or "permissions". */
    public static synchronized JSONArray list(String key) {
        JSONArray list = data.getJSONArray(key);
        return list == null ? new JSONArray() : list;
    }

    public static long newId() {
        return lastId.incrementAndGet();
    }

    /** A deep copy, so that a loaded object changes the store only when it is saved. */
    public static JSONObject copy(Map<String, Object> values) {
        return JSON.parseObject(JSON.toJSONString(values, SerializerFeature.WriteDateUseDateFormat),
                Feature.OrderedField);
    }
}
