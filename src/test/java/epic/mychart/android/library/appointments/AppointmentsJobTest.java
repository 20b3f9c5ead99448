package epic.mychart.android.library.appointments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melledex.myeisenhower.AppDriver;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import epic.mychart.android.library.R;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

/**
 * The visits jobs, from home against the stand-in server: the list of upcoming and past visits,
 * a visit's details, cancelling an upcoming visit, the after-visit summary of a past one.
 * The screen is tall so that the whole list is laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class AppointmentsJobTest {

    /** The server's store lives as long as the JVM: a visit cancelled by one test is booked again for the next. */
    @After
    public void bookAgain() {
        if (AppDriver.server != null) {
            AppDriver.server.store().byId("appointments", "1001").remove("canceled");
        }
    }

    @Test
    public void listShowsUpcomingAndPastVisits() throws Exception {
        String screen = AppDriver.screen(openList());
        assertTrue(screen, screen.contains("Upcoming appointments") && screen.contains("Office Visit")
                && screen.contains("Video Visit") && screen.contains("Past appointments") && screen.contains("Annual Physical"));
        assertFalse(screen, screen.contains("Well Child"));
    }

    @Test
    public void detailsShowTheVisit() throws Exception {
        Activity list = openList();
        assertTrue("no Office Visit row", tap(list.getWindow().getDecorView(), "Office Visit"));
        Activity details = AppDriver.next(5000);
        assertNotNull("the visit opened no screen", details);
        String screen = AppDriver.screen(details);
        assertTrue(screen, screen.contains("Office Visit") && screen.contains("Dr. Alice Grant")
                && screen.contains("12 Main St, Springfield") && screen.contains("555-0100") && screen.contains("Cancel appointment"));
        // the stand-in's clinic has no arrival instructions, so that line stays hidden
        View instructions = details.findViewById(R.id.wp_arrival_instructions_label);
        assertTrue(screen, instructions != null && instructions.getVisibility() != View.VISIBLE);
    }

    @Test
    public void cancellingAnUpcomingVisitTakesItOffTheList() throws Exception {
        Activity list = openList();
        assertTrue("no cancel button on the Office Visit", tap(row(list, "Office Visit", "Cancel appointment"), "Cancel appointment"));
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        Activity cancel = AppDriver.next(5000);
        assertNotNull("cancel opened no screen", cancel);
        assertTrue(AppDriver.screen(cancel), AppDriver.screen(cancel).contains("Do you want to cancel this appointment?"));
        String word = ((TextView) cancel.findViewById(R.id.wp_cancel_appointment_button)).getText().toString();
        assertTrue(AppDriver.screen(cancel), tap(cancel.getWindow().getDecorView(), word));
        AppDriver.settle(1500);
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue("no confirmation", done instanceof AlertDialog && done.isShowing());
        ((AlertDialog) done).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle(500);
        assertTrue("the cancel screen stayed open", cancel.isFinishing());
        // back on the list, which hears the cancel screen's answer and loads the visits again
        shadowOf(list).receiveResult(request, shadowOf(cancel).getResultCode(), shadowOf(cancel).getResultIntent());
        AppDriver.settle(3000);
        assertTrue(AppDriver.server.store().byId("appointments", "1001").has("canceled"));
        String screen = AppDriver.screen(list);
        assertTrue(screen, !screen.contains("Office Visit") && screen.contains("Video Visit"));
    }

    @Test
    public void backingOutOfTheCancelScreenKeepsTheList() throws Exception {
        Activity list = openList();
        assertTrue("no cancel button on the Office Visit", tap(row(list, "Office Visit", "Cancel appointment"), "Cancel appointment"));
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertNotNull("cancel opened no screen", AppDriver.next(5000));
        // back pressed on the cancel screen: it ends with no answer and no data
        shadowOf(list).receiveResult(request, Activity.RESULT_CANCELED, null);
        AppDriver.settle(500);
        String screen = AppDriver.screen(list);
        assertTrue(screen, screen.contains("Office Visit") && !AppDriver.server.store().byId("appointments", "1001").has("canceled"));
    }

    @Test
    public void pastVisitOpensItsAfterVisitSummary() throws Exception {
        Activity list = openList();
        assertTrue(AppDriver.screen(list), tap(list.getWindow().getDecorView(), "Annual Physical"));
        Activity summary = AppDriver.next(5000);
        assertNotNull("the past visit opened no screen", summary);
        String screen = AppDriver.screen(summary);
        assertTrue(screen, screen.contains("After visit summary") && screen.contains("Annual Physical") && screen.contains("Dr. Alice Grant")
                && screen.contains("Patient instructions") && screen.contains("Healthy. Continue current medications.")
                && screen.contains("Come back in one year for your next physical."));
    }

    @Test
    public void aVisitsECheckInOpensItsPage() throws Exception {
        Activity list = openList();
        assertTrue(AppDriver.screen(list), tap(list.getWindow().getDecorView(), "Lab Visit"));
        Activity details = AppDriver.next(5000);
        assertNotNull("the visit opened no screen", details);
        AppDriver.waitForText(details, "Start eCheck-In", 5000);
        assertTrue(AppDriver.screen(details), AppDriver.tap(details, "Start eCheck-In"));
        Activity checkIn = AppDriver.next(5000);
        assertTrue(String.valueOf(checkIn), checkIn instanceof WebCheckInOnlineActivity);
        // the page is judged by the url it loads (a web view draws nothing here)
        WebView page = AppDriver.webView(checkIn);
        AppDriver.waitUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith(AppDriver.server.url() + "/MyChart/web/Echeckin?token=LT") && url.contains("csn=1005"));
    }

    /** Signs in and opens the appointments from home, as its menu item does. */
    private static Activity openList() throws Exception {
        AppDriver.signIn();
        Intent intent = SpringboardFeatureItem.createIntent(RuntimeEnvironment.getApplication(), BaseFeatureType.APPOINTMENTS_LIST);
        @SuppressWarnings("unchecked")
        Class<Activity> cls = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        return AppDriver.launch(cls, intent);
    }

    /** The smallest view around the text that also holds the other text (a list row and its button). */
    private static View row(Activity activity, String text, String other) {
        View view = AppDriver.find(activity.getWindow().getDecorView(), text);
        while (view != null && AppDriver.find(view, other) == null) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view;
    }

    /** Clicks the first clickable view holding a text view with the given text, as a tap would. */
    private static boolean tap(View root, String text) throws Exception {
        View view = root == null ? null : AppDriver.find(root, text);
        while (view != null && !view.isClickable()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view == null) {
            return false;
        }
        view.performClick();
        AppDriver.settle(500);
        return true;
    }
}
