/*
 * Exposes two open-API POST endpoints that find one pdm_planprogram_eco record and then run either
 * its canceldefault or its setdefault operation on it. One endpoint finds the record by number
 * alone, and the other by number plus creating-org number. Both check their inputs, query matching
 * ids in ascending order, and reject zero matches (404) or several matches (409). They then pass
 * the single primary key to doSetOrCancel. Any exception thrown anywhere on that path is caught in
 * the endpoint and returned as a 500 carrying the exception text.
 */
package kd.mmc.pdm.webapi.eco;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.EcoDefaultSchemeHelper;

/**
 * 工程变更评估方案设置/取消默认方案接口
 * <p>
 * 执行 canceldefault（取消默认）或 setdefault（设为默认）操作
 * <p>
 * 接口1：POST ecoplanprogram/setplanprogramdefault
 *   入参：schemeNumber（方案编码）、createOrgNumber（创建组织编码）、isDefault
 *   出参：CustomApiResult<String>
 *   按“创建组织 + 方案编码”定位方案，适用于多创建组织下编码相同的场景。
 * <p>
 * 接口2：POST ecoplanprogram/setdefaultscheme
 *   入参：schemeNumber（方案编码）、isDefault
 *   出参：CustomApiResult<String>
 *   仅按编码查询，若存在多个同编码方案会报错返回，此时请改用接口1。
 *
 */
