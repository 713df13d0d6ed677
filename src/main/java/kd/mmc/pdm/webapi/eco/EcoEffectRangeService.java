/*
 * Exposes an open API POST endpoint that validates a request to start an engineering change
 * impact-range calculation and hands it to EffectRangeStartBusiness. The single method runs its
 * steps in a fixed order. It checks the inputs, resolves the organization number to an id, checks
 * the feature license and the user's permission in that organization, maps bill numbers to bill
 * ids, and then starts the calculation. Each failed step returns early with an HTTP-like code: 400
 * for bad input, 404 for missing data, 403 for license or permission, and 500 for any exception.
 * Success returns the calculation log id.
 */
package kd.mmc.pdm.webapi.eco;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.license.api.LicenseCheckResult;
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
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.pdm.business.ecoplatform.estimate.EffectRangeStartBusiness;

/**
 * 工程变更影响范围计算接口服务
 */
@ApiController(value = "pdm", desc = "工程变更影响范围接口")
@ApiMapping("/ecoeffectrange")
public class EcoEffectRangeService implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Shared logger, used only to record the exception behind a 500 result.
	 */
	private static final Log log = LogFactory.getLog(EcoEffectRangeService.class);

	/**
	 * 启动工程变更影响范围计算
	 *
	 * @param orgNumber     组织编码（必填）
	 * @param changeType    变更对象类型：A=BOM变更，B=工艺路线变更（必填）
	 * @param ecoBillNumbers 工程变更单编号集合，JSON数组格式：["ECO001","ECO002"]（必填）
	 * @return 运算日志ID
	 */
	@ApiPostMapping(value = "startcalc", desc = "启动工程变更影响范围计算", methodParamNames = {"orgNumber", "changeType", "ecoBillNumbers"})
	public CustomApiResult<@ApiResponseBody("运算日志ID") Long> startCalc(
			@ApiParam(value = "组织编码", required = true, example = "\"00\"") String orgNumber,
			@ApiParam(value = "变更对象类型（A=BOM变更，B=工艺路线变更）", required = true, example = "\"A\"") String changeType,
			@ApiParam(value = "工程变更单单据编号集合，JSON数组格式", required = true, example = "[\"ECO001\",\"ECO002\"]") String ecoBillNumbers) {
		try {
			// 1. 参数校验
			if (StringUtils.isBlank(orgNumber)) {
				return CustomApiResult.fail("400", ResManager.loadKDString("组织编码不能为空", "EcoEffectRangeService_0", "mmc-pdm-webapi"));
			}
			if (StringUtils.isBlank(changeType)) {
				return CustomApiResult.fail("400", ResManager.loadKDString("变更对象类型不能为空", "EcoEffectRangeService_1", "mmc-pdm-webapi"));
			}
			// The comparison is case-sensitive, so "a" or "b" are rejected; the blank check above
			// runs first, so a null type never reaches this line.
			if (!"A".equals(changeType) && !"B".equals(changeType)) {
				return CustomApiResult.fail("400", ResManager.loadKDString("变更对象类型仅支持A(BOM变更)或B(工艺路线变更)", "EcoEffectRangeService_2", "mmc-pdm-webapi"));
			}
			if (StringUtils.isBlank(ecoBillNumbers)) {
				return CustomApiResult.fail("400", ResManager.loadKDString("工程变更单单据编号集合不能为空", "EcoEffectRangeService_3", "mmc-pdm-webapi"));
			}

			// 2. 解析工程变更单编号集合
			List<String> billNumberList;
			try {
				// fastjson throws on text that is not a JSON array, which becomes a 400 with a
				// format hint; an input of "[]" parses to an empty list and is rejected just
				// below.
				billNumberList = JSON.parseArray(ecoBillNumbers, String.class);
			} catch (Exception e) {
				return CustomApiResult.fail("400", ResManager.loadKDString("ecoBillNumbers格式错误，请传入JSON数组格式，如：[\"ECO001\",\"ECO002\"]", "EcoEffectRangeService_4", "mmc-pdm-webapi"));
			}
			if (billNumberList == null || billNumberList.isEmpty()) {
				return CustomApiResult.fail("400", ResManager.loadKDString("工程变更单单据编号集合不能为空", "EcoEffectRangeService_3", "mmc-pdm-webapi"));
			}

			// 3. 根据组织编码获取组织ID
			DynamicObject orgObj = QueryServiceHelper.queryOne("bos_org", "id",
					new QFilter[]{
							new QFilter("number", "=", orgNumber),
							new QFilter("status", "=", "C"),
							new QFilter("enable", "=", Boolean.TRUE)
					});
			// Only an organization whose status is C and which is enabled is matched; this lookup
			// must come before the permission check because that check needs the organization id.
			if (orgObj == null) {
				return CustomApiResult.fail("404", String.format(ResManager.loadKDString("未找到组织：%s，请确认编码正确且组织已审核并启用", "EcoEffectRangeService_5", "mmc-pdm-webapi"), orgNumber));
			}
			Long orgId = orgObj.getLong("id");

			// 4. 校验授权
			LicenseCheckResult licenseResult = LicenseServiceHelper.checkPerformGroup("PRO_MMC_ECE");
			// The license is checked before the user permission, so an unlicensed tenant gets 403
			// whatever the user's rights.
			if (!licenseResult.getHasLicense()) {
				String msg = licenseResult.getMsg();
				if (StringUtils.isNotEmpty(msg)) {
					// The raw group code in the platform message is replaced with the localized
					// feature name; an empty message falls back to the fixed text below.
					msg = msg.replace("PRO_MMC_ECE", ResManager.loadKDString("工程变更评估", "EcoEffectRangeService_10", "mmc-pdm-webapi"));
				}
				return CustomApiResult.fail("403", StringUtils.isNotEmpty(msg) ? msg
						: ResManager.loadKDString("没有工程变更评估的特性许可，请联系管理员。", "EcoEffectRangeService_12", "mmc-pdm-webapi"));
			}

			// 5. 校验权限
			// 权限项：pdm_eco_changeplatform  权限点：3=V9RY0X7608
			long userId = RequestContext.get().getCurrUserId();
			AppInfo appInfo = AppMetadataCache.getAppInfo("pdm");
			if (appInfo != null) {
				// Only a result of exactly 1 counts as granted; any other value gives 403.
				int permResult = PermissionServiceHelper.checkPermission(userId, orgId, appInfo.getId(), "pdm_eco_changeplatform", "3=V9RY0X7608");
				if (permResult != 1) {
					return CustomApiResult.fail("403", ResManager.loadKDString("没有工程变更影响范围计算的权限，请联系管理员授权。", "EcoEffectRangeService_11", "mmc-pdm-webapi"));
				}
			}

			// 6. 根据工程变更单编号获取工程变更单ID集合
			DynamicObjectCollection ecoBills = QueryServiceHelper.query("pdm_bom_eco",
					"id,billno",
					new QFilter[]{new QFilter("billno", "in", billNumberList)});
			if (ecoBills == null || ecoBills.isEmpty()) {
				return CustomApiResult.fail("404", ResManager.loadKDString("未找到对应的工程变更单，请检查单据编号是否正确", "EcoEffectRangeService_6", "mmc-pdm-webapi"));
			}

			// The set drops repeated ids, and both collections are pre-sized to the row count.
			Set<Long> ecoBillIdSet = new HashSet<>(ecoBills.size());
			List<String> foundBillNumbers = new ArrayList<>(ecoBills.size());
			for (DynamicObject bill : ecoBills) {
				ecoBillIdSet.add(bill.getLong("id"));
				foundBillNumbers.add(bill.getString("billno"));
			}

			// 验证是否所有编号都找到了对应的单据
			if (!foundBillNumbers.containsAll(billNumberList)) {
				// Example: input ["ECO001","ECO002"] with only ECO001 stored lacks ECO002, and
				// removeAll leaves [ECO002] for the message.
				List<String> notFoundNumbers = new ArrayList<>(billNumberList);
				notFoundNumbers.removeAll(foundBillNumbers);
				return CustomApiResult.fail("404", String.format(ResManager.loadKDString("以下工程变更单编号未找到：%s", "EcoEffectRangeService_9", "mmc-pdm-webapi"), notFoundNumbers));
			}

			// 7. 调用影响范围计算服务
			EffectRangeStartBusiness business = new EffectRangeStartBusiness();
			Long logId = business.start(orgId, changeType, ecoBillIdSet);

			// Null is tested first, so the comparison with 0 never unboxes a null; the code treats
			// both values as meaning no impact-range evaluation scheme is configured.
			if (logId == null || logId == 0) {
				return CustomApiResult.fail("404", ResManager.loadKDString("未找到影响范围评估方案，请先在系统中配置评估类型为影响范围评估的方案", "EcoEffectRangeService_7", "mmc-pdm-webapi"));
			}

			return CustomApiResult.success(logId);

		} catch (Exception e) {
			// Any unexpected failure, including query or calculation errors, is logged with its
			// stack trace and returned as 500.
			log.error("启动影响范围计算失败", e);
			// Some exceptions carry no message, so the class name is shown instead.
			String errMsg = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
			return CustomApiResult.fail("500", String.format(ResManager.loadKDString("启动影响范围计算失败：%s", "EcoEffectRangeService_8", "mmc-pdm-webapi"), errMsg));
		}
	}
}
