/*
 * Platform stand-in: looks an application up by number in the data file's "apps" list.
 */
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import stub.MemoryStore;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) {
        for (Object o : MemoryStore.list("apps")) {
            JSONObject app = (JSONObject) o;
            if (appNumber.equals(app.getString("number"))) {
                return new AppInfo(app.getString("id"));
            }
        }
        return null;
    }
}
