/*
 * Tests the component modify endpoint end to end on fresh sample data. Each test sends a JSON
 * array of items for bill ECO202601001 and then reads the rows back through the component query
 * endpoint, so the checks see the stored values as the query presents them. The tests cover
 * partial success, items that fail as a whole, fields left out and refused input.
 */
package kd.mmc.pdm.webapi.eco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.mmc.pdm.SampleData;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EcoBillModifyApiServiceTest {

    private final EcoBillModifyApiService service = new EcoBillModifyApiService();

    @BeforeEach
    void load() throws Exception {
        SampleData.load();
    }

    /**
     * Returns the data part of the endpoint's result, which the tests cast to a JSON object
     * holding status, message and a nested data object with the counts.
     */
    private Map<String, Object> modify(String billNo, String entries) {
        return service.modifyComponent(billNo, entries).getData();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> queryRow(String entryId) {
        Map<String, Object> page = new EcoBillQueryApiService().queryEcoComponent("00", null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, null, null).getData();
        for (Map<String, Object> row : (List<Map<String, Object>>) page.get("list")) {
            if (entryId.equals(row.get("entryId"))) {
                return row;
            }
        }
        return null;
    }

    @Test
    void modifiesTheGivenComponentRowsAndReportsTheFailedOnes() {
        // The second item passes its entryId as a JSON number, and the third names a row that does
        // not exist.
        JSONObject result = (JSONObject) modify("ECO202601001", "[{\"entryId\":\"410001\","
                + "\"acttime\":\"2026-08-01 00:00:00\",\"estimateStatus\":\"C\"},"
                + "{\"entryId\":410002,\"tranqty\":7},{\"entryId\":\"999\"}]");

        JSONObject data = result.getJSONObject("data");
        // One failure makes status false even though two rows were changed.
        assertFalse(result.getBooleanValue("status"));
        assertEquals(2, data.getIntValue("successCount"));
        assertEquals(1, data.getIntValue("failCount"));
        assertEquals("999", data.getJSONArray("failList").getJSONObject(0).getString("entryId"));
        Map<String, Object> a = queryRow("410001");
        assertEquals("2026-08-01 00:00:00", a.get("acttime"));
        // Status C is read back as its display text, and tranqty is read back as
        // pendingConsumeQty.
        assertEquals("评估完成", a.get("estimateStatus"));
        assertEquals(0, new BigDecimal("7").compareTo((BigDecimal) queryRow("410002").get("pendingConsumeQty")));
    }

    @Test
    void anItemThatCannotBeAppliedFailsWholeAndChangesNothing() {
        // Six items, each failing for its own reason: a row of another bill, month 13, status D, a
        // non-numeric quantity, a non-numeric id and a bare number.
        JSONObject data = ((JSONObject) modify("ECO202601001", "[{\"entryId\":\"410101\",\"tranqty\":1},"
                + "{\"entryId\":\"410001\",\"acttime\":\"2026-13-01 00:00:00\",\"tranqty\":1},"
                + "{\"entryId\":\"410001\",\"estimateStatus\":\"D\",\"tranqty\":1},"
                + "{\"entryId\":\"410001\",\"tranqty\":\"x\",\"estimateStatus\":\"C\"},"
                + "{\"entryId\":\"abc\"}, 5]")).getJSONObject("data");

        assertEquals(0, data.getIntValue("successCount"));
        JSONArray fails = data.getJSONArray("failList");
        assertEquals(6, fails.size());
        assertTrue(fails.getJSONObject(1).getString("reason").contains("acttime"));
        // Item 2 fails on its status before its quantity is read, while item 3 has a valid status
        // and fails on its quantity.
        assertTrue(fails.getJSONObject(2).getString("reason").contains("estimateStatus"));
        assertTrue(fails.getJSONObject(3).getString("reason").contains("tranqty"));
        Map<String, Object> a = queryRow("410001");
        // The valid fields in the failed items, such as tranqty 1, were not written, so the rows
        // keep 10, the not-estimated status and 8.
        assertEquals(0, BigDecimal.TEN.compareTo((BigDecimal) a.get("pendingConsumeQty")));
        assertEquals("未评估", a.get("estimateStatus"));
        assertEquals(0, new BigDecimal("8").compareTo((BigDecimal) queryRow("410101").get("pendingConsumeQty")));
    }

    @Test
    void aFieldLeftOutKeepsItsValue() {
        // Sends only a status, so acttime and the quantity must keep their stored values.
        modify("ECO202601001", "[{\"entryId\":\"410002\",\"estimateStatus\":\"A\"}]");

        Map<String, Object> b = queryRow("410002");
        assertEquals("未评估", b.get("estimateStatus"));
        assertEquals("2026-03-15 08:00:00", b.get("acttime"));
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) b.get("pendingConsumeQty")));
    }

    @Test
    void refusesAnUnknownBillAndBadInput() {
        // An unknown bill does not give a 400; the result carries status false and names the bill.
        JSONObject unknown = (JSONObject) modify("NOPE", "[{\"entryId\":\"410001\",\"tranqty\":1}]");
        assertFalse(unknown.getBooleanValue("status"));
        assertTrue(unknown.getString("message").contains("NOPE"));

        // A blank bill number, an empty entries text and a JSON object in place of an array are
        // each refused with 400.
        assertEquals("400", service.modifyComponent(" ", "[]").getErrorCode());
        assertEquals("400", service.modifyComponent("ECO202601001", "").getErrorCode());
        assertEquals("400", service.modifyComponent("ECO202601001", "{\"entryId\":1}").getErrorCode());
    }
}
