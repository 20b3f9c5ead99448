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
        assertTrue(screen, screen.contains("Office Visit") && screen.contains("Video Visit") && screen.contains("Annual Physical"));
    }

    @Test
    public void cancellingAnUpcomingVisitTakesItOffTheList() throws Exception {
        java.util.concurrent.atomic.AtomicReference<epic.mychart.android.library.appointments.Models.Appointment> a1 = new java.util.concurrent.atomic.AtomicReference<>();
        epic.mychart.android.library.appointments.Services.AppointmentService.getFutureAppointments(new epic.mychart.android.library.appointments.Services.AppointmentService.FutureAppointmentsCallback() {
            public void onSuccess(epic.mychart.android.library.appointments.Services.AppointmentListResponse list, java.util.List<epic.mychart.android.library.sharedmodel.OrganizationInfo> orgs) {
                for (epic.mychart.android.library.appointments.Models.Appointment a : list.getAppointments()) {
                    if ("A1".equals(a.getVisitName())) {
                        a1.set(a);
                    }
                }
            }

            public void onError(epic.mychart.android.library.customobjects.ServerResponse error) {
            }
        });
        VisitsDriver.settle(2000);
        Activity cancel = VisitsDriver.launch(CancelAppointmentActivity.class,
                CancelAppointmentActivity.createIntent(RuntimeEnvironment.getApplication(), a1.get(), true));
        System.out.println("== cancel\n" + VisitsDriver.screen(cancel));
        cancel.findViewById(epic.mychart.android.library.R.id.wp_cancel_appointment_button).performClick();
        VisitsDriver.settle(2000);
        assertTrue(VisitsDriver.server.store().byId("appointments", "A1").has("canceled"));
        Activity list = VisitsDriver.launch(ComponentActivity.class,
                AppointmentsListFragment.createIntent(RuntimeEnvironment.getApplication()));
        String screen = VisitsDriver.screen(list);
        assertTrue(screen, !screen.contains("Office Visit") && screen.contains("Video Visit"));
    }
}
