/*
 * Serves an open API endpoint that lists the component and co/by-product change lines of BOM-type
 * engineering change orders. The entry method checks the organisation and paging input, then
 * buildHeadMap reads the order's pentry rows into a map keyed by ecobomid; that map both bounds
 * and feeds the two detail queries. buildComponentDataSet and buildCopDataSet each read one entry
 * collection of pdm_ecobom and left-join its A/B/E rows to the C rows of the same BOM to form
 * before/after pairs. The collect methods merge each joined row with its head fields and sort
 * keys, and every collected row is held in memory, sorted and only then cut into the requested
 * page.
 */
package kd.mmc.pdm.webapi.eco;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工程变更单组件查询接口。
 *
 * <p>头数据取自工程变更单（pdm_bom_eco）的 pentry 分录，按 ecobomid 关联工程变更BOM（pdm_ecobom）的
 * 组件(entry)与联副产品(copentry)明细：
 * <ul>
 *   <li>组件(entry)：productType 取常量“组件”。</li>
 *   <li>联副产品(copentry)：productType 取其 copentrytype；仅在未按特征类过滤时查询。</li>
 * </ul>
 * 变更前/变更后拼接：A/B/E 行通过 entrybomentryid / oldcopentryid 左连同一 BOM 下的 C 行：
 * <ul>
 *   <li>A 新增：变更前字段为空，变更后字段取本行。</li>
 *   <li>B 变更前：变更前字段取本行，变更后字段取关联的 C 行（无关联则为空）。</li>
 *   <li>E 失效：变更前字段取本行，变更后字段为空。</li>
 * </ul>
 * 排序：创建时间倒序、单据ID倒序，再按 pentry seq、entry seq 升序。
 */
