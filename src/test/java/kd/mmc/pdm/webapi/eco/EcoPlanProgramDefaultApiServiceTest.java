/*
 * Tests the endpoints that set or cancel a scheme's default flag, addressed either by number alone
 * or by number and creating org, and also calls EcoDefaultSchemeHelper directly. Results are
 * checked on the stored flags, and one test runs a default estimate afterwards to see that the new
 * default is used.
 */
package kd.mmc.pdm.webapi.eco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.mmc.pdm.SampleData;
import kd.mmc.pdm.common.bom.ecoplatform.EcoDefaultSchemeHelper;
import kd.mmc.pdm.mservice.ECNEstimateServiceImpl;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EcoPlanProgramDefaultApiServiceTest {

    private final EcoPlanProgramDefaultApiService service = new EcoPlanProgramDefaultApiService();

    @BeforeEach
    void load() throws Exception {
        SampleData.load();
    }

    /**
     * Reads the stored flag, so it sees what the operation saved.
     */
    private static boolean isDefault(long schemeId) {
        return SampleData.record("pdm_planprogram_eco", schemeId).getBooleanValue("isdefaultscheme");
    }

    @Test
    void settingADefaultCancelsTheOldOneAndTheEstimateRunsWithTheNew() {
        // Making 200002 the default clears 200001 for the same orgs and type, and the message
        // names the cleared scheme.
        CustomApiResult<String> result = service.setDefaultScheme("ECO_EST_002", true);

        assertEquals("方案“ECO_EST_002”已设为默认方案，同时取消原默认方案：ECO_EST_001。", result.getData());
        assertTrue(isDefault(200002L));
        assertFalse(isDefault(200001L));
        // The next default estimate for org 00 must use 200002.
        assertTrue(new EcnEstimateService().startDefaultEstimate("00").isStatus());
        assertEquals(200002L, SampleData.last(ECNEstimateServiceImpl.LOG_ENTITY).getLongValue("planprogram"));
    }

    @Test
    void cancellingClearsTheDefault() {
        CustomApiResult<String> result = service.setDefaultScheme("ECO_EST_001", false);

        assertEquals("方案“ECO_EST_001”已取消默认方案。", result.getData());
        assertFalse(isDefault(200001L));
    }

    @Test
    void byNumberAndCreatingOrgPicksThatOrgsScheme() {
        // Two schemes share the number ECO_EST_DUP; org 01 selects 200007, and the same-numbered
        // 200006 stays non-default.
        CustomApiResult<String> result = service.setPlanProgramDefault("ECO_EST_DUP", "01", true);

        assertEquals("方案“ECO_EST_DUP”已设为默认方案，同时取消原默认方案：ECO_EST_001。", result.getData());
        assertTrue(isDefault(200007L));
        assertFalse(isDefault(200006L));
    }

    @Test
    void refusesWhatCannotBeFoundOrSet() {
        // Without an org the shared number is ambiguous and gives 409.
        assertEquals("409", service.setDefaultScheme("ECO_EST_DUP", true).getErrorCode());
        assertEquals("404", service.setDefaultScheme("NOPE", true).getErrorCode());
        // Org 03 has no scheme with that number.
        assertEquals("404", service.setPlanProgramDefault("ECO_EST_DUP", "03", true).getErrorCode());
        assertEquals("400", service.setDefaultScheme("ECO_EST_001", null).getErrorCode());
        assertEquals("400", service.setPlanProgramDefault("ECO_EST_DUP", " ", true).getErrorCode());
        // A scheme without any org is refused, and scheme 200008 keeps its flag off.
        assertEquals("400", service.setDefaultScheme("ECO_EST_NOORG", true).getErrorCode());
        assertFalse(isDefault(200008L));
    }

    @Test
    void onlyOtherDefaultsOfTheSameTypeAndOrgConflict() {
        // Each call asks which other type A defaults clash within the given orgs; in org 100001
        // the only one is 200001.
        HashSet<Long> org00 = new HashSet<>(Collections.singletonList(100001L));
        // 200002 is no default, 200003/200004 aren't either, 200005 is a default of type B
        assertEquals(Collections.singletonMap(200001L, "ECO_EST_001"),
                EcoDefaultSchemeHelper.queryConflictSchemes(200002L, "A", org00));
        // itself
        assertTrue(EcoDefaultSchemeHelper.queryConflictSchemes(200001L, "A", org00).isEmpty());
        // org 03 has a default of type B only
        assertTrue(EcoDefaultSchemeHelper.queryConflictSchemes(200002L, "A",
                new HashSet<>(Arrays.asList(100004L))).isEmpty());
        // Scheme 200001 covers orgs 100001 and 100002, and the set comparison ignores their order.
        assertEquals(new HashSet<>(Arrays.asList(100001L, 100002L)), EcoDefaultSchemeHelper.collectOrgIds(
                kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(200001L, "pdm_planprogram_eco")));
    }
}
