/*
 * Tests MyChartNowComponentAPI, called directly with patient contexts from TestSession. Access
 * depends on the patient's Now context value: null gives no access and blank gives missing
 * security. A label is looked up from the server value. Link parameters pass the redirect URI
 * through only when the mode is known or absent.
 */
package com.brivitra.patientengagement.mychartnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.testsupport.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * The "Now" encounter context: access follows the patient's Now context, a context is named by
 * its server value, and links into it are accepted only for the known modes.
 */
@RunWith(RobolectricTestRunner.class)
public class MyChartNowComponentAPITest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final MyChartNowComponentAPI api = new MyChartNowComponentAPI();

    /**
     * Builds link parameters. A null mode leaves the "mode" key out rather than storing null,
     * while "redirecturi" is always put.
     */
    private static Map<String, String> link(String mode, String redirectUri) {
        Map<String, String> parameters = new HashMap<>();
        if (mode != null) {
            parameters.put("mode", mode);
        }
        parameters.put("redirecturi", redirectUri);
        return parameters;
    }

    @Test
    public void withoutASignedInPatientThereIsNoAccess() {
        assertEquals(ComponentAccessResult.NOT_AUTHENTICATED, api.checkMyChartNowAccess(null));
    }

    @Test
    public void patientOutsideAnyNowContextIsMissingSecurity() {
        // A blank context value counts as no Now context, and a null one gives no fragment.
        assertEquals(ComponentAccessResult.MISSING_SECURITY,
                api.checkMyChartNowAccess(TestSession.patientContextWithNow(TestSession.features(), " ")));
        assertNull(api.getMyChartNowFragment(TestSession.patientContextWithNow(TestSession.features(), null)));
    }

    @Test
    public void patientInANowContextHasAccess() {
        assertEquals(ComponentAccessResult.ACCESS_ALLOWED,
                api.checkMyChartNowAccess(TestSession.patientContextWithNow(TestSession.features(), "INPATIENT")));
    }

    @Test
    public void contextIsNamedByItsServerValueInAnyCase() {
        // The lowercase "inpatient" still maps to the inpatient title. "OUTPATIENT" has no label
        // and gives null.
        assertEquals(context.getString(R.string.wp_now_context_inpatient_other_activity_list_title),
                api.getMyChartNowLabel(context, "inpatient"));
        assertNull(api.getMyChartNowLabel(context, "OUTPATIENT"));
    }

    @Test
    public void redirectLinkIsKeptForAKnownOrMissingMode() {
        // A known mode or an absent mode returns the redirect URI unchanged, not rebuilt.
        assertEquals("https://portal.example/fdi", api.formatMyChartNowParameters(link("WB_Messages", "https://portal.example/fdi")));
        assertEquals("https://portal.example/fdi", api.formatMyChartNowParameters(link(null, "https://portal.example/fdi")));
    }

    @Test
    public void linkWithAnUnknownModeIsRejected() {
        // An unknown mode makes the whole link yield null.
        assertNull(api.formatMyChartNowParameters(link("billing", "https://portal.example/fdi")));
    }
}
