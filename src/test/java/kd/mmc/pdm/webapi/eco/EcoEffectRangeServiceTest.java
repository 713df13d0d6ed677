/*
 * The endpoint checks cover input errors, an unknown org and the licence refusal text. start is
 * then called directly to check the log it writes and when it returns 0, on fresh sample data each
 * time.
 */
package kd.mmc.pdm.webapi.eco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.mmc.pdm.SampleData;
import kd.mmc.pdm.business.ecoplatform.estimate.EffectRangeStartBusiness;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The endpoint stops at the licence check; what lies behind it starts at EffectRangeStartBusiness.start. */
class EcoEffectRangeServiceTest {

    private final EcoEffectRangeService service = new EcoEffectRangeService();
    /**
     * A HashSet, so the sorting inside start is what fixes the order of the stored ids.
     */
    private final Set<Long> bills = new HashSet<>(Arrays.asList(300001L, 300002L));

    @BeforeEach
    void load() throws Exception {
        SampleData.load();
    }

    @Test
    void startCalcIsRefusedByTheLicenceNamingTheFeature() {
        CustomApiResult<Long> result = service.startCalc("00", "A", "[\"ECO202601001\"]");

        // The refusal names the feature by its display name and keeps its internal code out of the
        // message.
        assertEquals("403", result.getErrorCode());
        assertTrue(result.getMessage().contains("工程变更评估"));
        assertTrue(!result.getMessage().contains("PRO_MMC_ECE"));
    }

    @Test
    void startCalcChecksItsInputBeforeTheLicence() {
        // Each of these fails before the licence is consulted. The change type must be an
        // upper-case A or B, and the bill numbers must form a non-empty JSON array.
        assertEquals("400", service.startCalc("", "A", "[\"E\"]").getErrorCode());
        assertEquals("400", service.startCalc("00", null, "[\"E\"]").getErrorCode());
        assertEquals("400", service.startCalc("00", "a", "[\"E\"]").getErrorCode());
        assertEquals("400", service.startCalc("00", "B", " ").getErrorCode());
        assertEquals("400", service.startCalc("00", "B", "{\"E\":1}").getErrorCode());
        assertEquals("400", service.startCalc("00", "B", "[]").getErrorCode());
        // A well-formed call for org 02 gets 404.
        assertEquals("404", service.startCalc("02", "B", "[\"E\"]").getErrorCode());
    }

    @Test
    void startWritesACalculationLogWithTheOrgsTypeBScheme() {
        Long first = new EffectRangeStartBusiness().start(100001L, "B", bills);
        // Read before the second call, so it is the first call's log.
        JSONObject log = SampleData.last(EffectRangeStartBusiness.LOG_ENTITY);
        Long second = new EffectRangeStartBusiness().start(100001L, "B", bills);

        assertEquals(first, log.getLong("id"));
        // Scheme 200005 is org 100001's enabled type B scheme.
        assertEquals(200005L, log.getLongValue("planprogram"));
        assertEquals("300001,300002", log.getString("ecobillids"));
        assertEquals("B", log.getString("changetype"));
        // Each call writes a new log with a larger id.
        assertTrue(second > first);
    }

    @Test
    void startGivesZeroWithoutAnEnabledTypeBScheme() {
        // no scheme at all, and type A schemes only
        assertEquals(0L, new EffectRangeStartBusiness().start(100003L, "A", bills));
        assertEquals(0L, new EffectRangeStartBusiness().start(100002L, "A", bills));

        // Disabling the only qualifying scheme makes start return 0 for org 100001.
        SampleData.record("pdm_planprogram_eco", 200005L).put("enable", "0");
        assertEquals(0L, new EffectRangeStartBusiness().start(100001L, "A", bills));
    }
}
