package epic.mychart.android.library.healthadvisories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import epic.mychart.android.library.R;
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
        assertFalse(AppDriver.server.store().byId("healthAdvisories", "HA1").has("completedOn"));
        // the first advisory's "mark as complete"
        List<View> buttons = AppDriver.views(list.getWindow().getDecorView(), View.class);
        View markComplete = null;
        for (View v : buttons) {
            if (v.getId() == R.id.wp_advisory_mark_complete_root && v.getVisibility() == View.VISIBLE && markComplete == null) {
                markComplete = v;
            }
        }
        assertNotNull("no mark as complete", markComplete);
        markComplete.performClick();
        Activity complete = AppDriver.next(5000);
        assertNotNull("mark as complete opened no screen", complete);
        String form = AppDriver.screen(complete);
        assertTrue(form, form.contains("Colorectal Cancer Screening"));
        complete.findViewById(R.id.wp_advisory_accept_button).performClick();
        for (int i = 0; i < 50 && !complete.isFinishing(); i++) {
            AppDriver.settle(100);
        }
        assertTrue("the completion was not kept", AppDriver.server.store().byId("healthAdvisories", "HA1").has("completedOn"));
        assertTrue(complete.isFinishing());
        assertEquals("Marked as complete.", ShadowToast.getTextOfLatestToast());
    }
}
