/*
 * Drives the health advisories list through AppDriver after sign-in, checking both what the screen
 * shows and what the server's store records. The first test marks advisory HA1 complete from its
 * own screen and checks that completedOn is stored. It then hands that screen's result back to the
 * list, which restarts and shows the advisory as pending. The second test recreates the list
 * activity and checks that both advisories are still shown.
 */
package epic.mychart.android.library.healthadvisories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;
import org.melledex.myeisenhower.AppDriver;

/** Health advisories (preventive care), as reached from home: the list, and marking one complete. */
@RunWith(RobolectricTestRunner.class)
public class HealthAdvisoriesJobTest {

    @Test
    public void markingAnAdvisoryCompleteIsKeptByTheServer() throws Exception {
        AppDriver.signIn();
        Application app = RuntimeEnvironment.getApplication();
        Activity list = AppDriver.launch(SpringboardFeatureItem.createIntent(app, BaseFeatureType.HEALTH_REMINDERS_LIST));
        String screen = AppDriver.waitForText(list, "Colorectal Cancer Screening", 10000);
        assertTrue(screen + AppDriver.logs(), screen.contains("Colorectal Cancer Screening") && screen.contains("Overdue")
                && screen.contains("Influenza Vaccine"));
        // The record must start without completedOn, so the later has("completedOn") check proves
        // the tap wrote it and it was not in the seed data.
        assertFalse(AppDriver.server.store().byId("healthAdvisories", "HA1").has("completedOn"));
        // the first advisory's "mark as complete"
        assertTrue("no mark as complete", AppDriver.tap(list, "Mark as complete"));
        // Waits up to 5000 ms for the activity the tap started; a null result means none started,
        // which the next assertion reports.
        Activity complete = AppDriver.next(5000);
        assertNotNull("mark as complete opened no screen", complete);
        String form = AppDriver.screen(complete);
        assertTrue(form, form.contains("Colorectal Cancer Screening"));
        assertTrue(form, AppDriver.tap(complete, "Mark as complete", 0));
        // Polls in 100 ms steps for at most 50 rounds (about five seconds) and stops as soon as
        // the screen finishes; the assertions below fail if the save has not ended by then.
        for (int i = 0; i < 50 && !complete.isFinishing(); i++) {
            AppDriver.settle(100);
        }
        assertTrue("the completion was not kept", AppDriver.server.store().byId("healthAdvisories", "HA1").has("completedOn"));
        assertTrue(complete.isFinishing());
        assertEquals("Marked as complete.", ShadowToast.getTextOfLatestToast());
        // back on the list, the one a person sees shows the completion waiting for review: no longer overdue
        shadowOf(list).receiveResult(complete.getIntent(), shadowOf(complete).getResultCode(), shadowOf(complete).getResultIntent());
        // The receiveResult call above delivers the complete screen's result code and intent by
        // hand, since Robolectric does not pass results between activities; the list answers by
        // finishing and starting a fresh HealthAdvisoriesActivity, which next picks up.
        Activity again = AppDriver.next(5000);
        assertTrue("the list was not refreshed", list.isFinishing() && again instanceof HealthAdvisoriesActivity);
        String after = AppDriver.waitForText(again, "Colorectal Cancer Screening", 10000);
        // "Pending since" together with no "Overdue" shows that the restarted list read the stored
        // completion back from the server.
        assertTrue(after, after.contains("Pending since") && !after.contains("Overdue"));
    }

    @Test
    public void theListStillShowsAfterTheScreenTurns() throws Exception {
        AppDriver.signIn();
        // setup() takes the activity through create, start and resume before the test reads it.
        ActivityController<HealthAdvisoriesActivity> list = Robolectric.buildActivity(HealthAdvisoriesActivity.class,
                SpringboardFeatureItem.createIntent(RuntimeEnvironment.getApplication(), BaseFeatureType.HEALTH_REMINDERS_LIST)).setup();
        String screen = AppDriver.waitForText(list.get(), "Colorectal Cancer Screening", 10000);
        assertTrue(screen + AppDriver.logs(), screen.contains("Colorectal Cancer Screening"));
        // the screen turns: the activity is made again from the advisories it kept
        list.get().recreate();
        // Gives the recreated activity a second to rebuild its views; the screen text is then read
        // once, with no wait for a particular string.
        AppDriver.settle(1000);
        String turned = AppDriver.screen(list.get());
        assertTrue(turned, turned.contains("Colorectal Cancer Screening") && turned.contains("Influenza Vaccine"));
    }
}
