/*
 * Platform stand-in for the licence server: no licence can be had here, so every check is refused,
 * with a message that names the group code.
 */
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    public static LicenseCheckResult checkPerformGroup(String groupCode) {
        return new LicenseCheckResult(false, "当前租户没有特性分组 " + groupCode + " 的许可，请联系管理员购买。");
    }
}
