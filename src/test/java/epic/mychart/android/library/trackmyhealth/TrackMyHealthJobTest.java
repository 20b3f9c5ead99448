/*
 * Drives the health-tracking screens end to end under Robolectric, checking what the screens show,
 * where views sit, dialogs, toasts and what AppDriver.server's store keeps. Most tests sign in
 * through AppDriver, then open screens by tapping visible text, from the flowsheet list to a
 * flowsheet, a row and a reading. After each tap, AppDriver.next gives the activity that tap
 * opened, so a tap must come before its next call. openFlowsheet and openRow share that path, and
 * the row test allows for a 133/85 reading that the adding test may already have stored in the
 * same JVM. The range test skips sign-in and hosts the range fragment in its own activity under a
 * right-to-left layout.
 */
package epic.mychart.android.library.trackmyhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.melledex.myeisenhower.AppDriver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;
import java.util.stream.Stream;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.DayWeekMonthYear;
import epic.mychart.android.library.fragments.DayWeekMonthYearFragment;
import epic.mychart.android.library.graphics.GraphView;

/**
 * The track-my-health jobs through the app's own screens and web services, signed in as jdoe
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackMyHealthJobTest {

    @Test
    public void flowsheetsFromTheServerAreListed() throws Exception {
        Activity home = AppDriver.signIn();
        assertTrue(AppDriver.screen(home), AppDriver.tap(home, "Track my health"));
        Activity activity = AppDriver.next(5000);
        // Waits up to 3000 ms for Weight to appear, then uses the returned screen text as both the
        // check and the failure message.
        String screen = AppDriver.waitForText(activity, "Weight", 3000);
        assertTrue(screen, screen.contains("Blood Pressure") && screen.contains("Weight"));
    }

    @Test
    public void aRowsReadingsShowUnderOneHeaderAMonthAboveAddReadings() throws Exception {
        Activity flowsheet = openFlowsheet("Blood Pressure");
        String screen = AppDriver.screen(flowsheet);
        GraphView graph = flowsheet.findViewById(R.id.wp_flowsheet_graph);
        // The flowsheet's graph must have its data ready before the row is opened.
        assertTrue(screen, screen.contains("Systolic") && graph.isDataViewReady());
        // the row opens its readings, listed under their graph
        assertTrue(screen, AppDriver.tap(flowsheet, "Systolic"));
        Activity row = AppDriver.next(5000);
        AppDriver.settle(1000);
        screen = AppDriver.screen(row);
        graph = row.findViewById(R.id.wp_flowsheet_row_graph);
        // Each reading shows as systolic, a slash and diastolic on separate lines of the screen
        // text.
        assertTrue(screen, screen.contains("Blood pressure (mmHg)") && screen.contains("121\n/\n78") && screen.contains("124\n/\n80")
                && screen.contains("128\n/\n82") && graph.isDataViewReady());
        // one header for each month of the readings (1, 7 and 14 days old, and today's when this JVM added one)
        LocalDate today = LocalDate.now();
        // Offsets 1, 7 and 14 days stand for the stored readings. When 133/85 is shown, 0 adds
        // today; otherwise the 1 repeats and distinct drops it. For example, on the 10th of a
        // month, 1 and 7 fall in this month and 14 falls in the last, giving 2.
        long months = Stream.of(screen.contains("133\n/\n85") ? 0 : 1, 1, 7, 14).map(days -> YearMonth.from(today.minusDays(days))).distinct().count();
        // Counts every TextView in the whole window that carries the section header id.
        long headers = AppDriver.views(row.getWindow().getDecorView(), TextView.class).stream()
                .filter(text -> text.getId() == R.id.wp_section_header_view_holder).count();
        assertEquals(screen, months, headers);
        // Add readings shows below the list, not over it
        View list = row.findViewById(R.id.wp_flowsheet_rows_view);
        View add = row.findViewById(R.id.wp_add_readings);
        int[] listAt = new int[2];
        int[] addAt = new int[2];
        list.getLocationOnScreen(listAt);
        add.getLocationOnScreen(addAt);
        // The list's bottom edge must sit at or above the button's top. For example, a list at y
        // 200 with height 600 ends at 800, so Add readings must start at 800 or lower.
        assertTrue(AppDriver.seen(add) && listAt[1] + list.getHeight() <= addAt[1]);
    }

    @Test
    public void aRangeGivenWithoutADirectionOpensOnThatRangeRightToLeft() {
        // a right-to-left layout, as a right-to-left language gives
        RuntimeEnvironment.setQualifiers("+ldrtl");
        FragmentActivity host = Robolectric.buildActivity(RangeHost.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, DayWeekMonthYearFragment.newInstance(DayWeekMonthYear.WEEK)).commitNow();
        TabLayout tabs = host.findViewById(R.id.wp_day_week_month_year_tablayout);
        // The selected tab's text must equal the week label, matching the WEEK range passed to
        // newInstance.
        assertEquals(host.getString(R.string.wp_day_week_month_year_tab_week), tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
    }

    @Test
    public void addingAReadingIsCheckedKeptByTheServerAndShown() throws Exception {
        Activity flowsheet = openFlowsheet("Blood Pressure");
        View addReadings = flowsheet.findViewById(R.id.wp_add_readings);
        assertTrue(AppDriver.seen(addReadings));
        addReadings.performClick();
        Activity add = AppDriver.next(5000);
        // saving nothing shows the reading code's check, and nothing is sent
        shadowOf(add).clickMenuItem(R.id.wp_tmh_save_readings);
        AppDriver.settle(500);
        String dialog = AppDriver.screen(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The screen not finishing shows the empty save was held back on this screen.
        assertTrue(dialog, dialog.contains(add.getString(R.string.wp_flowsheet_add_reading_no_rows)) && !add.isFinishing());
        ShadowDialog.getLatestDialog().dismiss();
        // systolic / diastolic
        List<EditText> fields = AppDriver.views(add.findViewById(R.id.wp_flowsheet_add_reading_rows_container), EditText.class);
        String[] values = {"133", "85"};
        for (int i = 0; i < values.length; i++) {
            fields.get(i).requestFocus();
            fields.get(i).setText(values[i]);
        }
        shadowOf(add).clickMenuItem(R.id.wp_tmh_save_readings);
        // The add screen finishing marks the save as done before the store is read.
        AppDriver.waitUntil(add::isFinishing);
        String kept = AppDriver.server.store().byId("flowsheets", "F1").toString();
        // The quote and closing bracket require each value to end a list in the stored record, not
        // merely appear in it.
        assertTrue(kept, kept.contains("\"133\"]") && kept.contains("\"85\"]"));
        // back on the flowsheet, the new reading is the last one
        shadowOf(flowsheet).receiveResult(shadowOf(flowsheet).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        AppDriver.settle(1000);
        String screen = AppDriver.screen(flowsheet);
        // The trailing newline keeps 85 from matching a longer value that starts with 85.
        assertTrue(screen, screen.contains("133\n/\n85\n"));
    }

    @Test
    public void aTappedReadingOpensFromTheIntentADeviceHandsOn() throws Exception {
        Activity row = openRow("Systolic");
        assertTrue(AppDriver.screen(row), AppDriver.tap(row, "128"));
        // The tap's intent is captured rather than run, so it can be rebuilt below.
        Intent intent = shadowOf(row).getNextStartedActivityForResult().intent;
        // a device parcels the started intent, the reading (the server gave no original time) with it
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(intent.getExtras());
        // The parcel is rewound to 0 so reading starts at the bundle just written; the test's
        // class loader lets parcelable extras be rebuilt.
        parcel.setDataPosition(0);
        // Copying the intent keeps its target while only the extras are swapped for the parcelled
        // ones.
        Activity edit = AppDriver.launch(new Intent(intent).replaceExtras(parcel.readBundle(getClass().getClassLoader())));
        parcel.recycle();
        String screen = AppDriver.screen(edit);
        assertTrue(screen, screen.contains("128\n") && screen.contains("82\n"));
    }

    @Test
    public void aSaveAfterAFailedDeleteSavesTheReadings() throws Exception {
        Activity row = openRow("Systolic");
        assertTrue(AppDriver.screen(row), AppDriver.tap(row, "128"));
        Activity edit = AppDriver.next(5000);
        // Delete readings, confirmed: the server deletes nothing and the error shows
        assertTrue(AppDriver.screen(edit), AppDriver.tap(edit, edit.getString(R.string.wp_flowsheet_delete_readings_dialog_title)));
        AppDriver.settle(500);
        assertTrue(AppDriver.tap(ShadowDialog.getLatestDialog(), edit.getString(R.string.wp_flowsheet_delete_readings_dialog_positive)));
        String fail = edit.getString(R.string.wp_flowsheet_addreadingfail);
        // Waits until the newest dialog shows the failure text; the assertion after it prints
        // AppDriver.logs if it is missing.
        AppDriver.waitUntil(() -> AppDriver.screen(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(fail));
        assertTrue(AppDriver.logs(), AppDriver.screen(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(fail));
        ShadowDialog.getLatestDialog().dismiss();
        // new values, saved: a save, not the failed delete
        List<EditText> fields = AppDriver.views(edit.findViewById(R.id.wp_flowsheet_add_reading_rows_container), EditText.class);
        // Fields 0 and 1 are systolic and diastolic, in container order.
        fields.get(0).setText("129");
        fields.get(1).setText("83");
        shadowOf(edit).clickMenuItem(R.id.wp_tmh_save_readings);
        AppDriver.waitUntil(edit::isFinishing);
        // The saved toast shows the save ran and was not treated as the failed delete.
        assertEquals(edit.getString(R.string.wp_flowsheet_addreadingsaved), ShadowToast.getTextOfLatestToast());
    }

    /** Signs in and opens the row's readings from the Blood Pressure flowsheet. */
    private static Activity openRow(String name) throws Exception {
        Activity flowsheet = openFlowsheet("Blood Pressure");
        assertTrue(AppDriver.screen(flowsheet), AppDriver.tap(flowsheet, name));
        Activity row = AppDriver.next(5000);
        // Gives the row screen a second to load its readings before callers read it.
        AppDriver.settle(1000);
        return row;
    }

    /** Signs in and opens the flowsheet from home: track my health, then the flowsheet. */
    private static Activity openFlowsheet(String name) throws Exception {
        Activity home = AppDriver.signIn();
        assertTrue(AppDriver.screen(home), AppDriver.tap(home, "Track my health"));
        Activity list = AppDriver.next(5000);
        // Waits for the flowsheet's name, so the tap below finds it once the list has loaded.
        AppDriver.waitForText(list, name, 3000);
        assertTrue(AppDriver.screen(list), AppDriver.tap(list, name));
        Activity flowsheet = AppDriver.next(5000);
        AppDriver.settle(1000);
        return flowsheet;
    }

    /** A screen that holds the range tabs and hears the range chosen, as the flowsheet screens do. */
    public static class RangeHost extends FragmentActivity implements DayWeekMonthYearFragment.DayWeekMonthYearListener {
        @Override
        public void onPeriodSelected(DayWeekMonthYear period) {
        }
    }
}