@ApiController(value = "pdm", desc = "工程变更评估方案默认设置接口")
@ApiMapping("/ecoplanprogram")
public class EcoPlanProgramDefaultApiService implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Shared by both endpoints: caught exceptions are logged at error level, and successful
     * operations at info level.
     */
    private static final Log logger = LogFactory.getLog(EcoPlanProgramDefaultApiService.class);

    /**
     * 多语资源文件标识
     */
    private static final String BUNDLE = "mmc-pdm-webapi";

    /**
     * 按方案编码设置/取消工程变更评估方案默认方案
     *
     * @param schemeNumber 工程变更评估方案编码
     * @param isDefault    是否设为默认，true=设为默认，false=取消默认
     * @return CustomApiResult（成功返回success，失败返回fail）
     */
    @ApiPostMapping(value = "setdefaultscheme", desc = "设置/取消工程变更评估方案默认方案",
            methodParamNames = {"schemeNumber", "isDefault"})
    public CustomApiResult<@ApiResponseBody("处理结果描述") String> setDefaultScheme(
            @ApiParam(value = "工程变更评估方案编码", required = true, example = "\"ECO_EST_001\"") String schemeNumber,
            @ApiParam(value = "是否设为默认：true=设为默认，false=取消默认", required = true, example = "true") Boolean isDefault) {
        try {
            // Null, empty and whitespace-only numbers all return 400 before any query runs.
            if (StringUtils.isBlank(schemeNumber)) {
                return CustomApiResult.fail("400",
                        ResManager.loadKDString("工程变更评估方案编码不能为空",
                                "EcoPlanProgramDefaultApiService_0", BUNDLE));
            }
            // isDefault is a boxed Boolean, so a missing value arrives as null. It is checked
            // after the number, so when both are missing only the number error is returned.
            if (isDefault == null) {
                return CustomApiResult.fail("400",
                        ResManager.loadKDString("是否设为默认（isDefault）不能为空",
                                "EcoPlanProgramDefaultApiService_1", BUNDLE));
            }

            // 按方案编码查询方案主键
            DynamicObjectCollection idRows = QueryServiceHelper.query(
                    "pdm_planprogram_eco",
                    "id",
                    new QFilter[]{new QFilter("number", "=", schemeNumber)},
                    "id asc");
            // No record with this number gives 404, and no operation is attempted.
            if (idRows.isEmpty()) {
                return CustomApiResult.fail("404",
                        String.format(ResManager.loadKDString("未找到工程变更评估方案：%s，请确认编码正确",
                                "EcoPlanProgramDefaultApiService_2", BUNDLE), schemeNumber));
            }
            if (idRows.size() > 1) {
                // 存在多个同编码方案时无法仅凭编码确定目标，返回 409 并提示通过创建组织精确指定
                return CustomApiResult.fail("409",
                        String.format(ResManager.loadKDString("存在多个编码为“%s”的工程变更评估方案，请通过创建组织精确指定。",
                                "EcoPlanProgramDefaultApiService_9", BUNDLE), schemeNumber));
            }
            // The earlier checks guarantee exactly one row at this point. The long id is boxed as
            // an Object because that is the form doSetOrCancel and the operation calls take.
            Object selfPk = idRows.get(0).getLong("id");

            return doSetOrCancel(selfPk, schemeNumber, isDefault);
        } catch (Exception e) {
            logger.error("设置/取消默认方案失败", e);
            // When getMessage returns null, the class name is used instead, so the response never
            // shows a bare null.
            String errMsg = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
            return CustomApiResult.fail("500",
                    String.format(ResManager.loadKDString("设置/取消默认方案失败：%s",
                            "EcoPlanProgramDefaultApiService_7", BUNDLE), errMsg));
        }
    }

    /**
     * 按“创建组织 + 方案编码”设置/取消工程变更评估方案默认方案
     * <p>
     * 按方案编码与创建组织编码组合查询方案，避免不同创建组织下编码相同导致的歧义。
     *
     * @param schemeNumber    工程变更评估方案编码
     * @param createOrgNumber 创建组织编码
     * @param isDefault       是否设为默认，true=设为默认，false=取消默认
     * @return CustomApiResult（成功返回success，失败返回fail）
     */
    @ApiPostMapping(value = "setplanprogramdefault", desc = "设置/取消工程变更评估方案默认方案",
            methodParamNames = {"schemeNumber", "createOrgNumber", "isDefault"})
    public CustomApiResult<@ApiResponseBody("处理结果描述") String> setPlanProgramDefault(
            @ApiParam(value = "工程变更评估方案编码", required = true, example = "\"ECO_EST_001\"") String schemeNumber,
            @ApiParam(value = "创建组织编码", required = true, example = "\"00\"") String createOrgNumber,
            @ApiParam(value = "是否设为默认：true=设为默认，false=取消默认", required = true, example = "true") Boolean isDefault) {
        try {
            if (StringUtils.isBlank(schemeNumber)) {
                return CustomApiResult.fail("400",
                        ResManager.loadKDString("工程变更评估方案编码不能为空",
                                "EcoPlanProgramDefaultApiService_0", BUNDLE));
            }
            if (isDefault == null) {
                return CustomApiResult.fail("400",
                        ResManager.loadKDString("是否设为默认（isDefault）不能为空",
                                "EcoPlanProgramDefaultApiService_1", BUNDLE));
            }
            // Checked last, so a request missing several fields gets the scheme-number message
            // first, then isDefault, then this one.
            if (StringUtils.isBlank(createOrgNumber)) {
                return CustomApiResult.fail("400",
                        ResManager.loadKDString("创建组织编码不能为空",
                                "EcoPlanProgramDefaultApiService_10", BUNDLE));
            }

            // 按方案编码与创建组织编码组合过滤
            QFilter numberFilter = new QFilter("number", "=", schemeNumber);
            // Narrows the number filter so only records whose referenced creating org has this
            // number match.
            numberFilter.and(new QFilter("createorg.number", "=", createOrgNumber));
            DynamicObjectCollection idRows = QueryServiceHelper.query(
                    "pdm_planprogram_eco",
                    "id",
                    new QFilter[]{numberFilter},
                    "id asc");
            if (idRows.isEmpty()) {
                return CustomApiResult.fail("404",
                        String.format(ResManager.loadKDString("在创建组织“%1$s”下未找到工程变更评估方案：%2$s，请确认编码与创建组织正确。",
                                "EcoPlanProgramDefaultApiService_11", BUNDLE), createOrgNumber, schemeNumber));
            }
            // Even with both keys, duplicate data under the same org still returns 409 instead of
            // picking the lowest id.
            if (idRows.size() > 1) {
                return CustomApiResult.fail("409",
                        String.format(ResManager.loadKDString("在创建组织“%1$s”下仍存在多个编码为“%2$s”的工程变更评估方案，请核实数据唯一性。",
                                "EcoPlanProgramDefaultApiService_12", BUNDLE), createOrgNumber, schemeNumber));
            }
            Object selfPk = idRows.get(0).getLong("id");

            return doSetOrCancel(selfPk, schemeNumber, isDefault);
        } catch (Exception e) {
            logger.error("按创建组织设置/取消默认方案失败", e);
            String errMsg = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
            return CustomApiResult.fail("500",
                    String.format(ResManager.loadKDString("设置/取消默认方案失败：%s",
                            "EcoPlanProgramDefaultApiService_7", BUNDLE), errMsg));
        }
    }

    /**
     * 执行 canceldefault / setdefault 操作并返回结果。
     */
    private CustomApiResult<String> doSetOrCancel(Object selfPk, String schemeNumber, Boolean isDefault) {
        // 取消默认方案
        if (Boolean.FALSE.equals(isDefault)) {
            // Cancelling runs the operation directly, with no org or conflict lookup.
            OperationResult cancelResult = OperationServiceHelper.executeOperate(
                    "canceldefault",
                    "pdm_planprogram_eco",
                    new Object[]{selfPk},
                    OperateOption.create());

            // A non-null value means the operation reported failure, and that response is returned
            // unchanged.
            CustomApiResult<String> fail = buildFailIfNeeded(cancelResult, "canceldefault");
            if (fail != null) {
                return fail;
            }
            logger.info(String.format("取消默认方案成功，方案编码：%s", schemeNumber));
            return CustomApiResult.success(
                    String.format(ResManager.loadKDString("方案“%s”已取消默认方案。",
                            "EcoPlanProgramDefaultApiService_3", BUNDLE), schemeNumber));
        }

        // 设为默认方案
        // 采集当前方案组织分录，查询本调用即将覆盖的同估算类型既得默认
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(selfPk, "pdm_planprogram_eco");
        // The set is built from the loaded scheme's org entries. If it is empty, 400 is returned
        // before setdefault runs, so nothing is changed.
        Set<Long> orgIds = EcoDefaultSchemeHelper.collectOrgIds(scheme);
        if (orgIds.isEmpty()) {
            return CustomApiResult.fail("400",
                    String.format(ResManager.loadKDString("方案“%s”未维护组织分录，无法设为默认。",
                            "EcoPlanProgramDefaultApiService_4", BUNDLE), schemeNumber));
        }
        // The estimate type and org ids are passed together with the scheme's own key, and the
        // conflicting defaults are queried before setdefault. The map therefore reflects the
        // defaults as they were before this call.
        String estimateType = scheme.getString("estimatetype");
        Map<Long, String> conflicts = EcoDefaultSchemeHelper.queryConflictSchemes(
                selfPk, estimateType, orgIds);

        // Runs only after the org check passes and the conflicts have been collected.
        OperationResult setResult = OperationServiceHelper.executeOperate(
                "setdefault",
                "pdm_planprogram_eco",
                new Object[]{selfPk},
                OperateOption.create());

        // If setdefault fails, the collected conflicts are discarded and only the failure response
        // is returned.
        CustomApiResult<String> fail = buildFailIfNeeded(setResult, "setdefault");
        if (fail != null) {
            return fail;
        }

        String msg;
        // With no conflicts, the plain success message is used.
        if (conflicts.isEmpty()) {
            msg = String.format(ResManager.loadKDString("方案“%s”已设为默认方案。",
                    "EcoPlanProgramDefaultApiService_5", BUNDLE), schemeNumber);
        } else {
            // The values of the conflict map are joined with 、. For example, scheme A with
            // conflicts {11:"B", 12:"C"} gives a message naming A as the new default and listing
            // "B、C" as cancelled.
            msg = String.format(ResManager.loadKDString("方案“%1$s”已设为默认方案，同时取消原默认方案：%2$s。",
                    "EcoPlanProgramDefaultApiService_6", BUNDLE), schemeNumber,
                    String.join("、", conflicts.values()));
        }
        // Logs only how many previous defaults were overridden, not which ones.
        logger.info(String.format("设为默认方案成功，方案编码：%1$s，覆盖原默认方案数：%2$s",
                schemeNumber, conflicts.size()));
        return CustomApiResult.success(msg);
    }

    /**
     * 操作结果为失败时构建失败响应，成功返回 null
     */
    private CustomApiResult<String> buildFailIfNeeded(OperationResult result, String opKey) {
        // Returning null tells the caller to continue down the success path. This happens both
        // when the operation succeeded and when no result object came back.
        if (result == null || result.isSuccess()) {
            return null;
        }
        String detail = result.getMessage();
        // When the overall message is blank, the first entry of the error/validation list is used
        // instead.
        if (StringUtils.isBlank(detail) && result.getAllErrorOrValidateInfo() != null
                && !result.getAllErrorOrValidateInfo().isEmpty()) {
            detail = result.getAllErrorOrValidateInfo().get(0).getMessage();
        }
        // If no detail text exists at all, the operation key is shown, for example
        // "操作执行失败：setdefault". Every operation failure uses code 500.
        return CustomApiResult.fail("500", String.format(
                ResManager.loadKDString("操作执行失败：%s",
                        "EcoPlanProgramDefaultApiService_8", BUNDLE),
                StringUtils.isBlank(detail) ? opKey : detail));
    }

}
