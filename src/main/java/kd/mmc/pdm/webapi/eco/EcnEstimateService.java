/*
 * Starts an engineering change estimate run over two OpenAPI POST endpoints and returns the run
 * log number. Both endpoints follow the same steps: check the input, find an audited and enabled
 * organization by its number, check through hasPermission that the caller may execute estimates in
 * that organization, find a plan id, then call startEcnEstimate with empty strings for the last
 * two arguments. They differ only in how the plan is found, either from an explicit scheme number
 * or from the organization's default scheme. Every failure comes back as a fail result with a
 * status code string rather than as a thrown exception.
 */
package kd.mmc.pdm.webapi.eco;

import java.io.Serializable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.pdm.mservice.ECNEstimateServiceImpl;
import kd.mmc.pdm.mservice.IECNEstimateService;

/**
 * kd.mmc.pdm.webapi.eco.EcnEstimateService
 *
 * 工程变更评估运算接口，根据组织与工程变更评估方案启动评估运算。
 *
 */
@ApiController(value = "pdm", desc = "工程变更评估接口")
@ApiMapping("/ecnestimate")
public class EcnEstimateService implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Log logger = LogFactory.getLog(EcnEstimateService.class);

    /**
     * 启动工程变更评估运算
     *
     * 查询规则：
     *   1. 组织(bos_org) → 根据组织编码查询
     *   2. 工程变更评估方案(pdm_planprogram_eco) → 根据方案编码查询
     * 启动评估：new ECNEstimateServiceImpl().startEcnEstimate(orgId, planId, "", "")
     *
     * @param orgNumber    组织编码（必填）
     * @param schemeNumber 工程变更评估方案编码（必填）
     * @return CustomApiResult<String> 评估运算日志编号
     */
    @ApiPostMapping(value = "startestimate", desc = "启动工程变更评估运算",
            methodParamNames={"orgNumber","schemeNumber"})
    public CustomApiResult<@ApiResponseBody("运算日志编号") String> startEstimate(
            @ApiParam(value = "组织编码", required = true, example = "\"00\"") String orgNumber,
            @ApiParam(value = "工程变更评估方案编码", required = true, example = "\"ECO_EST_001\"") String schemeNumber) {
        // The whole body is inside the try, so any exception from the queries, the permission
        // service or the estimate service becomes a 500 result and never reaches the framework.
        try {
            // 1. 参数校验
            if (StringUtils.isBlank(orgNumber)) {
                // isBlank treats null, empty and whitespace-only input alike, and returns 400
                // before any query runs.
                return CustomApiResult.fail("400", ResManager.loadKDString("组织编码不能为空", "EcnEstimateService_0", "mmc-pdm-webapi"));
            }
            if (StringUtils.isBlank(schemeNumber)) {
                return CustomApiResult.fail("400", ResManager.loadKDString("工程变更评估方案编码不能为空", "EcnEstimateService_1", "mmc-pdm-webapi"));
            }

            // 2. 查询组织，根据组织编码查找组织ID，校验组织已审核（状态C）且已启用
            DynamicObject orgObj = QueryServiceHelper.queryOne("bos_org", "id",
                    new QFilter[]{
                            new QFilter("number", "=", orgNumber),
                            new QFilter("status", "=", "C"),
                            new QFilter("enable", "=", "1")
                    });
            // Null means no row matched all three filters, so an existing organization that is
            // unaudited or disabled gets the same 404 as an unknown number.
            if (orgObj == null) {
                return CustomApiResult.fail("404", String.format(ResManager.loadKDString("未找到组织：%s，请确认编码正确且组织已审核并启用", "EcnEstimateService_2", "mmc-pdm-webapi"), orgNumber));
            }
            Long orgId = orgObj.getLong("id");

            // 3. 权限校验：检查当前用户是否有工程变更评估运算的执行权限，无权限返回403
            if (!hasPermission(orgId)) {
                // The permission check needs orgId, so it runs after the organization lookup. It
                // runs before the scheme query, so a caller without permission gets 403 and the
                // scheme is never looked up.
                return CustomApiResult.fail("403", ResManager.loadKDString("没有工程变更评估运算的权限，请联系管理员授权。", "EcnEstimateService_7", "mmc-pdm-webapi"));
            }


            // 4. 查询工程变更评估方案，根据方案编码查找方案ID，校验方案已审核（状态C）且已启用
            DynamicObject schemeObj = QueryServiceHelper.queryOne("pdm_planprogram_eco",
                    "id",
                    new QFilter[]{
                            new QFilter("number", "=", schemeNumber),
                            new QFilter("status", "=", "C"),
                            new QFilter("enable", "=", "1")
                    });
            // As with the organization, a scheme that exists but is not audited or not enabled is
            // reported as not found.
            if (schemeObj == null) {
                return CustomApiResult.fail("404",
                        String.format(ResManager.loadKDString("未找到工程变更评估方案：%s，请确认编码正确且方案已审核并启用", "EcnEstimateService_3", "mmc-pdm-webapi"), schemeNumber));
            }
            Long planId = schemeObj.getLong("id");

            // 5. 调用 IECNEstimateService#startEcnEstimate 启动运算，获取评估运算日志编号
            IECNEstimateService estimateService = new ECNEstimateServiceImpl();
            // The returned string is sent back unchanged as the success payload.
            String runLogNumber = estimateService.startEcnEstimate(orgId, planId, "", "");
            // A blank return without an exception still counts as failure, so a success result
            // always carries a non-blank log number.
            if (StringUtils.isBlank(runLogNumber)) {
                return CustomApiResult.fail("500", ResManager.loadKDString("启动评估运算未返回运算日志编号，请联系管理员排查", "EcnEstimateService_4", "mmc-pdm-webapi"));
            }


            // Logged only after a successful start, with both input codes, so a run can be traced
            // back to its request.
            logger.info(String.format("工程变更评估运算启动成功，组织编码：%1$s，方案编码：%2$s，运算日志编号：%3$s", orgNumber, schemeNumber, runLogNumber));
            return CustomApiResult.success(runLogNumber);

        } catch (Exception e) {
            logger.error("启动工程变更评估运算失败", e);
            // getMessage can be null, for example on a NullPointerException with no text. The
            // class name, such as java.lang.NullPointerException, then fills the message
            // placeholder instead of the word null.
            String errMsg = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
            return CustomApiResult.fail("500", String.format(ResManager.loadKDString("启动工程变更评估运算失败：%s", "EcnEstimateService_5", "mmc-pdm-webapi"), errMsg));
        }
    }


    /**
     * 按默认方案启动工程变更评估运算
     * 查询规则同 startEstimate，但方案编码改为通过组织查找其默认工程变更评估方案：
     *   1. 组织校验同上；
     *   2. 查询工程变更评估方案(pdm_planprogram_eco)：
     *        - status = C
     *        - enable = 1
     *        - isdefaultscheme = true
     *        - estimatetype = A
     *        - orgentryentity.entrydemandorg = 组织ID
     *   3. 命中则取 id → new ECNEstimateServiceImpl().startEcnEstimate(orgId, planId, "", "")
     *
     * @param orgNumber 组织编码（必填）
     * @return CustomApiResult<String> 评估运算日志编号
     */
    @ApiPostMapping(value = "startdefaultestimate", desc = "按默认方案启动工程变更评估运算",
            methodParamNames = "orgNumber")
    public CustomApiResult<@ApiResponseBody("运算日志编号") String> startDefaultEstimate(
            @ApiParam(value = "组织编码", required = true, example = "\"00\"") String orgNumber) {
        // Same error handling as startEstimate: every exception becomes a 500 result.
        try {
            // 1. 参数校验
            if (StringUtils.isBlank(orgNumber)) {
                return CustomApiResult.fail("400", ResManager.loadKDString("组织编码不能为空", "EcnEstimateService_0", "mmc-pdm-webapi"));
            }


            // This organization lookup is identical to the one in startEstimate. A change to
            // either one should be made in both.
            DynamicObject orgObj = QueryServiceHelper.queryOne("bos_org", "id",
                    new QFilter[]{
                            new QFilter("number", "=", orgNumber),
                            new QFilter("status", "=", "C"),
                            new QFilter("enable", "=", "1")
                    });
            if (orgObj == null) {
                return CustomApiResult.fail("404", String.format(ResManager.loadKDString("未找到组织：%s，请确认编码正确且组织已审核并启用", "EcnEstimateService_2", "mmc-pdm-webapi"), orgNumber));
            }
            Long orgId = orgObj.getLong("id");

            // The permission check again comes before the scheme query.
            if (!hasPermission(orgId)) {
                return CustomApiResult.fail("403", ResManager.loadKDString("没有工程变更评估运算的权限，请联系管理员授权。", "EcnEstimateService_7", "mmc-pdm-webapi"));
            }


            // All five filters must match together. The dotted path filters on the scheme's
            // organization entry rows, so the organization only has to appear in the demand-org
            // entry for the scheme to qualify.
            DynamicObject schemeObj = QueryServiceHelper.queryOne("pdm_planprogram_eco", "id",
                    new QFilter[]{
                            new QFilter("status", "=", "C"),
                            new QFilter("enable", "=", "1"),
                            new QFilter("isdefaultscheme", "=", Boolean.TRUE),
                            new QFilter("estimatetype", "=", "A"),
                            new QFilter("orgentryentity.entrydemandorg", "=", orgId)
                    });
            // The message names the organization number because no scheme number was supplied.
            if (schemeObj == null) {
                return CustomApiResult.fail("404",
                        String.format(ResManager.loadKDString("未找到组织：%s 的默认工程变更评估方案，请确认已配置默认方案且方案已审核并启用", "EcnEstimateService_6", "mmc-pdm-webapi"), orgNumber));
            }
            Long planId = schemeObj.getLong("id");


            IECNEstimateService estimateService = new ECNEstimateServiceImpl();
            String runLogNumber = estimateService.startEcnEstimate(orgId, planId, "", "");
            if (StringUtils.isBlank(runLogNumber)) {
                return CustomApiResult.fail("500", ResManager.loadKDString("启动评估运算未返回运算日志编号，请联系管理员排查", "EcnEstimateService_4", "mmc-pdm-webapi"));
            }


            // The plan id is logged in place of a scheme number, since only the id is known here.
            logger.info(String.format("按默认方案启动工程变更评估运算成功，组织编码：%1$s，方案ID：%2$s，运算日志编号：%3$s", orgNumber, planId, runLogNumber));
            return CustomApiResult.success(runLogNumber);

        } catch (Exception e) {
            logger.error("按默认方案启动工程变更评估运算失败", e);
            String errMsg = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
            return CustomApiResult.fail("500", String.format(ResManager.loadKDString("启动工程变更评估运算失败：%s", "EcnEstimateService_5", "mmc-pdm-webapi"), errMsg));
        }
    }


    /**
     * 校验当前用户在指定组织下是否有 pdm 应用中工程变更评估运算表单的执行权限。
     * 找不到 pdm 应用时拒绝访问。
     */
    private boolean hasPermission(Long orgId) {
        // The current user comes from the request context, so the check applies to whoever made
        // the API call.
        long userId = RequestContext.get().getCurrUserId();
        AppInfo appInfo = AppMetadataCache.getAppInfo("pdm");
        // If the app metadata is missing, access is denied rather than an exception being raised.
        if (appInfo == null) {
            logger.warn("hasPermission: app [pdm] not found, deny access");
            return false;
        }
        // The check is scoped to user, organization, app id and the estimate execution form, with
        // the permission item given as a fixed literal. Only a result of 1 grants access, and any
        // other value denies it.
        int result = PermissionServiceHelper.checkPermission(userId, orgId, appInfo.getId(), "pdm_ecoestimate_exec", "4730fc9f000025ae");
        return result == 1;
    }
}
