/*
 * Records the start of an engineering change estimate run as a new log entity and returns a number
 * derived from the log's primary key. The log is saved twice: once to obtain the key, and again to
 * store the number built from it.
 */
package kd.mmc.pdm.mservice;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * kd.mmc.pdm.mservice.ECNEstimateServiceImpl
 *
 * 启动工程变更评估运算：新建一条运算日志（组织、方案、开始时间、状态），返回其日志编号。
 */
public class ECNEstimateServiceImpl implements IECNEstimateService {

    /** 工程变更评估运算日志 */
    public static final String LOG_ENTITY = "pdm_ecnestimatelog";
    /** 运算状态：A 运算中 */
    public static final String STATUS_RUNNING = "A";

    @Override
    public String startEcnEstimate(Long orgId, Long planId, String arg1, String arg2) {
        DynamicObject runLog = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        // orgId and planId are stored as given, and nothing here checks that they exist.
        runLog.set("org", orgId);
        runLog.set("planprogram", planId);
        runLog.set("starttime", new Date());
        runLog.set("status", STATUS_RUNNING);
        runLog.set("arg1", arg1);
        runLog.set("arg2", arg2);
        // 先保存取得日志ID，再以ID生成唯一的日志编号
        SaveServiceHelper.save(new DynamicObject[]{runLog});
        // For example, a log saved with primary key 5 gets the number "ECNE5", which stays unique
        // as long as the keys are unique.
        String number = "ECNE" + runLog.getPkValue();
        runLog.set("number", number);
        SaveServiceHelper.save(new DynamicObject[]{runLog});
        return number;
    }
}
