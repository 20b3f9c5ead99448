/*
 * Runs the medications flows after a sign-in done before each test: the list's contents, one
 * medication's details, and a refill request. The refill is checked both on screen and in the
 * server store's refillRequests for patient p1. The last test binds a LinkedOrdersViewHolder twice
 * on one inflated row, using JSON parsed by Gson. It checks the state the second bind leaves, with
 * no activity involved.
 */
package epic.mychart.android.library.medications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.brivitra.patientengagement.medications.d.LinkedOrdersViewHolder;
import com.brivitra.patientengagement.medications.models.LinkedMedicationsInfo;
import com.google.gson.Gson;

import epic.mychart.android.library.R;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;
import org.melledex.myeisenhower.AppDriver;

/** Medications, as reached from home: the list, a medication's details, a refill request. */
@RunWith(RobolectricTestRunner.class)
public class MedicationsJobTest {

    /**
     * Signs in before every test, including the view-holder test, which touches neither the
     * session nor the server.
     */
    @Before
    public void signIn() throws Exception {
        AppDriver.signIn();
    }

    /**
     * Launches the list with the intent the springboard builds for MEDICATIONS_LIST; callers still
     * wait for the text they need.
     */
    private Activity openList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return AppDriver.launch(SpringboardFeatureItem.createIntent(app, BaseFeatureType.MEDICATIONS_LIST));
    }

    @Test
    public void listShowsTheServersMedications() throws Exception {
        Activity list = openList();
        // waitForText returns the screen text once it holds the string, or after 10 seconds at
        // most; the assertion then checks both medications, a refill count and a dose instruction.
        String screen = AppDriver.waitForText(list, "Lisinopril 10 mg tablet", 10000);
        assertTrue(screen + AppDriver.logs(), screen.contains("Atorvastatin 20 mg tablet") && screen.contains("Lisinopril 10 mg tablet")
                && screen.contains("3 refills remaining") && screen.contains("Take 1 tablet by mouth daily."));
    }

    @Test
    public void detailsShowTheMedication() throws Exception {
        Activity list = openList();
        AppDriver.waitForText(list, "Lisinopril 10 mg tablet", 10000);
        assertTrue("no medication row to tap", AppDriver.tap(list, "Lisinopril 10 mg tablet"));
        Activity details = AppDriver.next(5000);
        assertNotNull("the medication opened no screen", details);
        // Waits for the prescriber's name, which shows only once the details have loaded, and not
        // just the name carried over from the list.
        String screen = AppDriver.waitForText(details, "Dr. Ben Ortiz", 5000);
        assertTrue(screen + AppDriver.logs(), screen.contains("Lisinopril 10 mg tablet") && screen.contains("Take 1 tablet by mouth every morning.")
                && screen.contains("Dr. Ben Ortiz"));
    }

    @Test
    public void refillRequestIsRecordedAndShownAsRequested() throws Exception {
        Activity list = openList();
        AppDriver.waitForText(list, "Lisinopril 10 mg tablet", 10000);
        // The refill button is found by its id, not its text, and seen checks that it is shown
        // before it is clicked.
        View refillButton = list.findViewById(R.id.Medications_Refill);
        assertTrue("no refill button", AppDriver.seen(refillButton));
        refillButton.performClick();
        Activity pick = AppDriver.next(5000);
        assertNotNull("the refill button opened no screen", pick);
        AppDriver.waitForText(pick, "Lisinopril 10 mg tablet", 5000);
        // Next with no medication chosen: the refill list says to choose one and goes nowhere
        assertTrue(AppDriver.tap(pick, "Next"));
        // A 200 ms settle lets the toast post before it is read.
        AppDriver.settle(200);
        assertEquals("Choose at least one medication to refill.", ShadowToast.getTextOfLatestToast());
        // A null from next within 300 ms shows that Next started no screen while nothing was
        // chosen.
        assertNull(AppDriver.next(300));
        // Tapping the row chooses that medication, so the second Next goes on to the refill form.
        assertTrue("no medication row to choose", AppDriver.tap(pick, "Lisinopril 10 mg tablet"));
        assertTrue(AppDriver.tap(pick, "Next"));
        Activity refill = AppDriver.next(5000);
        assertNotNull("Next opened no screen", refill);
        // The pharmacy's name shows once the refill form has loaded.
        String screen = AppDriver.waitForText(refill, "Springfield Pharmacy", 5000);
        assertTrue(screen + AppDriver.logs(), screen.contains("Springfield Pharmacy"));
        ((android.widget.EditText) refill.findViewById(R.id.medicationrefill_comments)).setText("Running out on Friday");
        assertTrue(AppDriver.tap(refill, "Request refill"));
        // Two seconds for the request to reach the server and for the app to move on.
        AppDriver.settle(2000);
        // the server keeps the request, and the list (opened again by the app) shows it as requested
        assertEquals(1, AppDriver.server.store().forPatient("refillRequests", "p1").size());
        // The stored medication id and comment must match the row tapped and the text typed above.
        assertEquals("RX2", AppDriver.server.store().forPatient("refillRequests", "p1").get(0).get("medication").getAsString());
        assertEquals("Running out on Friday", AppDriver.server.store().forPatient("refillRequests", "p1").get(0).get("comments").getAsString());
        // The app reopens the list by itself after the request, and next catches that activity.
        Activity again = AppDriver.next(5000);
        assertNotNull("the refill did not go back to the medications", again);
        String after = AppDriver.waitForText(again, "Refill in progress", 10000);
        assertTrue(after, after.contains("Lisinopril 10 mg tablet") && after.contains("Refill in progress"));
    }

    /** A linked-orders row bound again (as a recycled row is) shows its own label and cells, once. */
    @Test
    public void linkedOrdersRowBoundAgainShowsItsOwnLabelAndCells() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Inflated with no parent, so the row stands alone and the holder can be built without an
        // adapter or an activity.
        View row = LayoutInflater.from(app).inflate(com.brivitra.patientengagement.medications.R.layout.wp_med_encounterspecific_linked_cell, null);
        LinkedOrdersViewHolder holder = new LinkedOrdersViewHolder(row, app);
        // Both binds use the same two-medication list; only OrderLinkType differs, "1" in the
        // first bind and "2" in the second.
        String meds = "\"LinkedMedications\": [{\"Name\": \"Ondansetron 4 mg tablet\", \"ID\": \"M1\"}, {\"Name\": \"Ondansetron 4 mg injection\", \"ID\": \"M2\"}]";
        holder.bind(new LinkedOrdersViewHolder.LinkedOrdersData(new Gson().fromJson("{\"OrderLinkType\": \"1\", " + meds + "}", LinkedMedicationsInfo.class), false, null));
        // A second bind on the same row is what a recycled row gets; the assertions check the
        // state after this bind, not the sum of both.
        holder.bind(new LinkedOrdersViewHolder.LinkedOrdersData(new Gson().fromJson("{\"OrderLinkType\": \"2\", " + meds + "}", LinkedMedicationsInfo.class), false, null));
        View label = row.findViewById(com.brivitra.patientengagement.medications.R.id.wp_linked_cell_label);
        LinearLayout cells = row.findViewById(com.brivitra.patientengagement.medications.R.id.wp_linked_cell_container);
        // The label must be visible after the bind with link type "2".
        assertEquals("the OR label is hidden", View.VISIBLE, label.getVisibility());
        // Two cells match the two medications of one bind; four would mean the first bind's cells
        // were kept.
        assertEquals("cells of both binds are shown", 2, cells.getChildCount());
    }
}
