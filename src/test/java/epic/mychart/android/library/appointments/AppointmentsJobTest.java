package epic.mychart.android.library.appointments;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import epic.mychart.android.library.components.ComponentActivity;

/** The appointments jobs, each through the app's own screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class AppointmentsJobTest {

    @Before
    public void setUp() throws Exception {
        VisitsDriver.signIn();
    }

    @After
    public void tearDown() {
        VisitsDriver.stop();
    }

    @Test
    public void listShowsUpcomingAndPastVisits() throws Exception {
        Activity list = VisitsDriver.launch(ComponentActivity.class,
                AppointmentsListFragment.createIntent(RuntimeEnvironment.getApplication()));
        String screen = VisitsDriver.screen(list);
        System.out.println("== list\n" + screen);
        assertTrue(screen, screen.contains("Office Visit") && screen.contains("Annual Physical"));
    }

    @Test
    public void detailsOfAnUpcomingVisit() throws Exception {
        VisitsDriver.launch(ComponentActivity.class,
                AppointmentsListFragment.createIntentWithCsn(RuntimeEnvironment.getApplication(), "A1", null));
        Activity details = VisitsDriver.next(5000);
        String screen = VisitsDriver.screen(details);
        System.out.println("== details " + details.getClass().getName() + "\n" + screen);
        assertTrue(screen, screen.contains("Office Visit") && screen.contains("12 Main St"));
    }

    @Test
    public void afterVisitSummaryOfAPastVisit() throws Exception {
        Activity avs = VisitsDriver.launch(AppointmentAfterVisitSummaryActivity.class,
                AppointmentAfterVisitSummaryActivity.createIntent(RuntimeEnvironment.getApplication(), "A3"));
        VisitsDriver.settle(2000);
        String screen = VisitsDriver.screen(avs);
        System.out.println("== avs\n" + screen);
        assertTrue(screen, screen.contains("Healthy. Continue current medications."));
    }
}
