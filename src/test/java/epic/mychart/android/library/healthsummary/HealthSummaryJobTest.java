package epic.mychart.android.library.healthsummary;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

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
        StringBuilder seen = new StringBuilder(AppDriver.waitForText(summary, "Penicillin", 10000));
        // each tab in turn: allergies, immunizations, health issues
        List<ViewPager> pagers = AppDriver.views(summary.getWindow().getDecorView(), ViewPager.class);
        for (int page = 1; !pagers.isEmpty() && page < pagers.get(0).getAdapter().getCount(); page++) {
            pagers.get(0).setCurrentItem(page);
            AppDriver.settle(1500);
            seen.append(AppDriver.screen(summary));
        }
        String screen = seen.toString();
        assertTrue(screen + AppDriver.logs(), screen.contains("Penicillin") && screen.contains("Hives") && screen.contains("Peanuts"));
        assertTrue(screen, screen.contains("Influenza Vaccine") && screen.contains("Tdap (Tetanus, Diphtheria, Pertussis)"));
        assertTrue(screen, screen.contains("High cholesterol") && screen.contains("Essential hypertension"));
    }
}
