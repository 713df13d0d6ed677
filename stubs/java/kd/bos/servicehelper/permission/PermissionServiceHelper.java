/*
 * Platform stand-in: the permission service. 1 where the data file's "permissions" list grants the
 * user the permission item on the entity in the org, else 0.
 */
package kd.bos.servicehelper.permission;

import com.alibaba.fastjson.JSONObject;

import stub.MemoryStore;

public class PermissionServiceHelper {

    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        for (Object o : MemoryStore.list("permissions")) {
            JSONObject grant = (JSONObject) o;
            if (grant.getLongValue("user") == userId && grant.getLongValue("org") == orgId
                    && entityNum.equals(grant.getString("entity"))
                    && permItemId.equals(grant.getString("permItem"))) {
                return 1;
            }
        }
        return 0;
    }
}
