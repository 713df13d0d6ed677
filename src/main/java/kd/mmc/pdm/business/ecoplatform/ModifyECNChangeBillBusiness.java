/*
 * Applies a batch of per-row edits to the component rows of the engineering change BOMs that one
 * change bill refers to. modifyBill resolves the bill number to its BOM ids, loads those BOMs once
 * and indexes each of their component rows by id. It then hands each request item to modifyEntry,
 * which checks the whole item before it writes anything to the row. Every BOM with at least one
 * applied item is saved in one call at the end, and the result counts the successes and lists each
 * failed item with its reason.
 */
package kd.mmc.pdm.business.ecoplatform;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * kd.mmc.pdm.business.ecoplatform.ModifyECNChangeBillBusiness
 *
 * 修改工程变更单组件分录：工程变更单(pdm_bom_eco)的 pentry 按 ecobomid 关联工程变更BOM(pdm_ecobom)，
 * 逐项修改其组件分录(entry)的实施时间(acttime)、评估状态(estimatestatus)、待消耗数量(tranqty)。
 * 未传的字段保持原值；分录不存在或取值非法的项整项失败并记入 failList，其余项照常处理。
 */
public class ModifyECNChangeBillBusiness {

    /**
     * Resource bundle for the localized messages built with ResManager below.
     */
    private static final String BUNDLE = "mmc-pdm-webapi";
    /**
     * Used both to parse acttime and to tell the caller the expected pattern when parsing fails.
     */
    private static final String DATE_FMT = "yyyy-MM-dd HH:mm:ss";
    /** 评估状态：A未评估/B评估中/C评估完成 */
    private static final List<String> ESTIMATE_STATUSES = Arrays.asList("A", "B", "C");

    /**
     * status is true only when no item failed; an unknown bill number returns status false with no
     * data and saves nothing.
     */
    public JSONObject modifyBill(String billNo, JSONArray entries) {
        JSONObject result = new JSONObject(true);
        // Selecting pentry.ecobomid flattens the bill into one result row per pentry row, so one
        // bill yields as many rows as it has change BOM entries.
        DynamicObjectCollection heads = QueryServiceHelper.query("pdm_bom_eco", "id,pentry.ecobomid ecobomid",
                new QFilter[]{new QFilter("billno", "=", billNo)});
        if (heads.isEmpty()) {
            result.put("status", false);
            result.put("message", String.format(ResManager.loadKDString("未找到工程变更单：%s",
                    "ModifyECNChangeBillBusiness_0", BUNDLE), billNo));
            return result;
        }
        // A set, so a BOM referred to by several pentry rows is loaded once.
        Set<Long> ecoBomIds = new LinkedHashSet<>();
        for (DynamicObject head : heads) {
            ecoBomIds.add(head.getLong("ecobomid"));
        }
        // 组件分录ID → 分录行，及其所属的工程变更BOM
        Map<Long, DynamicObject> entryRows = new HashMap<>();
        Map<Long, DynamicObject> entryBoms = new HashMap<>();
        // Both maps are keyed by component row id and filled together, so any id found in
        // entryRows also has its owning BOM in entryBoms. Only rows of this bill's BOMs are
        // indexed, so an entry id from another bill is reported as not found.
        for (DynamicObject bom : BusinessDataServiceHelper.load("pdm_ecobom", "id,entry",
                new QFilter[]{new QFilter("id", "in", ecoBomIds)})) {
            for (DynamicObject row : bom.getDynamicObjectCollection("entry")) {
                entryRows.put(row.getLong("id"), row);
                entryBoms.put(row.getLong("id"), bom);
            }
        }

        // Insertion-ordered set, so a BOM touched by several items is saved once.
        Set<DynamicObject> changedBoms = new LinkedHashSet<>();
        JSONArray failList = new JSONArray();
        int successCount = 0;
        for (Object entry : entries) {
            // Anything that is not a JSON object, such as a bare number 5, becomes an empty object
            // and so fails with a null entryId instead of throwing.
            JSONObject item = entry instanceof JSONObject ? (JSONObject) entry : new JSONObject();
            String reason = modifyEntry(item, entryRows);
            if (reason == null) {
                successCount++;
                // Parsing cannot fail here, because modifyEntry already turned the same text into
                // a key found in entryRows.
                changedBoms.add(entryBoms.get(Long.valueOf(item.getString("entryId"))));
            } else {
                JSONObject fail = new JSONObject(true);
                fail.put("entryId", item.getString("entryId"));
                fail.put("reason", reason);
                failList.add(fail);
            }
        }
        if (!changedBoms.isEmpty()) {
            // The edited rows belong to the loaded BOM objects, so saving the BOMs writes the row
            // changes; nothing is saved when every item failed.
            SaveServiceHelper.save(changedBoms.toArray(new DynamicObject[0]));
        }

        JSONObject data = new JSONObject(true);
        data.put("successCount", successCount);
        data.put("failCount", failList.size());
        data.put("failList", failList);
        // Two applied items and one unknown id give successCount 2, failCount 1 and status false,
        // while the two changes are still saved.
        result.put("status", failList.isEmpty());
        result.put("message", String.format(ResManager.loadKDString("修改完成：成功 %1$s 条，失败 %2$s 条",
                "ModifyECNChangeBillBusiness_1", BUNDLE), successCount, failList.size()));
        result.put("data", data);
        return result;
    }

