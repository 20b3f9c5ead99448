/*
 * Checks the library's public WPAPI entry points as a host app would use them once someone is
 * signed in. Before each test, AppDriver.signIn runs, so every test begins with Jane Doe logged
 * in. The first test reads the user, the patient list and the current patient. The second asks the
 * server for the current patient's alerts through an asynchronous callback and waits for either an
 * answer or an error. The third puts each feature's access check next to the intent that opens it.
 * It prints that table and then requires every feature to be allowed and to have an intent.
 */
package epic.mychart.android.library.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.api.alerts.IWPAlert;
import epic.mychart.android.library.api.alerts.WPAPIAlerts;
import epic.mychart.android.library.api.documentcenter.WPAPIDocumentCenter;
import epic.mychart.android.library.api.education.WPAPIEducation;
import epic.mychart.android.library.api.evisit.WPAPIEVisit;
import epic.mychart.android.library.api.familyaccess.WPAPIFamilyAccess;
import epic.mychart.android.library.api.general.WPAPIMyChartLibrary;
import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.api.letters.WPAPILetters;
import epic.mychart.android.library.api.onmyway.WPAPIOnMyWay;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.api.patient.WPAPIPatientManager;
import epic.mychart.android.library.api.symptomchecker.WPAPISymptomChecker;
import epic.mychart.android.library.api.user.WPAPIUserManager;
import org.melledex.myeisenhower.AppDriver;

/**
 * The public WPAPI calls a host app makes, after the library is initialized (the Application
 * class calls initializeMyChartLibrary) and the user signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class WPAPIJobTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every test relies on this sign-in, since the alerts and feature calls below act for the
        // signed-in user.
        AppDriver.signIn();
    }

    @Test
    public void initializedLibraryGivesTheSignedInUserAndPatients() {
        assertNotNull(WPAPIMyChartLibrary.getMyChartLibrary());
        assertTrue(WPAPIUserManager.isLoggedIn());
        assertEquals(WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED, WPAPIUserManager.getAuthenticationStatus());
        assertEquals("Jane Doe", WPAPIUserManager.getUser().getName());
        List<String> names = new ArrayList<>();
        for (IWPPatient p : WPAPIPatientManager.getPatients()) {
            names.add(p.getName());
        }
        // The message shows the collected names. Exactly two patients are required, and one of
        // them must be Jane Doe.
        assertTrue(names.toString(), names.contains("Jane Doe") && names.size() == 2);
        assertEquals("Jane Doe", WPAPIPatientManager.getCurrentPatient().getName());
    }

    @Test
    public void alertsOfThePatientComeFromTheServer() throws Exception {
        IWPPatient jane = WPAPIPatientManager.getCurrentPatient();
        assertEquals(WPAccessResult.ACCESS_ALLOWED, WPAPIAlerts.accessResultForAlerts(jane));
        List<IWPAlert> got = new ArrayList<>();
        List<WPError> errors = new ArrayList<>();
        // The callback may run later, so the two lists are the only link between it and the
        // polling loop below.
        WPAPIAlerts.getAlertsForPatient(app, jane, new WPAPIAlerts.IWPAlertsCallback() {
            @Override
            public void onAlertsFailed(IWPPatient patient, WPError error) {
                errors.add(error);
            }

            @Override
            public void onAlertsReceived(List<IWPAlert> alerts) {
                got.addAll(alerts);
            }
        });
        // Polls in at most 100 rounds of AppDriver.settle(50) and stops at the first alert or
        // error. For example, alerts delivered during round 3 end the loop there.
        for (int t = 0; t < 100 && got.isEmpty() && errors.isEmpty(); t++) {
            AppDriver.settle(50);
        }
        // Errors are checked before emptiness so that a failed fetch reports its WPError rather
        // than just "no alerts".
        assertTrue("alerts failed: " + errors, errors.isEmpty());
        assertTrue("no alerts", !got.isEmpty());
        // The intent is built from the first received alert, so this line is only reached once at
        // least one alert exists.
        Intent open = WPAPIAlerts.getActivityIntent(app, got.get(0));
        assertNotNull(open);
    }

    @Test
    public void featureChecksGiveTheActivityIntents() {
        // Each row pairs a feature's access result with its activity intent. Both calls run when
        // the array is built, so an exception in either fails the test before any report is
        // printed.
        Object[][] checks = {
                {WPAPILetters.accessResultForLetters(), WPAPILetters.makeLettersIntent(app)},
                {WPAPIDocumentCenter.accessResultForDocumentCenter(), WPAPIDocumentCenter.makeDocumentCenterIntent(app)},
                {WPAPIEVisit.accessResultForEvisit(), WPAPIEVisit.makeEvisitIntent(app)},
                {WPAPISymptomChecker.accessResultForSymptomChecker(), WPAPISymptomChecker.makeSymptomCheckerIntent(app)},
                {WPAPIOnMyWay.accessResultForOnMyWay(), WPAPIOnMyWay.makeOnMyWayIntent(app)},
                {WPAPIFamilyAccess.accessResultForFamilyAccess(), WPAPIFamilyAccess.makeFamilyAccessIntent(app)},
                {WPAPIEducation.accessResultForEducation(), WPAPIEducation.makeEducationIntent(app)},
        };
        StringBuilder all = new StringBuilder();
        for (Object[] c : checks) {
            // A null intent prints as "null". Otherwise the intent's component shows which screen
            // the feature would open.
            all.append(c[0]).append(" -> ").append(c[1] == null ? null : ((Intent) c[1]).getComponent()).append('\n');
        }
        System.out.println(all);
        // The whole table is every assertion's message, so a failing row is reported together with
        // the state of every other feature.
        for (Object[] c : checks) {
            assertEquals(all.toString(), WPAccessResult.ACCESS_ALLOWED, c[0]);
            assertNotNull(all.toString(), c[1]);
        }
    }
}
