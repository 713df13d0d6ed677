/*
 * Tests the estimate start endpoint against the in-memory store, which is reloaded from the sample
 * file with user 1001 before each test. They check that an accepted call writes a run log carrying
 * the resolved org and scheme ids, and that a call without a scheme number takes the org's type A
 * default. They also check that input, org and scheme refusals answer 400 or 404 without writing a
 * log, and that permission refusals answer 403.
 */
package kd.mmc.pdm.webapi.eco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.mmc.pdm.SampleData;
import kd.mmc.pdm.mservice.ECNEstimateServiceImpl;
import stub.MemoryStore;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EcnEstimateServiceTest {

    private final EcnEstimateService service = new EcnEstimateService();

    @BeforeEach
    void load() throws Exception {
        SampleData.load();
    }

    @Test
    void startEstimateWritesANewRunLogEachCall() {
        // The log is read between the two calls, so it belongs to the first one.
        CustomApiResult<String> first = service.startEstimate("00", "ECO_EST_001");
        JSONObject log = SampleData.last(ECNEstimateServiceImpl.LOG_ENTITY);
        CustomApiResult<String> second = service.startEstimate("00", "ECO_EST_001");

        assertTrue(first.isStatus());
        assertEquals(first.getData(), log.getString("number"));
        // Org number 00 and scheme ECO_EST_001 are expected to resolve to ids 100001 and 200001,
        // and arg1, which the caller does not pass, is expected as an empty string.
        assertEquals(100001L, log.getLongValue("org"));
        assertEquals(200001L, log.getLongValue("planprogram"));
        assertEquals("", log.getString("arg1"));
        // Each call creates its own log, so the two numbers differ.
        assertNotEquals(first.getData(), second.getData());
    }

    @Test
    void startDefaultEstimateRunsWithTheOrgsDefaultSchemeOfTypeA() {
        CustomApiResult<String> result = service.startDefaultEstimate("01");

        assertTrue(result.isStatus());
        assertEquals(200001L, SampleData.last(ECNEstimateServiceImpl.LOG_ENTITY).getLongValue("planprogram"));
    }

    @Test
    void refusesBadInputOrgsPermissionsAndSchemes() {
        assertEquals("400", service.startEstimate(" ", "ECO_EST_001").getErrorCode());
        assertEquals("400", service.startEstimate("00", "").getErrorCode());
        assertEquals("400", service.startDefaultEstimate(null).getErrorCode());
        // unknown and disabled orgs
        assertEquals("404", service.startEstimate("99", "ECO_EST_001").getErrorCode());
        assertEquals("404", service.startDefaultEstimate("02").getErrorCode());
        // scheme not audited, disabled, unknown
        assertEquals("404", service.startEstimate("00", "ECO_EST_003").getErrorCode());
        assertEquals("404", service.startEstimate("00", "ECO_EST_004").getErrorCode());
        assertEquals("404", service.startEstimate("00", "NOPE").getErrorCode());
        // org 03 has only a default of estimate type B
        assertEquals("404", service.startDefaultEstimate("03").getErrorCode());
        // None of the refused calls above may have written a run log.
        assertEquals(0, MemoryStore.entity(ECNEstimateServiceImpl.LOG_ENTITY).size());
    }

    @Test
    void defaultOfAnotherOrgIsNotTaken() {
        // Drops the second org entry of scheme 200001 so that it no longer covers org 01, while
        // org 00 still sees it as its default.
        SampleData.record("pdm_planprogram_eco", 200001L).getJSONArray("orgentryentity").remove(1);

        assertEquals("404", service.startDefaultEstimate("01").getErrorCode());
        assertTrue(service.startDefaultEstimate("00").isStatus());
    }

    @Test
    void permissionIsRefusedWithoutGrantOrApp() {
        // User 1002 lacks the grant; after switching back to 1001, emptying the apps list makes
        // the other endpoint refuse too.
        RequestContext.get().setCurrUserId(1002L);
        assertEquals("403", service.startDefaultEstimate("00").getErrorCode());

        RequestContext.get().setCurrUserId(1001L);
        MemoryStore.list("apps").clear();
        assertEquals("403", service.startEstimate("00", "ECO_EST_001").getErrorCode());
    }
}