    /**
     * 校验一项并写入分录，成功返回 null，失败返回原因（此时分录不做任何修改）。
     */
    private String modifyEntry(JSONObject item, Map<Long, DynamicObject> entryRows) {
        // fastjson's getString also turns a numeric entryId such as 410002 into text, so numbers
        // and strings are both accepted.
        String entryId = item.getString("entryId");
        DynamicObject row;
        try {
            // A null or non-numeric entryId, such as "abc", finds no row and gets the same
            // not-found reason.
            row = entryId == null ? null : entryRows.get(Long.valueOf(entryId));
        } catch (NumberFormatException e) {
            row = null;
        }
        if (row == null) {
            return String.format(ResManager.loadKDString("该工程变更单下未找到组件分录：%s",
                    "ModifyECNChangeBillBusiness_2", BUNDLE), entryId);
        }
        Date acttime = null;
        String acttimeText = item.getString("acttime");
        // An absent acttime leaves the row's time as it is; an empty or blank string counts as
        // present and fails parsing.
        if (acttimeText != null) {
            try {
                // A new formatter is made on each call, so no SimpleDateFormat instance, which is
                // not thread-safe, is shared. Strict mode rejects out-of-range parts such as month
                // 13 instead of rolling them into the next year.
                SimpleDateFormat sdf = new SimpleDateFormat(DATE_FMT);
                sdf.setLenient(false);
                acttime = sdf.parse(acttimeText.trim());
            } catch (ParseException e) {
                return String.format(ResManager.loadKDString("实施时间(acttime)格式应为 %1$s：%2$s",
                        "ModifyECNChangeBillBusiness_3", BUNDLE), DATE_FMT, acttimeText);
            }
        }
        String estimateStatus = item.getString("estimateStatus");
        // The check is exact and case-sensitive, so "c", "D" or an empty string is refused.
        if (estimateStatus != null && !ESTIMATE_STATUSES.contains(estimateStatus)) {
            return String.format(ResManager.loadKDString("评估状态(estimateStatus)仅支持A/B/C：%s",
                    "ModifyECNChangeBillBusiness_4", BUNDLE), estimateStatus);
        }
        BigDecimal tranqty = null;
        String tranqtyText = item.getString("tranqty");
        if (tranqtyText != null) {
            try {
                // Any text that BigDecimal accepts after trimming is taken, such as "7" or " 0.5
                // "; an empty string or "x" throws and fails the item.
                tranqty = new BigDecimal(tranqtyText.trim());
            } catch (NumberFormatException e) {
                return String.format(ResManager.loadKDString("待消耗数量(tranqty)不是合法数字：%s",
                        "ModifyECNChangeBillBusiness_5", BUNDLE), tranqtyText);
            }
        }
        // All three checks come before any write, so an item that fails on one field leaves the
        // row's other fields unchanged too. An entryId repeated in the batch is applied in order,
        // and the later value wins.
        if (acttime != null) {
            row.set("acttime", acttime);
        }
        if (estimateStatus != null) {
            row.set("estimatestatus", estimateStatus);
        }
        if (tranqty != null) {
            row.set("tranqty", tranqty);
        }
        return null;
    }
}
