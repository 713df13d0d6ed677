package kd.mmc.pdm.mservice;

/**
 * kd.mmc.pdm.mservice.IECNEstimateService
 *
 * 工程变更评估运算服务。
 */
public interface IECNEstimateService {

    /**
     * 以指定方案为组织启动一次工程变更评估运算。
     *
     * @param orgId  组织ID
     * @param planId 工程变更评估方案ID
     * @param arg1   附加参数，原样记入运算日志
     * @param arg2   附加参数，原样记入运算日志
     * @return 评估运算日志编号
     */
    String startEcnEstimate(Long orgId, Long planId, String arg1, String arg2);
}
