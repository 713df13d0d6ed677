/*
 * Tests the component query endpoint over the sample bills. They cover row order, the pairing of
 * before and after sides, how entry type and line flag fill the before and after columns, each
 * filter, paging, and the refusal of bad org or change object values. A small helper turns
 * name-value pairs into the endpoint's seventeen positional arguments, and a few readers pull the
 * row list and the entry ids out of a result.
 */
package kd.mmc.pdm.webapi.eco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.mmc.pdm.SampleData;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EcoBillQueryApiServiceTest {

    private final EcoBillQueryApiService service = new EcoBillQueryApiService();

    @BeforeEach
    void load() throws Exception {
        SampleData.load();
    }

    /** org 00 with the given filters by name, e.g. "lineFlag", "B". */
    private CustomApiResult<Map<String, Object>> query(String... filters) {
        // The names follow the endpoint's parameter order, so a name's index is the argument slot
        // it fills.
        List<String> names = Arrays.asList("org", "changeObject", "ecoType", "billNo", "productNumber",
                "bomNumber", "componentNumber", "featureType", "lineFlag", "billStatus", "estimateStatus",
                "acttimeStart", "acttimeEnd", "createtimeStart", "createtimeEnd", "pageSize", "pageNo");
        // Slots that are not named stay null; slot 0 defaults to org 00 unless an org pair
        // overrides it.
        String[] p = new String[names.size()];
        p[0] = "00";
        for (int i = 0; i < filters.length; i += 2) {
            // Pairs are a name followed by its value, so query("lineFlag", "B") sets slot 8 to
            // "B". A misspelled name gives index -1 and throws ArrayIndexOutOfBoundsException.
            p[names.indexOf(filters[i])] = filters[i + 1];
        }
        return service.queryEcoComponent(p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8], p[9], p[10],
                p[11], p[12], p[13], p[14], p[15], p[16]);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(CustomApiResult<Map<String, Object>> result) {
        return (List<Map<String, Object>>) result.getData().get("list");
    }

    private static List<String> entryIds(CustomApiResult<Map<String, Object>> result) {
        List<String> ids = new ArrayList<>();
        list(result).forEach(row -> ids.add((String) row.get("entryId")));
        return ids;
    }

    private static void assertDecimal(String expected, Object actual) {
        // Compares with compareTo so that scale does not matter, and "3" equals 3.00.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " vs " + actual);
    }

    @Test
    void listsTheChangeLinesSortedAndPaired() {
        CustomApiResult<Map<String, Object>> result = query();

        // newest bill first, then pentry seq and entry seq; the C row appears only as B's after side
        assertEquals(Arrays.asList("410101", "410001", "420001", "410002", "410004"), entryIds(result));
        // Row 3 (410002) is the before side of a B/C pair; its after columns come from 410003,
        // which has no row of its own.
        Map<String, Object> b = list(result).get(3);
        assertEquals("变更前", b.get("lineFlag"));
        assertEquals("组件", b.get("productType"));
        assertEquals("20.02.002", b.get("beforeComponentNumber"));
        assertEquals("20.02.003", b.get("afterComponentNumber"));
        assertEquals("新垫片", b.get("afterComponentName"));
        assertEquals("410003", b.get("afterEntryId"));
        assertDecimal("3", b.get("numerator"));
        assertDecimal("2", b.get("denominator"));
        // Row 1 is 410001, on the audited bill.
        Map<String, Object> a = list(result).get(1);
        assertEquals("已审核", a.get("billStatus"));
        assertDecimal("6", a.get("remainConsumeQty"));
        assertDecimal("40", a.get("progress"));
    }

    @Test
    void beforeAndAfterFollowEntryTypeAndLineFlag() {
        // Rows of this bill in order: 410001, 420001, 410002, 410004.
        List<Map<String, Object>> rows = list(query("billNo", "ECO202601001"));
        // A row, material: before empty, after its own material
        assertEquals("", rows.get(0).get("beforeComponentNumber"));
        assertEquals("20.02.001", rows.get(0).get("afterComponentNumber"));
        // co-product: its own product type, no consumption
        assertEquals("副产品", rows.get(1).get("productType"));
        assertDecimal("0.5", rows.get(1).get("numerator"));
        assertNull(rows.get(1).get("progress"));
        // E row of entry type B: feature type before, nothing after
        assertEquals("失效", rows.get(3).get("lineFlag"));
        assertEquals("FEATURE01", rows.get(3).get("beforeComponentNumber"));
        assertEquals("颜色特征", rows.get(3).get("beforeComponentName"));
        assertEquals("", rows.get(3).get("afterComponentNumber"));
        // Unlike the co-product, the E row reports a progress of 0 rather than null.
        assertDecimal("0", rows.get(3).get("progress"));
    }

    @Test
    void filtersNarrowTheLines() {
        // Each filter, alone or combined with billNo, narrows the five unfiltered rows.
        assertEquals(Arrays.asList("410004"), entryIds(query("featureType", "FEATURE01")));
        assertEquals(Arrays.asList("410001", "420001"), entryIds(query("lineFlag", "A", "billNo", "ECO202601001")));
        assertEquals(Arrays.asList("420001"), entryIds(query("componentNumber", "30.01.001")));
        assertEquals(Arrays.asList("410101"), entryIds(query("billStatus", "A")));
        assertEquals(Arrays.asList("410101", "410002"), entryIds(query("acttimeStart", "2026-03-15",
                "acttimeEnd", "2026-04-05")));
        // A start and end on the same day still match a bill created during that day, so the end
        // bound covers the whole day.
        assertEquals(Arrays.asList("410101"), entryIds(query("createtimeStart", "2026-04-01",
                "createtimeEnd", "2026-04-01")));
        // No match gives totalCount 0 rather than an error.
        assertEquals(0, query("ecoType", "NONE").getData().get("totalCount"));
    }

    @Test
    void aLineFlagFilterKeepsTheAfterSideOfBRows() {
        // Filtering on B still fills the after columns from the paired C row, as in the unfiltered
        // list.
        Map<String, Object> component = list(query("lineFlag", "B")).get(0);
        assertEquals("20.02.003", component.get("afterComponentNumber"));
        assertDecimal("2", component.get("denominator"));
        // Org 01 has a single B row, a joint product that pairs 30.01.002 with 30.01.003.
        List<Map<String, Object>> coProducts = list(query("org", "01", "lineFlag", "B"));
        assertEquals(1, coProducts.size());
        assertEquals("联产品", coProducts.get(0).get("productType"));
        assertEquals("30.01.002", coProducts.get(0).get("beforeComponentNumber"));
        assertEquals("30.01.003", coProducts.get(0).get("afterComponentNumber"));
        assertDecimal("2", coProducts.get(0).get("numerator"));
    }

    @Test
    void pagesCutTheSortedLines() {
        // Page 2 with a page size of 2 holds sorted rows 3 and 4 of 5.
        CustomApiResult<Map<String, Object>> second = query("pageSize", "2", "pageNo", "2");
        Map<String, Object> page = second.getData();
        assertEquals(Arrays.asList("420001", "410002"), entryIds(second));
        assertEquals(5, page.get("totalCount"));
        // After page 2, 4 of the 5 rows have been shown, so hasMore is true; page 3 ends at row 5
        // and gives false.
        assertEquals(true, page.get("hasMore"));
        assertFalse((Boolean) query("pageSize", "2", "pageNo", "3").getData().get("hasMore"));
    }

    @Test
    void refusesAMissingOrUnknownOrgAndOtherChangeObjects() {
        assertEquals("400", query("org", " ").getErrorCode());
        // An org that resolves to nothing gives a 400 here, not a 404.
        assertEquals("400", query("org", "zz").getErrorCode());
        // Only a single change object is accepted, and the org may also be given as its id 100001.
        assertEquals("400", query("changeObject", "A,B").getErrorCode());
        assertTrue(query("org", "100001", "changeObject", "A").isStatus());
    }
}
