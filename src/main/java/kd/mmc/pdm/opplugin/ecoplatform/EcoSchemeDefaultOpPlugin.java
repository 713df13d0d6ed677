/*
 * Keeps the default flag of estimate schemes consistent when the set-default or cancel-default
 * operation runs. For set-default, each scheme's covered orgs and estimate type are used to find
 * the other default schemes that clash with it. Those are loaded, cleared and saved, and then the
 * scheme itself is flagged. Every other operation key only clears the flag.
 */
package kd.mmc.pdm.opplugin.ecoplatform;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.EcoDefaultSchemeHelper;

/**
 * kd.mmc.pdm.opplugin.ecoplatform.EcoSchemeDefaultOpPlugin
 *
 * 工程变更评估方案(pdm_planprogram_eco)操作插件：
 *   setdefault    设为默认方案，并取消同组织、同评估类型的原默认方案；
 *   canceldefault 取消默认方案。
 */
public class EcoSchemeDefaultOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Any key other than setdefault, including canceldefault, makes setDefault false and
        // clears the flag below.
        boolean setDefault = "setdefault".equals(e.getOperationKey());
        for (DynamicObject scheme : e.getDataEntities()) {
            if (setDefault) {
                Map<Long, String> conflicts = EcoDefaultSchemeHelper.queryConflictSchemes(scheme.getPkValue(),
                        scheme.getString("estimatetype"), EcoDefaultSchemeHelper.collectOrgIds(scheme));
                if (!conflicts.isEmpty()) {
                    // Only the id and the flag are loaded, because the flag is the only thing that
                    // changes on the old defaults.
                    DynamicObject[] olds = BusinessDataServiceHelper.load("pdm_planprogram_eco", "id,isdefaultscheme",
                            new QFilter[]{new QFilter("id", "in", conflicts.keySet())});
                    for (DynamicObject old : olds) {
                        old.set("isdefaultscheme", Boolean.FALSE);
                    }
                    SaveServiceHelper.save(olds);
                }
            }
            // Written on the operation's own entity, so the operation's save persists it; for
            // set-default this happens after the old defaults have been cleared.
            scheme.set("isdefaultscheme", setDefault);
        }
    }
}
