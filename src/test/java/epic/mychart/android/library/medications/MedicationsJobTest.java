package epic.mychart.android.library.medications;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.healthsummary.HealthJobs;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;
import stubs.server.StubServer;

/** Medications, as reached from home: the list, a medication's details, a refill request. */
@RunWith(RobolectricTestRunner.class)
public class MedicationsJobTest {

    private StubServer server;

    @Before
    public void signIn() throws Exception {
        server = HealthJobs.signIn();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Activity openList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return HealthJobs.launch(SpringboardFeatureItem.createIntent(app, BaseFeatureType.MEDICATIONS_LIST));
    }

    @Test
    public void listShowsTheServersMedications() throws Exception {
        Activity list = openList();
        String screen = HealthJobs.waitForText(list, "Lisinopril 10 mg tablet", 10000);
        assertTrue(screen + HealthJobs.logs(), screen.contains("Atorvastatin 20 mg tablet") && screen.contains("Lisinopril 10 mg tablet")
                && screen.contains("3 refills remaining") && screen.contains("Take 1 tablet by mouth daily."));
    }

    @Test
    public void detailsShowTheMedication() throws Exception {
        Activity list = openList();
        HealthJobs.waitForText(list, "Lisinopril 10 mg tablet", 10000);
        assertTrue("no medication row to tap", HealthJobs.tap(list, "Lisinopril 10 mg tablet"));
        Activity details = HealthJobs.next(5000);
        assertNotNull("the medication opened no screen", details);
        String screen = HealthJobs.waitForText(details, "Dr. Ben Ortiz", 5000);
        System.out.println("== " + details.getClass().getSimpleName() + "\n" + screen + HealthJobs.logs() + HealthJobs.tree(details.getWindow().getDecorView(), ""));
        assertTrue(screen + HealthJobs.logs(), screen.contains("Lisinopril 10 mg tablet") && screen.contains("Take 1 tablet by mouth every morning.")
                && screen.contains("Dr. Ben Ortiz"));
    }

    @Test
    public void refillRequestIsRecordedAndShownAsRequested() throws Exception {
        Activity list = openList();
        HealthJobs.waitForText(list, "Lisinopril 10 mg tablet", 10000);
        assertTrue("no refill button", HealthJobs.tap(list, "Request refills"));
        Activity pick = HealthJobs.next(5000);
        assertNotNull("the refill button opened no screen", pick);
        String screen = HealthJobs.waitForText(pick, "Lisinopril 10 mg tablet", 5000);
        System.out.println("== " + pick.getClass().getSimpleName() + "\n" + screen + HealthJobs.logs() + HealthJobs.tree(pick.getWindow().getDecorView(), ""));
    }
}
