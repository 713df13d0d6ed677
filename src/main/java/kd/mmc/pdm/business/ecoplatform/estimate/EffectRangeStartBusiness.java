/*
 * Looks up the effect-range scheme an org may use and records the start of a calculation as a new
 * log entity. A scheme qualifies when it has status C, is enabled, has estimate type B and lists
 * the org in its org entries. Among the qualifying schemes the first one flagged as default wins,
 * otherwise the one with the lowest id. The caller gets the saved log's id, or 0 when no scheme
 * qualifies and no log is written.
 */
package kd.mmc.pdm.business.ecoplatform.estimate;

import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * kd.mmc.pdm.business.ecoplatform.estimate.EffectRangeStartBusiness
 *
 * 启动工程变更影响范围计算：取组织的影响范围评估方案（评估类型B，已审核并启用，多个时取默认方案），
 * 新建一条计算日志并返回其ID；组织未配置方案时返回0。
 */
public class EffectRangeStartBusiness {

    /** 影响范围计算日志 */
    public static final String LOG_ENTITY = "pdm_effectrangelog";
    /** 评估类型：B 影响范围评估 */
    private static final String ESTIMATETYPE_EFFECTRANGE = "B";
    /** 计算状态：A 计算中 */
    public static final String STATUS_RUNNING = "A";

    /**
     * changeType is only stored on the log and plays no part in choosing the scheme; ecoBillIds
     * must not be null.
     */
    public Long start(Long orgId, String changeType, Set<Long> ecoBillIds) {
        DynamicObjectCollection schemes = QueryServiceHelper.query("pdm_planprogram_eco", "id,isdefaultscheme",
                new QFilter[]{
                        new QFilter("status", "=", "C"),
                        new QFilter("enable", "=", Boolean.TRUE),
                        new QFilter("estimatetype", "=", ESTIMATETYPE_EFFECTRANGE),
                        new QFilter("orgentryentity.entrydemandorg", "=", orgId)
                }, "id asc");
        if (schemes.isEmpty()) {
            return 0L;
        }
        // The query is sorted by ascending id, so the fallback is the scheme with the lowest id.
        DynamicObject scheme = schemes.stream().filter(s -> s.getBoolean("isdefaultscheme"))
                .findFirst().orElse(schemes.get(0));

        DynamicObject calcLog = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        calcLog.set("org", orgId);
        calcLog.set("changetype", changeType);
        calcLog.set("planprogram", scheme.getLong("id"));
        // The ids are sorted before joining, so the stored text does not depend on set order:
        // {300002, 300001} becomes "300001,300002". An empty set gives an empty string.
        calcLog.set("ecobillids", ecoBillIds.stream().sorted().map(String::valueOf).collect(Collectors.joining(",")));
        calcLog.set("starttime", new Date());
        calcLog.set("status", STATUS_RUNNING);
        SaveServiceHelper.save(new DynamicObject[]{calcLog});
        // Read after the save, so the id assigned during saving is what gets returned.
        return calcLog.getLong("id");
    }
}
