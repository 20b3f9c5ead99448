/*
 * Opens the health summary after sign-in and gathers the text of each tab into one buffer, so that
 * text from every tab can be checked at the end. Allergies come from the first page; then the
 * Immunizations and Health Issues tabs are clicked in turn, with frames drawn by hand so the pager
 * can move.
 */
package epic.mychart.android.library.healthsummary;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;
import org.melledex.myeisenhower.AppDriver;

/** The health summary, as reached from home: allergies, immunizations and health issues. */
@RunWith(RobolectricTestRunner.class)
public class HealthSummaryJobTest {

    @Test
    public void summaryShowsAllergiesImmunizationsAndHealthIssues() throws Exception {
        AppDriver.signIn();
        Application app = RuntimeEnvironment.getApplication();
        Activity summary = AppDriver.launch(SpringboardFeatureItem.createIntent(app, BaseFeatureType.HEALTH_SUMMARY));
        // The buffer starts with the first page's text, read once "Penicillin" appears or after 10
        // seconds.
        StringBuilder seen = new StringBuilder(AppDriver.waitForText(summary, "Penicillin", 10000));
        // each tab in turn, as a person taps it: allergies, immunizations, health issues
        for (String tab : new String[] {"Immunizations", "Health Issues"}) {
            // Searches the whole window's view tree for the view showing the tab's text.
            View label = AppDriver.find(summary.getWindow().getDecorView(), tab);
            assertNotNull(tab + " not on\n" + AppDriver.screen(summary), label);
            // Climbs parent by parent until a clickable view is found, because the text view
            // itself is not always the one that takes the tap.
            while (!label.isClickable()) {
                label = (View) label.getParent();
            }
            label.performClick();
            // the pager slides to the tab's page as the screen draws its frames (Robolectric draws none itself)
            for (int frame = 0; frame < 30; frame++) {
                // Thirty rounds of a 50 ms settle plus a draw give the pager about 1.5 seconds of
                // frames to reach the page.
                AppDriver.settle(50);
                // The 1x1 bitmap's pixels are thrown away; the draw only drives the animation
                // forward.
                summary.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            }
            // Appends after every tab, so text from each visited page ends up in the buffer even
            // once its page has slid away.
            seen.append(AppDriver.screen(summary));
        }
        String screen = seen.toString();
        // The logs are added to the failure message to help explain a missing allergy.
        assertTrue(screen + AppDriver.logs(), screen.contains("Penicillin") && screen.contains("Hives") && screen.contains("Peanuts"));
        assertTrue(screen, screen.contains("Influenza Vaccine") && screen.contains("Tdap (Tetanus, Diphtheria, Pertussis)"));
        assertTrue(screen, screen.contains("High cholesterol") && screen.contains("Essential hypertension"));
    }
}