@ApiController(value = "pdm", desc = "工程变更单组件查询接口")
@ApiMapping("/ecobillquery")
public class EcoBillQueryApiService implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Used for the catch-all failure in the endpoint and for date parameters that cannot be
     * parsed.
     */
    private static final Log log = LogFactory.getLog(EcoBillQueryApiService.class);

    /** 公共常量 */
    private static final String AFTER = "aft_";
    /**
     * Product type code given to every entry row; productTypeName turns it back into the component
     * label, while copentry rows carry their own copentrytype value instead.
     */
    private static final String PRODUCTTYPE_COMPONENT = "10000"; // 组件
    /**
     * Used when pageSize is blank or not a number; parseInt still clamps it to the range 1 to
     * MAX_PAGE_SIZE.
     */
    private static final int DEFAULT_PAGE_SIZE = 100;
    private static final int MAX_PAGE_SIZE = 2000;
    /**
     * buildHeadMap stops collecting at this many distinct ecobomids and the endpoint then rejects
     * the request, so reaching the limit is reported as an error rather than silently truncated;
     * it also bounds the id in-filter sent by both detail queries.
     */
    private static final int MAX_ECOBOM_IDS = 20000;
    /**
     * Cap on detail rows collected across both entry collections; once it is reached, collection
     * stops, the result carries totalCountCapped, and totalCount is only the capped count.
     */
    private static final int MAX_SCAN = 50000;
    /**
     * Pattern for every date written to the output, both head createtime and entry acttime and
     * validDate.
     */
    private static final String DATE_FMT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Resource bundle name passed to ResManager for every localised error message.
     */
    private static final String BUNDLE = "mmc-pdm-webapi";

    /** 字段名称 */
    private static final String AL_ENTRYMATERIALNUMBER = "entrymaterialnumber";
    private static final String AL_ENTRYMATERIALNAME = "entrymaterialname";
    private static final String AL_FEATURETYPENUMBER = "featuretypenumber";
    private static final String AL_FEATURETYPENAME = "featuretypename";
    private static final String AL_ENTRYSEQ = "entryseq";
    private static final String AL_PRODUCTTYPE = "producttype";
    private static final String AL_ENTRYID = "entryid";
    private static final String SRC_USEDQTY = "usedqty";

    /** 组件明细原始字段（join 前） */
    private static final String[] COMP_RAW_FIELDS = { "ecobom", "entrymode", "entrytype", "entrymaterialnumber",
            "entrymaterialname", "featuretypenumber", "featuretypename", "tranqty", "acttime", "entryvaliddate",
            "entrybomentryid", "entryqtynumerator", "entryqtydenominator", "entrygroupno", "entryrefno", "refkey",
            "estimatestatus", "useqty", "entryseq", "entryid" };
    /** 联副产品明细原始字段（join 前） */
    private static final String[] COP_RAW_FIELDS = { "ecobom", "entrymode", "entrymaterialnumber", "entrymaterialname",
            "producttype", "acttime", "entryvaliddate", "entrybomentryid", "entryqtynumerator", "entryqtydenominator",
            "estimatestatus", "entryseq", "entryid" };
    /** 组件明细最终输出字段；B 行数量取变更后行 */
    private static final String[] COMP_FINAL_FIELDS = { "ecobom", "entrymode", "beforematerialnumber",
            "beforematerialname", "aftermaterialnumber", "aftermaterialname", "featuretypenumber", "featuretypename",
            "entryrefno", "refkey", "acttime", "entryvaliddate",
            "(case when entrymode ='B' then aft_entryqtynumerator else entryqtynumerator end) as entryqtynumerator",
            "(case when entrymode ='B' then aft_entryqtydenominator else entryqtydenominator end) as entryqtydenominator",
            "tranqty", "useqty", "entrygroupno", "estimatestatus", "entryseq", "entryid", "aft_entryid" };
    /** 联副产品明细最终输出字段；B 行数量取变更后行 */
    private static final String[] COP_FINAL_FIELDS = { "ecobom", "entrymode", "producttype", "beforematerialnumber",
            "beforematerialname", "aftermaterialnumber", "aftermaterialname", "acttime", "entryvaliddate",
            "(case when entrymode ='B' then aft_entryqtynumerator else entryqtynumerator end) as entryqtynumerator",
            "(case when entrymode ='B' then aft_entryqtydenominator else entryqtydenominator end) as entryqtydenominator",
            "estimatestatus", "entryseq", "entryid", "aft_entryid" };

    /** 结果行：排序键 + 输出数据 */
    private static final class ResultRow {
        /**
         * Epoch milliseconds of the order creation time, or 0 when it is null, so undated orders
         * sort after all dated ones under the descending order.
         */
        final long createtime;
        /**
         * Order id, the second descending key, which orders rows of orders that share a creation
         * time.
         */
        final long billId;
        /**
         * Sequence of the pentry row that supplied this BOM's head; an ascending tie-breaker
         * within one order.
         */
        final long pentrySeq;
        final long entrySeq;
        /**
         * Output map placed into the page list as it is; the sort keys above are never copied into
         * it.
         */
        final Map<String, Object> data;

        ResultRow(long createtime, long billId, long pentrySeq, long entrySeq, Map<String, Object> data) {
            this.createtime = createtime;
            this.billId = billId;
            this.pentrySeq = pentrySeq;
            this.entrySeq = entrySeq;
            this.data = data;
        }
    }

    /**
     * Builds the result in four stages: validate input, collect the head map, collect detail rows
     * from component and co/by-product entries, then sort all rows and slice out one page.
     * Validation problems return code 400, and any exception returns code 500.
     */
    @ApiPostMapping(value = "queryEcoComponent", desc = "工程变更单组件行查询", methodParamNames = {
            "org", "changeObject", "ecoType", "billNo", "productNumber", "bomNumber",
            "componentNumber", "featureType", "lineFlag", "billStatus", "estimateStatus",
            "acttimeStart", "acttimeEnd", "createtimeStart", "createtimeEnd", "pageSize", "pageNo" })
    public CustomApiResult<@ApiResponseBody("组件行查询结果，含分页信息与明细列表 list") Map<String, Object>> queryEcoComponent(
            // ===================== 过滤条件 =====================
            @ApiParam(value = "组织编码，多个逗号分隔", required = true, example = "\"00\"") String org,
            @ApiParam(value = "变更对象枚举值，当前仅支持A(BOM)。默认A", example = "\"A\"") String changeObject,
            @ApiParam(value = "变更类型编码(pdm_ecotype)", example = "\"BGLX01\"") String ecoType,
            @ApiParam(value = "工程变更单号，多个逗号分隔", example = "\"ECO001,ECO002\"") String billNo,
            @ApiParam(value = "产品物料编码，多个逗号分隔", example = "\"10.01.001\"") String productNumber,
            @ApiParam(value = "BOM编码，多个逗号分隔（仅变更对象为BOM时有效）", example = "\"BOM001,BOM002\"") String bomNumber,
            @ApiParam(value = "组件物料编码，多个逗号分隔", example = "\"20.02.002\"") String componentNumber,
            @ApiParam(value = "特征类编码，多个逗号分隔", example = "\"FEATURE01\"") String featureType,
            @ApiParam(value = "行标识枚举值：A新增/B变更前/C变更后/E失效，多个逗号分隔", example = "\"B\"") String lineFlag,
            @ApiParam(value = "单据状态枚举值：A暂存/B已提交/C已审核，多个逗号分隔", example = "\"C\"") String billStatus,
            @ApiParam(value = "评估状态枚举值：A未评估/B评估中/C评估完成，多个逗号分隔", example = "\"C\"") String estimateStatus,
            @ApiParam(value = "实施时间-起(yyyy-MM-dd)", example = "\"2026-01-01\"") String acttimeStart,
            @ApiParam(value = "实施时间-止(yyyy-MM-dd)", example = "\"2026-12-31\"") String acttimeEnd,
            @ApiParam(value = "创建时间-起(yyyy-MM-dd)", example = "\"2026-01-01\"") String createtimeStart,
            @ApiParam(value = "创建时间-止(yyyy-MM-dd)", example = "\"2026-12-31\"") String createtimeEnd,
            // ===================== 分页参数 =====================
            @ApiParam(value = "每页条数，默认100，最大2000", example = "\"100\"") String pageSize,
            @ApiParam(value = "页码，1起始，默认1", example = "\"1\"") String pageNo) {

        // Any exception from the queries or the row mapping lands in the catch below and becomes a
        // 500 result carrying the exception message.
        try {
            if (StringUtils.isBlank(org)) {
                return CustomApiResult.fail("400", ResManager.loadKDString(
                        "组织(org)不能为空", "EcoBillQueryApiService_0", BUNDLE));
            }
            // Blank, non-numeric or non-positive values all yield page 1; for example "0" becomes
            // 1 and "x" falls back to the default 1.
            int pageNum = parseInt(pageNo, 1, Integer.MAX_VALUE);
            // For example "5000" is clamped to 2000, "-3" becomes 1, and a blank value gives 100.
            int size = parseInt(pageSize, DEFAULT_PAGE_SIZE, MAX_PAGE_SIZE);

            // Codes are looked up in bos_org, and unmatched numeric values are taken as ids, so a
            // result that is not empty does not prove every code matched.
            List<Long> orgIds = resolveOrgIds(splitMulti(org));
            // Empty only when no code matched and no value parsed as a number; the message echoes
            // the raw org parameter.
            if (orgIds.isEmpty()) {
                return CustomApiResult.fail("400", String.format(ResManager.loadKDString(
                        "组织参数无效，未找到对应组织：%1$s", "EcoBillQueryApiService_1", BUNDLE), org));
            }

            // 变更对象仅支持 A(BOM)
            List<String> changeObjects = splitMulti(changeObject);
            // A blank changeObject gives an empty list and passes, which acts as the default A;
            // any other value, even inside a mixed list such as "A,B", rejects the whole request.
            for (String ct : changeObjects) {
                if (!"A".equals(ct)) {
                    return CustomApiResult.fail("400", ResManager.loadKDString(
                            "当前仅支持变更对象为BOM(A)的组件查询，工艺路线变更暂未支持。",
                            "EcoBillQueryApiService_5", BUNDLE));
                }
            }

            Algo.create(this.getClass().getName());

            // ===== ① BOM 头集合 =====
            // 按单据ID顺序插入，ecobomid 去重；达到 MAX_ECOBOM_IDS 时返回错误提示
            Map<Long, Map<String, Object>> headMap = new LinkedHashMap<>(256);
            // Mirrors the keys of headMap and is what the detail queries filter on; both
            // collections are filled only by buildHeadMap.
            Set<Long> ecoBomIdSet = new HashSet<>(256);
            buildHeadMap(orgIds, ecoType, billNo, productNumber, bomNumber,
                    createtimeStart, createtimeEnd, billStatus, headMap, ecoBomIdSet);
            // No head matched the filters, so a success with an empty page is returned instead of
            // an error.
            if (ecoBomIdSet.isEmpty()) {
                return CustomApiResult.success(emptyResult(pageNum, size));
            }
            // buildHeadMap stops at exactly MAX_ECOBOM_IDS, so reaching that size means heads were
            // left out and a partial answer would be misleading.
            if (ecoBomIdSet.size() >= MAX_ECOBOM_IDS) {
                return CustomApiResult.fail("400", ResManager.loadKDString(
                        "满足头条件的工程变更BOM数量过多，请补充更多过滤条件后重试。",
                        "EcoBillQueryApiService_4", BUNDLE));
            }

            // ===== ② 明细查询（DataSet 内部 join 两两取值） =====
            List<ResultRow> rows = new ArrayList<>(512);
            // Becomes true once either collect method stops at MAX_SCAN; it then also skips the
            // co/by-product query.
            boolean capped = false;

            // Feature-type and entry filters are pushed into this query, while the head filters
            // arrive only through the ecobomid set.
            DataSet compDs = buildComponentDataSet(ecoBomIdSet, componentNumber, featureType,
                    lineFlag, estimateStatus, acttimeStart, acttimeEnd);
            // Rows whose ecobom has no head entry are skipped inside, so the head map also acts as
            // a second filter.
            capped = collectComponentRows(compDs, headMap, rows);

            // Copentry has no feature type column, so any featureType filter excludes
            // co/by-products entirely instead of being ignored for them.
            if (!capped && StringUtils.isBlank(featureType)) {
                DataSet copDs = buildCopDataSet(ecoBomIdSet, componentNumber, lineFlag,
                        estimateStatus, acttimeStart, acttimeEnd);
                capped = collectCopRows(copDs, headMap, rows);
            }

            // ===== ③ 排序：创建时间倒序 > 单据ID 倒序 > 单据分录号 > 分录号 =====
            rows.sort(Comparator.comparingLong((ResultRow r) -> r.createtime).reversed()
                    .thenComparing(Comparator.comparingLong((ResultRow r) -> r.billId).reversed())
                    .thenComparingLong(r -> r.pentrySeq)
                    .thenComparingLong(r -> r.entrySeq));

            // ===== ④ 分页 =====
            int total = rows.size();
            // Rows are already sorted by creation time and order id descending, then pentry and
            // entry seq ascending. Example: page 3 with size 100 gives start 200; with 250 rows
            // end is 250, so rows 200 to 249 are returned and hasMore is false. A start at or
            // beyond total leaves end no larger than start, so the page is empty.
            int start = (pageNum - 1) * size;
            int end = Math.min(start + size, total);
            // Sized for a full page; a last or out-of-range page simply uses less of it.
            List<Map<String, Object>> dataList = new ArrayList<>(size);
            for (int i = start; i < end; i++) {
                dataList.add(rows.get(i).data);
            }

            // Insertion order fixes the key order of the response; emptyResult writes the same
            // keys except totalCountCapped.
            Map<String, Object> result = new LinkedHashMap<>(10);
            // Counts all matched rows before slicing, so it equals MAX_SCAN whenever capped is
            // set.
            result.put("totalCount", total);
            result.put("count", dataList.size());
            result.put("entityNumber", "pdm_bom_eco");
            result.put("page", pageNum);
            result.put("pageSize", size);
            // True only when rows remain after this page's end.
            result.put("hasMore", end < total);
            // The key is added only when the scan stopped early, so callers should treat its
            // absence as false.
            if (capped) {
                result.put("totalCountCapped", true);
            }
            result.put("list", dataList);
            return CustomApiResult.success(result);
        } catch (Exception e) {
            // The full stack trace goes to the log, while the caller only receives the message
            // text.
            log.error("queryEcoComponent error", e);
            return CustomApiResult.fail("500", String.format(
                    ResManager.loadKDString("查询失败：%1$s", "EcoBillQueryApiService_3", BUNDLE),
                    e.getMessage()));
        }
    }

    /**
     * ① 构建 BOM 头集合：按头/分录条件查询工程变更单，ecobomid 非 0 且去重；
     * 累计 {@code >= MAX_ECOBOM_IDS} 即停。
     */
    private void buildHeadMap(List<Long> orgIds, String ecoType, String billNo, String productNumber,
            String bomNumber, String createtimeStart, String createtimeEnd, String billStatus,
            Map<Long, Map<String, Object>> headMap, Set<Long> ecoBomIdSet) {
        // Local aliases keep the entry path in one place for the filters and the select string
        // below.
        String entry = "pentry";
        String fEcoBomId = "pentry.ecobomid";

        List<QFilter> filters = new ArrayList<>(8);
        // Org ids are resolved before this call and are never empty here.
        filters.add(new QFilter("org.id", "in", orgIds));
        // pentry rows without a linked change BOM are excluded in the query itself; the loop below
        // still guards against null or 0.
        filters.add(new QFilter(fEcoBomId, "!=", 0L));
        // Each addInFilter is skipped for a blank parameter, so an empty parameter means no
        // restriction and never an empty in-list.
        addInFilter(filters, "pentry.ecotype.number", splitMulti(ecoType));
        addInFilter(filters, "billno", splitMulti(billNo));
        addInFilter(filters, "pentry.proentrymaterialid.number", splitMulti(productNumber));
        // BOM编码：分录过滤 pentry.pentrybom.number
        addInFilter(filters, "pentry.pentrybom.number", splitMulti(bomNumber));
        addInFilter(filters, "billstatus", splitMulti(billStatus));
        // An unparsable date yields null, which leaves that bound off rather than failing the
        // request.
        Date cs = parseDayStart(createtimeStart);
        Date ce = parseDayEnd(createtimeEnd);
        if (cs != null) {
            filters.add(new QFilter("createtime", ">=", cs));
        }
        if (ce != null) {
            filters.add(new QFilter("createtime", "<=", ce));
        }

        // Aliases here are the names read from each Row below; pentry.seq is aliased pentry and
        // becomes the sort key _pentryseq.
        String select = "id id," + fEcoBomId + " ecobomid," + entry + ".seq pentry,"
                + "org.number orgnumber,org.name orgname," + "billno billno,billstatus billstatus,"
                + "createtime createtime," + "pentry.pentrybom.number bomnumber,"
                + "pentry.proentrymaterialid.number productnumber,pentry.proentrymaterialid.name productname,"
                + "pentry.ecotype.number ecotypenumber,pentry.ecotype.name ecotypename";
        // Ordered by order id ascending, so when several pentry rows point at the same ecobomid,
        // the one from the lowest order id is kept.
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + "_head", "pdm_bom_eco",
                select, filters.toArray(new QFilter[0]), "id");
        // The DataSet is closed in finally, including when the size limit breaks the loop early.
        try {
            for (Row row : ds) {
                Long ecobomid = row.getLong("ecobomid");
                // A repeated ecobomid is skipped before the size check, so duplicates never count
                // toward the limit and the first head kept is never overwritten.
                if (ecobomid == null || ecobomid == 0L || headMap.containsKey(ecobomid)) {
                    continue;
                }
                // Checked only for a new id, so the set stops at exactly MAX_ECOBOM_IDS, which the
                // endpoint reads as too many.
                if (ecoBomIdSet.size() >= MAX_ECOBOM_IDS) {
                    break;
                }

                // The raw Date is kept for the numeric sort key, while the head map stores only
                // the formatted string.
                Date createDate = row.getDate("createtime");
                // Holds display fields copied into every output row by baseItem, plus
                // underscore-prefixed sort keys read only by newResultRow.
                Map<String, Object> head = new LinkedHashMap<>(16);
                head.put("org", row.getString("orgnumber"));
                head.put("orgName", row.getString("orgname"));
                head.put("billNo", row.getString("billno"));
                head.put("billStatus", row.getString("billstatus"));
                head.put("createtime", fmtDate(createDate));
                head.put("productNumber", row.getString("productnumber"));
                head.put("productName", row.getString("productname"));
                head.put("bomNumber", row.getString("bomnumber"));
                head.put("ecoType", row.getString("ecotypenumber"));
                head.put("ecoTypeName", row.getString("ecotypename"));

                // 排序键（仅用于排序，不输出到明细）
                head.put("_createtime", createDate == null ? 0L : createDate.getTime());
                // Order id used as the second descending sort key.
                head.put("_billid", row.getLong("id"));
                head.put("_pentryseq", toLong(row.getLong("pentry")));

                // Both collections are updated together so that ecoBomIdSet always matches the
                // keys of headMap.
                headMap.put(ecobomid, head);
                ecoBomIdSet.add(ecobomid);
            }
        } finally {
            ds.close();
        }
    }

    /**
     * ② 组件(entry)明细 DataSet：A/B/E 行按 ecobom + entrybomentryid 左连 C 行，finish 物化后
     * 计算变更前/变更后物料（或特征类）字段。
     */
    private DataSet buildComponentDataSet(Set<Long> ecoBomIds, String componentNumber,
            String featureType, String lineFlag, String estimateStatus,
            String acttimeStart, String acttimeEnd) {
        // Local aliases keep entry field paths in one place for the filter and select strings
        // below.
        String entry = "entry";
        String fMat = "entrymaterialid";
        String fFeat = "featuretype";
        String fId = "id";
        String fMode = "entrymode";
        String fStatus = "estimatestatus";
        String fActtime = "acttime";

        List<QFilter> filters = new ArrayList<>(8);
        // Restricts the query to the change BOMs collected as heads, and each returned row is one
        // entry line of those BOMs.
        filters.add(new QFilter(fId, "in", new ArrayList<>(ecoBomIds)));
        // Component, feature type and status filters apply to the entry rows before the self-join,
        // so they constrain the C side as well as the A/B/E side. A line flag filter keeps the C
        // rows, so that a B row still finds its after side.
        addInFilter(filters, entry + "." + fMat + ".number", splitMulti(componentNumber));
        addInFilter(filters, entry + "." + fFeat + ".number", splitMulti(featureType));
        addInFilter(filters, entry + "." + fMode, lineFlagModes(lineFlag));
        addInFilter(filters, entry + "." + fStatus, splitMulti(estimateStatus));
        // Acttime bounds cover whole days: the start is set to midnight and the end to the last
        // millisecond of its day.
        Date as = parseDayStart(acttimeStart);
        Date ae = parseDayEnd(acttimeEnd);
        if (as != null) {
            filters.add(new QFilter(entry + "." + fActtime, ">=", as));
        }
        if (ae != null) {
            filters.add(new QFilter(entry + "." + fActtime, "<=", ae));
        }

        // Aliases match COMP_RAW_FIELDS one to one, including usedqty read as useqty, because the
        // join and select below refer to them by those names.
        String select = fId + " ecobom,"
                + entry + ".entrymode entrymode,"
                + entry + ".entrytype entrytype,"
                + entry + ".entrymaterialid.number entrymaterialnumber,"
                + entry + ".entrymaterialid.name entrymaterialname,"
                + entry + ".featuretype.number featuretypenumber,"
                + entry + ".featuretype.name featuretypename,"
                + entry + ".tranqty tranqty,"
                + entry + ".acttime acttime,"
                + entry + ".entryvaliddate entryvaliddate,"
                + entry + ".entrybomentryid entrybomentryid,"
                + entry + ".entryqtynumerator entryqtynumerator,"
                + entry + ".entryqtydenominator entryqtydenominator,"
                + entry + ".entrygroupno entrygroupno,"
                + entry + ".entryrefno entryrefno,"
                + entry + ".refkey refkey,"
                + entry + ".estimatestatus estimatestatus,"
                + entry + ".usedqty useqty,"
                + entry + ".seq entryseq,"
                + entry + ".id entryid";

        // Ordered by BOM id; the final order is set only by the in-memory sort in the endpoint.
        DataSet raw = QueryServiceHelper.queryDataSet(this.getClass().getName() + "_comp", "pdm_ecobom",
                select, filters.toArray(new QFilter[0]), "id");
        // Only A/B/E rows become result rows, and C rows appear only as the joined after side,
        // never as rows of their own.
        DataSet before = raw.copy().filter("entrymode in ('A','B','E')");
        // Every C field gets the aft_ prefix so the joined row can hold both sides without name
        // clashes.
        DataSet after = raw.filter("entrymode = 'C'").select(renameAfter(COMP_RAW_FIELDS));
        // A left join keeps A and E rows and unmatched B rows with null aft_ fields. A B row pairs
        // with the C row of the same BOM whose entrybomentryid equals its own; if several C rows
        // match, the B row is repeated once per match. finish materialises the joined result
        // before the computed fields are added.
        DataSet ds = before
                .leftJoin(after)
                .on("ecobom", AFTER + "ecobom")
                .on("entrybomentryid", AFTER + "entrybomentryid")
                .select(COMP_RAW_FIELDS, afterNames(COMP_RAW_FIELDS))
                .finish();
        // 变更前 / 变更后字段（按组合）：
        ds = ds.addField(
                "(case when entrytype = 'A' then "
                        + "(case when entrymode ='A' then '' else entrymaterialnumber end) "
                        + "else (case when entrymode ='A' then '' else featuretypenumber end) end)",
                "beforematerialnumber");
        // entrytype A selects material columns and any other type selects feature type columns. A
        // rows get an empty before value, while B and E rows show their own value.
        ds = ds.addField(
                "(case when entrytype = 'A' then "
                        + "(case when entrymode ='A' then '' else entrymaterialname end) "
                        + "else (case when entrymode ='A' then '' else featuretypename end) end)",
                "beforematerialname");
        // A rows use their own value, B rows use the paired C row's value (null when unmatched),
        // and E rows get an empty string; the same entrytype split as above picks material or
        // feature type columns.
        ds = ds.addField(
                "(case when entrytype = 'A' then "
                        + "(case when entrymode ='A' then entrymaterialnumber "
                        + "when entrymode ='B' then aft_entrymaterialnumber else '' end) "
                        + "else (case when entrymode ='A' then featuretypenumber "
                        + "when entrymode ='B' then aft_featuretypenumber else '' end) end)",
                "aftermaterialnumber");
        // Same branching as aftermaterialnumber, taken from the name columns.
        ds = ds.addField(
                "(case when entrytype = 'A' then "
                        + "(case when entrymode ='A' then entrymaterialname "
                        + "when entrymode ='B' then aft_entrymaterialname else '' end) "
                        + "else (case when entrymode ='A' then featuretypename "
                        + "when entrymode ='B' then aft_featuretypename else '' end) end)",
                "aftermaterialname");
        // Projects to the output shape; for B rows the quantity numerator and denominator now come
        // from the paired C row.
        ds = ds.select(COMP_FINAL_FIELDS);
        // 最终字段输出
        return ds;
    }

    /**
     * ② 组件明细取出，拼装后加入结果行列表；累计 {@code >= MAX_SCAN} 返回 true，剩余分录忽略。
     */
    private boolean collectComponentRows(DataSet ds, Map<Long, Map<String, Object>> headMap,
            List<ResultRow> rows) {
        // The DataSet is closed in finally, whether the loop ends, hits the cap or throws.
        try {
            for (Row row : ds) {
                // Checked before adding, so the list never exceeds MAX_SCAN; true is returned only
                // when another row exists beyond the cap, so exactly MAX_SCAN rows with nothing
                // more returns false.
                if (rows.size() >= MAX_SCAN) {
                    return true;
                }
                // Every queried BOM id came from the head map, so a missing head only happens for
                // ids outside it; such rows are skipped.
                Map<String, Object> head = headMap.get(row.getLong("ecobom"));
                if (head == null) {
                    continue;
                }
                BigDecimal tranqty = row.getBigDecimal("tranqty");
                BigDecimal useqty = row.getBigDecimal("useqty");
                Map<String, Object> item = baseItem(head, PRODUCTTYPE_COMPONENT, row.getString("entrymode"));
                item.put("entryId", idToString(row.getLong("entryid")));
                // Null when the left join found no C row, or when the id is 0.
                item.put("afterEntryId", idToString(row.getLong("aft_entryid")));
                item.put("beforeComponentNumber", row.getString("beforematerialnumber"));
                item.put("beforeComponentName", row.getString("beforematerialname"));
                item.put("afterComponentNumber", row.getString("aftermaterialnumber"));
                item.put("afterComponentName", row.getString("aftermaterialname"));
                // Feature type of the A/B/E row itself, not the before/after pair.
                item.put("featureType", row.getString("featuretypenumber"));
                item.put("featureTypeName", row.getString("featuretypename"));
                item.put("refNo", row.getString("entryrefno"));
                item.put("refKey", row.getString("refkey"));
                item.put("acttime", fmtDate(row.getDate("acttime")));
                item.put("validDate", fmtDate(row.getDate("entryvaliddate")));
                item.put("numerator", row.getBigDecimal("entryqtynumerator"));
                item.put("denominator", row.getBigDecimal("entryqtydenominator"));
                item.put("groupNo", row.getString("entrygroupno"));
                item.put("estimateStatus", estimateStatusName(row.getString("estimatestatus")));
                item.put("pendingConsumeQty", tranqty);
                item.put("consumedQty", useqty);
                // Remaining quantity, for example tranqty 10 and useqty 4 give 6; null only when
                // both are null.
                item.put("remainConsumeQty", subtract(tranqty, useqty));
                // For example useqty 4 of tranqty 10 gives 40; a null or zero tranqty gives 0.
                item.put("progress", calcProgress(tranqty, useqty));
                // Head sort keys plus this entry's seq; a null seq sorts as 0.
                rows.add(newResultRow(head, toLong(row.getLong("entryseq")), item));
            }
        } finally {
            ds.close();
        }
        // Reached only when every row was read without exceeding the cap.
        return false;
    }

    /**
     * ③ 联副产品(copentry)明细 DataSet：数量取 copentryqty，分母固定为 1；
     * A/B/E 行按 ecobom + oldcopentryid 左连 C 行，finish 物化后计算变更前/变更后物料字段。
     */
    private DataSet buildCopDataSet(Set<Long> ecoBomIds, String componentNumber, String lineFlag,
            String estimateStatus, String acttimeStart, String acttimeEnd) {
        // Copentry column names differ from entry, so the select below aliases them to the
        // component names and lets the join and addField code mirror the component path.
        String entry = "copentry";
        String fId = "id";
        String fMode = "copentrymode";
        String fCopMat = "copentrymaterialid";
        String fCopType = "copentrytype";
        // The pairing key between A/B/E and C rows; it is aliased entrybomentryid so the shared
        // join keys apply.
        String fCopBomEntryId = "oldcopentryid";
        String fCopStatus = "copestimatestatus";
        String fCopActtime = "copacttime";
        String fCopVdate = "copentryvaliddate";

        List<QFilter> filters = new ArrayList<>(8);
        // Same BOM restriction as the component query, taken from the head ecobomid set.
        filters.add(new QFilter(fId, "in", new ArrayList<>(ecoBomIds)));
        // componentNumber filters the co/by-product material here, so one parameter covers both
        // detail kinds.
        addInFilter(filters, entry + "." + fCopMat + ".number", splitMulti(componentNumber));
        // The copentry mode, status and date columns play the roles of entrymode, estimatestatus
        // and acttime; as for components, a line flag filter keeps the C rows.
        addInFilter(filters, entry + "." + fMode, lineFlagModes(lineFlag));
        addInFilter(filters, entry + "." + fCopStatus, splitMulti(estimateStatus));
        Date as = parseDayStart(acttimeStart);
        Date ae = parseDayEnd(acttimeEnd);
        if (as != null) {
            filters.add(new QFilter(entry + "." + fCopActtime, ">=", as));
        }
        if (ae != null) {
            filters.add(new QFilter(entry + "." + fCopActtime, "<=", ae));
        }

        // Quantity is read from copentryqty, and the literal 1 fills the denominator so both
        // detail kinds expose a numerator and denominator.
        String select = fId + " ecobom,"
                + entry + "." + fMode + " entrymode,"
                + entry + "." + fCopMat + ".number entrymaterialnumber,"
                + entry + "." + fCopMat + ".name entrymaterialname,"
                + entry + "." + fCopType + " producttype,"
                + entry + "." + fCopActtime + " acttime,"
                + entry + "." + fCopVdate + " entryvaliddate,"
                + entry + "." + fCopBomEntryId + " entrybomentryid,"
                + entry + ".copentryqty entryqtynumerator,1 entryqtydenominator,"
                + entry + ".copestimatestatus estimatestatus,"
                + entry + ".seq entryseq,"
                + entry + ".id entryid";

        // Ordered by BOM id; the endpoint's sort sets the final order.
        DataSet raw = QueryServiceHelper.queryDataSet(this.getClass().getName() + "_cop", "pdm_ecobom",
                select, filters.toArray(new QFilter[0]), "id");

        // As for components, C rows serve only as the joined after side.
        DataSet before = raw.copy().filter("entrymode in ('A','B','E')");
        DataSet after = raw.filter("entrymode = 'C'").select(renameAfter(COP_RAW_FIELDS));
        // Matches a C row in the same BOM whose oldcopentryid equals the A/B/E row's; a B row with
        // no match keeps null aft_ fields.
        DataSet ds = before
                .leftJoin(after)
                .on("ecobom", AFTER + "ecobom")
                .on("entrybomentryid", AFTER + "entrybomentryid")
                .select(COP_RAW_FIELDS, afterNames(COP_RAW_FIELDS))
                .finish();
        // No entrytype branching here: co/by-products always show material, with A empty before
        // and E empty after.
        ds = ds.addField("(case when entrymode ='A' then '' else entrymaterialnumber end)",
                "beforematerialnumber");
        ds = ds.addField("(case when entrymode ='A' then '' else entrymaterialname end)",
                "beforematerialname");
        ds = ds.addField("(case when entrymode ='A' then entrymaterialnumber "
                + "when entrymode ='B' then aft_entrymaterialnumber else '' end)", "aftermaterialnumber");
        ds = ds.addField("(case when entrymode ='A' then entrymaterialname "
                + "when entrymode ='B' then aft_entrymaterialname else '' end)", "aftermaterialname");
        // Projects to the output shape; B rows take their quantities from the paired C row.
        ds = ds.select(COP_FINAL_FIELDS);
        // 最终字段输出
        return ds;
    }

    /**
     * ③ 联副产品明细取出：特征类、参照、分组号及消耗数量相关字段记空，其余字段同组件；
     * 累计 {@code >= MAX_SCAN} 返回 true。
     */
    private boolean collectCopRows(DataSet ds, Map<Long, Map<String, Object>> headMap,
            List<ResultRow> rows) {
        // Closed in finally whether the loop ends, stops at the cap or throws.
        try {
            for (Row row : ds) {
                // Shares the rows list with the component pass, so the cap counts both kinds
                // together.
                if (rows.size() >= MAX_SCAN) {
                    return true;
                }
                // Rows without a head in the map are skipped, as in the component pass.
                Map<String, Object> head = headMap.get(row.getLong("ecobom"));
                if (head == null) {
                    continue;
                }
                // The product type comes from copentrytype, not the component constant.
                Map<String, Object> item = baseItem(head, row.getString("producttype"), row.getString("entrymode"));
                item.put("entryId", idToString(row.getLong("entryid")));
                item.put("afterEntryId", idToString(row.getLong("aft_entryid")));
                item.put("beforeComponentNumber", row.getString("beforematerialnumber"));
                item.put("beforeComponentName", row.getString("beforematerialname"));
                item.put("afterComponentNumber", row.getString("aftermaterialnumber"));
                item.put("afterComponentName", row.getString("aftermaterialname"));
                // Copentry has no feature, reference or group columns; nulls are put explicitly so
                // each output row has the same keys in the same order as component rows.
                item.put("featureType", null);
                item.put("featureTypeName", null);
                item.put("refNo", null);
                item.put("refKey", null);
                item.put("acttime", fmtDate(row.getDate("acttime")));
                item.put("validDate", fmtDate(row.getDate("entryvaliddate")));
                item.put("numerator", row.getBigDecimal("entryqtynumerator"));
                item.put("denominator", row.getBigDecimal("entryqtydenominator"));
                item.put("groupNo", null);
                item.put("estimateStatus", estimateStatusName(row.getString("estimatestatus")));
                // Consumption quantities are null rather than zero for co/by-products.
                item.put("pendingConsumeQty", null);
                item.put("consumedQty", null);
                item.put("remainConsumeQty", null);
                item.put("progress", null);
                // Uses the same head sort keys as component rows, so both kinds interleave by
                // order and pentry seq.
                rows.add(newResultRow(head, toLong(row.getLong("entryseq")), item));
            }
        } finally {
            ds.close();
        }
        // Reached only when every co/by-product row was read without exceeding the cap.
        return false;
    }

    /** 公共行骨架（头字段 + productType + lineFlag），调用方再 put 各自分录字段 */
    private Map<String, Object> baseItem(Map<String, Object> head, String productType, String lineFlag) {
        // Head fields come first, so every output row starts with the same ordered keys before the
        // caller adds entry fields.
        Map<String, Object> item = new LinkedHashMap<>(30);
        item.put("org", head.get("org"));
        item.put("orgName", head.get("orgName"));
        item.put("billNo", head.get("billNo"));
        // Only billStatus is converted to a label here; the other head values are copied as
        // stored.
        item.put("billStatus", billStatusName((String) head.get("billStatus")));
        item.put("createtime", head.get("createtime"));
        item.put("productNumber", head.get("productNumber"));
        item.put("productName", head.get("productName"));
        item.put("bomNumber", head.get("bomNumber"));
        item.put("ecoType", head.get("ecoType"));
        item.put("ecoTypeName", head.get("ecoTypeName"));
        // Component rows pass the component constant and co/by-product rows pass their raw
        // copentrytype.
        item.put("productType", productTypeName(productType));
        item.put("lineFlag", lineFlagName(lineFlag));
        return item;
    }

    // ==================== 枚举 → 可读标签 映射（未知取值原样返回） ====================

    /** 单据状态：A暂存/B已提交/C已审核 */
    private String billStatusName(String v) {
        // Null stays null and an unknown code is returned unchanged, so a new status still appears
        // in the output.
        if (v == null) return null;
        switch (v) {
            case "A": return "暂存";
            case "B": return "已提交";
            case "C": return "已审核";
            default: return v;
        }
    }

    /** 行标识：A新增/B变更前/C变更后/E失效 */
    private String lineFlagName(String v) {
        // Only A, B and E reach this method from the detail queries, since C rows are never result
        // rows.
        if (v == null) return null;
        switch (v) {
            case "A": return "新增";
            case "B": return "变更前";
            case "C": return "变更后";
            case "E": return "失效";
            default: return v;
        }
    }

    /** 评估状态：A未评估/B评估中/C评估完成 */
    private String estimateStatusName(String v) {
        // Unknown codes pass through unchanged, as with the other label mappings.
        if (v == null) return null;
        switch (v) {
            case "A": return "未评估";
            case "B": return "评估中";
            case "C": return "评估完成";
            default: return v;
        }
    }

    /** 产品类型：10000组件/10720联产品/10730副产品/10740主产品 */
    private String productTypeName(String v) {
        // Codes outside the four listed are returned as they are.
        if (v == null) return null;
        switch (v) {
            case PRODUCTTYPE_COMPONENT: return "组件";
            case "10720": return "联产品";
            case "10730": return "副产品";
            case "10740": return "主产品";
            default: return v;
        }
    }

    /**
     * 构造结果行：排序键取自 head，分录 seq 由调用方传入。
     */
    private ResultRow newResultRow(Map<String, Object> head, long entrySeq, Map<String, Object> data) {
        // Head maps built by buildHeadMap always hold these keys; the defaults only cover a head
        // without them.
        long createtime = (Long) head.getOrDefault("_createtime", 0L);
        long billId = (Long) head.getOrDefault("_billid", 0L);
        long pentrySeq = (Long) head.getOrDefault("_pentryseq", 0L);
        return new ResultRow(createtime, billId, pentrySeq, entrySeq, data);
    }

    /**
     * Same keys and order as the normal result except totalCountCapped, so callers can parse both
     * the same way.
     */
    private Map<String, Object> emptyResult(int pageNum, int size) {
        Map<String, Object> result = new LinkedHashMap<>(8);
        result.put("totalCount", 0);
        result.put("count", 0);
        result.put("entityNumber", "pdm_bom_eco");
        result.put("page", pageNum);
        result.put("pageSize", size);
        result.put("hasMore", false);
        result.put("list", new ArrayList<>());
        return result;
    }

    /** a - b（均为空记空，单个为空按 0） */
    private BigDecimal subtract(BigDecimal a, BigDecimal b) {
        // For example tranqty 5 with useqty null gives 5; both null gives null rather than 0.
        if (a == null && b == null) {
            return null;
        }
        BigDecimal x = a == null ? BigDecimal.ZERO : a;
        BigDecimal y = b == null ? BigDecimal.ZERO : b;
        return x.subtract(y);
    }

    /** 消耗进度 = useqty / tranqty * 100（tranqty 为空或0记0） */
    private BigDecimal calcProgress(BigDecimal tranqty, BigDecimal useqty) {
        // Avoids dividing by zero; a missing or zero pending quantity reads as zero progress.
        if (tranqty == null || tranqty.signum() == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal used = useqty == null ? BigDecimal.ZERO : useqty;
        // Division keeps 10 significant digits, then the scale is fixed at 10; for example useqty
        // 1 and tranqty 3 give 33.33333333 and then 33.3333333300.
        return used.multiply(new BigDecimal("100")).divide(tranqty, new MathContext(10))
                .setScale(10, RoundingMode.HALF_UP);
    }

    // ==================================== 内部工具区 ====================================

    /** 给一批字段增加 {@link #AFTER} 别名（供 leftJoin .on 对照） */
    private String[] renameAfter(String[] fields) {
        // For example "ecobom" becomes "ecobom as aft_ecobom", producing the C-side columns the
        // join keys and addField expressions refer to.
        String[] arr = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            arr[i] = fields[i] + " as " + AFTER + fields[i];
        }
        return arr;
    }

    /** 与 {@link #renameAfter(String[])} 对应的 select 后字段名（即 {@link #AFTER} + 原名） */
    private String[] afterNames(String[] fields) {
        // For example "ecobom" becomes "aft_ecobom", the names the join select reads from the
        // right side.
        String[] arr = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            arr[i] = AFTER + fields[i];
        }
        return arr;
    }

    /**
     * Null becomes 0, so missing seq values sort first in ascending order.
     */
    private long toLong(Long v) {
        return v == null ? 0L : v.longValue();
    }

    /** 明细行ID输出：null/0 → null，有值 → 字符串（保 long 精度） */
    private String idToString(Long v) {
        // Zero counts as absent too, so an unmatched join side and an empty id both give null.
        return (v == null || v == 0L) ? null : String.valueOf(v);
    }

    /** 拆多值：逗号分隔，trim 后非空 */
    private List<String> splitMulti(String param) {
        // For example " A, ,B," gives [A, B]; a blank input gives an empty list, which callers
        // treat as no filter.
        List<String> list = new ArrayList<>();
        if (StringUtils.isBlank(param)) {
            return list;
        }
        for (String s : param.split(",")) {
            String t = s.trim();
            if (!t.isEmpty()) {
                list.add(t);
            }
        }
        return list;
    }

    /** 行标识过滤值：有值时追加 C，使 B 行自连接时仍能找到变更后行 */
    private List<String> lineFlagModes(String lineFlag) {
        List<String> modes = splitMulti(lineFlag);
        if (!modes.isEmpty()) {
            modes.add("C");
        }
        return modes;
    }

    /** 仅当集合非空追加 in 过滤 */
    private void addInFilter(List<QFilter> filters, String field, List<String> values) {
        // An empty list adds no filter at all, rather than an in-filter that could match nothing.
        if (values == null || values.isEmpty()) {
            return;
        }
        // Values are passed as a String array; the org and BOM id filters elsewhere pass their own
        // lists.
        filters.add(new QFilter(field, "in", values.toArray(new String[0])));
    }

    /** 组织编码 → org id（单次批量查；未匹配编码且为数字的参数按 ID 处理） */
    private List<Long> resolveOrgIds(List<String> orgParams) {
        // Every code is looked up in one bos_org query, then parameters that matched no code are
        // tried as numeric ids.
        List<Long> ids = new ArrayList<>(orgParams.size());
        if (orgParams.isEmpty()) {
            return ids;
        }
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id,number", new QFilter[] {
                new QFilter("number", "in", orgParams.toArray(new String[0])) });
        Set<String> matched = new HashSet<>(orgParams.size());
        // Guards against a null array, which would otherwise make the loop throw.
        if (orgs != null) {
            for (DynamicObject o : orgs) {
                ids.add(o.getLong("id"));
                matched.add(o.getString("number"));
            }
        }
        // A parameter matching a code is never also read as an id. An unmatched numeric parameter
        // is added as an id, and an unmatched text parameter is dropped.
        for (String p : orgParams) {
            if (!matched.contains(p)) {
                try {
                    ids.add(Long.parseLong(p));
                } catch (NumberFormatException ignore) {
                }
            }
        }
        return ids;
    }

    /**
     * Uses the JVM default time zone, so the bound is local midnight of the given day.
     */
    private Date parseDayStart(String day) {
        Date d = parseDay(day);
        if (d == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Covers the whole day up to the last millisecond, so a "<=" filter includes records created
     * late on that day.
     */
    private Date parseDayEnd(String day) {
        Date d = parseDay(day);
        if (d == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTime();
    }

    /**
     * Blank input and parse failures both return null, which callers read as no bound.
     */
    private Date parseDay(String day) {
        if (StringUtils.isBlank(day)) {
            return null;
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Strict parsing rejects values such as month 13 instead of rolling them over, and a
            // rejected value is logged and ignored.
            sdf.setLenient(false);
            return sdf.parse(day.trim());
        } catch (Exception e) {
            log.warn("parseDay failed for [{}]: {}", day, e.getMessage());
            return null;
        }
    }

    private String fmtDate(Date d) {
        // A new formatter is made on each call because SimpleDateFormat keeps mutable state and is
        // not safe to share across threads.
        return d == null ? null : new SimpleDateFormat(DATE_FMT).format(d);
    }

    /**
     * For example ("abc", 100, 2000) gives 100, ("0", 1, max) gives 1, and ("9999", 100, 2000)
     * gives 2000; the result is always between 1 and max.
     */
    private int parseInt(String s, int def, int max) {
        int v = def;
        if (StringUtils.isNotBlank(s)) {
            try {
                v = Integer.parseInt(s.trim());
            } catch (NumberFormatException ignore) {
            }
        }
        if (v < 1) {
            v = 1;
        }
        if (v > max) {
            v = max;
        }
        return v;
    }
}
