/*
 * Helpers for keeping one default scheme per org and estimate type. collectOrgIds reads which orgs
 * a scheme covers, and queryConflictSchemes finds the other default schemes of the same type that
 * cover any of those orgs, so the caller can clear them. Both return insertion-ordered
 * collections.
 */
package kd.mmc.pdm.common.bom.ecoplatform;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * kd.mmc.pdm.common.bom.ecoplatform.EcoDefaultSchemeHelper
 *
 * 工程变更评估方案默认方案工具：同一组织下同一评估类型只有一个默认方案。
 */
public class EcoDefaultSchemeHelper {

    /**
     * Static methods only, so the class is never instantiated.
     */
    private EcoDefaultSchemeHelper() {
    }

    /**
     * 方案组织分录(orgentryentity)中需求组织(entrydemandorg)的ID集合，无分录时为空。
     */
    public static Set<Long> collectOrgIds(DynamicObject scheme) {
        // Insertion-ordered set, so an org listed twice counts once; rows without an org are
        // skipped.
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject row : scheme.getDynamicObjectCollection("orgentryentity")) {
            DynamicObject org = row.getDynamicObject("entrydemandorg");
            if (org != null) {
                orgIds.add(org.getLong("id"));
            }
        }
        return orgIds;
    }

    /**
     * 与方案冲突的既有默认方案：同评估类型、组织分录含上述组织之一的其他默认方案，按ID升序，ID → 编码。
     */
    public static Map<Long, String> queryConflictSchemes(Object selfPk, String estimateType, Set<Long> orgIds) {
        Map<Long, String> conflicts = new LinkedHashMap<>();
        // selfPk is excluded, so a scheme never conflicts with itself.
        for (DynamicObject row : QueryServiceHelper.query("pdm_planprogram_eco", "id,number",
                new QFilter[]{
                        new QFilter("isdefaultscheme", "=", Boolean.TRUE),
                        new QFilter("estimatetype", "=", estimateType),
                        new QFilter("orgentryentity.entrydemandorg", "in", orgIds),
                        new QFilter("id", "!=", selfPk)
                }, "id asc")) {
            // If the entry filter returns a scheme more than once, it still keys the map only
            // once; the order follows ascending id.
            conflicts.put(row.getLong("id"), row.getString("number"));
        }
        return conflicts;
    }
}
