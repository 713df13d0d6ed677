/*
 * Modifies component entries of an engineering change bill over one OpenAPI POST endpoint. It
 * takes the bill number and a JSON array string of entry changes, and checks that both are
 * non-blank and that the string parses as a JSON array. It then passes them to
 * ModifyECNChangeBillBusiness.modifyBill and returns the resulting JSONObject as the success
 * payload. Input problems give 400, and any exception gives 500.
 */
package kd.mmc.pdm.webapi.eco;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.mmc.pdm.business.ecoplatform.ModifyECNChangeBillBusiness;

/**
 * kd.mmc.pdm.webapi.eco.EcoBillModifyApiService
 *
 * 工程变更单修改接口：接收工程变更单号与待修改分录，交由 ModifyECNChangeBillBusiness 处理。
 * 只负责接参与校验，不做组织/单据的取数查询。
 */
@ApiController(value = "pdm", desc = "工程变更单修改接口")
@ApiMapping("/ecobillmodify")
public class EcoBillModifyApiService implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Log logger = LogFactory.getLog(EcoBillModifyApiService.class);

    /**
     * Every loadKDString call in this class uses this resource bundle name.
     */
    private static final String BUNDLE = "mmc-pdm-webapi";

    /**
     * 修改指定工程变更单下已传入分录的组件分录字段
     *
     * entries 为 JSON 数组字符串，每项：
     *   {entryId, acttime, estimateStatus, tranqty}
     *
     * @param billNo  工程变更单单号
     * @param entries 待修改分录 JSON 数组字符串
     */
    @ApiPostMapping(value = "modifyComponent", desc = "修改工程变更单组件分录字段",
            methodParamNames = {"billNo", "entries"})
    public CustomApiResult<@ApiResponseBody("处理结果：status/message/data，data 含 successCount、failCount、failList") Map<String, Object>> modifyComponent(
            @ApiParam(value = "工程变更单号", required = true, example = "\"ECO202601001\"") String billNo,
            @ApiParam(value = "待修改分录，JSON数组字符串：[{entryId,acttime,estimateStatus,tranqty}]", required = true,
                    example = "\"[{\\\"entryId\\\":\\\"123\\\",\\\"acttime\\\":\\\"2026-08-01 00:00:00\\\"}]\"") String entries) {
        // This outer try catches anything thrown by the business call or by result building.
        try {
            if (StringUtils.isBlank(billNo)) {
                return CustomApiResult.fail("400",
                        ResManager.loadKDString("工程变更单号(billNo)不能为空",
                                "EcoBillModifyApiService_2", BUNDLE));
            }
            // Only blankness is checked here, so "[]" passes and an empty array reaches
            // modifyBill.
            if (StringUtils.isBlank(entries)) {
                return CustomApiResult.fail("400",
                        ResManager.loadKDString("待修改分录(entries)不能为空",
                                "EcoBillModifyApiService_3", BUNDLE));
            }

            JSONArray entryArray;
            // Parse errors have their own catch, so malformed JSON gives 400 rather than the
            // generic 500. The parser's own message is not passed on.
            try {
                entryArray = JSON.parseArray(entries);
            } catch (Exception pe) {
                return CustomApiResult.fail("400",
                        ResManager.loadKDString("待修改分录(entries)不是合法的JSON数组",
                                "EcoBillModifyApiService_4", BUNDLE));
            }

            // Each entry succeeds or fails inside modifyBill. This method returns success whenever
            // no exception escapes, even if the result reports failed entries.
            JSONObject result = new ModifyECNChangeBillBusiness().modifyBill(billNo, entryArray);
            return CustomApiResult.success(result);

        } catch (Exception e) {
            // Logged at warn level with the stack trace before the caller gets a 500.
            logger.warn("modifyComponent error", e);
            // If the exception has no message, its class name is used so the placeholder is always
            // filled.
            String errMsg = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
            return CustomApiResult.fail("500",
                    String.format(ResManager.loadKDString("修改工程变更单失败：%1$s",
                            "EcoBillModifyApiService_1", BUNDLE), errMsg));
        }
    }


}
