package epic.mychart.android.library.trackmyhealth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.melledex.myeisenhower.AppDriver;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.graphics.GraphView;

/**
 * The track-my-health jobs through the app's own screens and web services, signed in as jdoe
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackMyHealthJobTest {

    @Test
    public void flowsheetsFromTheServerAreListed() throws Exception {
        AppDriver.signIn();
        Activity activity = AppDriver.launch(TrackMyHealthActivity.class, TrackMyHealthActivity.createIntent(RuntimeEnvironment.getApplication()));
        String screen = AppDriver.waitForText(activity, "Weight", 3000);
        assertTrue(screen, screen.contains("Blood Pressure") && screen.contains("Weight"));
    }

    @Test
    public void aFlowsheetShowsItsLastReadingGraphAndReadings() throws Exception {
        Activity flowsheet = openFlowsheet("Weight");
        String screen = AppDriver.screen(flowsheet);
        GraphView graph = flowsheet.findViewById(R.id.wp_flowsheet_graph);
        assertTrue(screen, screen.contains("169") && graph.isDataViewReady());
        // the row opens its readings, listed under their graph
        clickable(flowsheet.findViewById(R.id.wp_flowsheet_detail_name)).performClick();
        Activity row = AppDriver.next(5000);
        screen = AppDriver.screen(row);
        graph = row.findViewById(R.id.wp_flowsheet_row_graph);
        assertTrue(screen, screen.contains("Weight (lb)") && screen.contains("169") && graph.isDataViewReady());
    }

    @Test
    public void addingAReadingIsCheckedKeptByTheServerAndShown() throws Exception {
        Activity flowsheet = openFlowsheet("Blood Pressure");
        flowsheet.findViewById(R.id.wp_add_readings).performClick();
        Activity add = AppDriver.next(5000);
        // saving nothing shows the reading code's check, and nothing is sent
        shadowOf(add).clickMenuItem(R.id.wp_tmh_save_readings);
        AppDriver.settle(500);
        String dialog = AppDriver.screen(ShadowDialog.getLatestDialog().getWindow().getDecorView());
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
        AppDriver.waitUntil(add::isFinishing);
        String kept = AppDriver.server.store().byId("flowsheets", "F1").toString();
        assertTrue(kept, kept.contains("\"133\"]") && kept.contains("\"85\"]"));
        // back on the flowsheet, the new reading is the last one
        shadowOf(flowsheet).receiveResult(shadowOf(flowsheet).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        AppDriver.settle(1000);
        String screen = AppDriver.screen(flowsheet);
        assertTrue(screen, screen.contains("133\n/\n85\n"));
    }

    /** Signs in and opens the flowsheet from home: track my health, then the flowsheet. */
    private static Activity openFlowsheet(String name) throws Exception {
        Activity home = AppDriver.signIn();
        assertTrue(AppDriver.screen(home), AppDriver.tap(home, "Track my health"));
        Activity list = AppDriver.next(5000);
        AppDriver.waitForText(list, name, 3000);
        assertTrue(AppDriver.screen(list), AppDriver.tap(list, name));
        Activity flowsheet = AppDriver.next(5000);
        AppDriver.settle(1000);
        return flowsheet;
    }

    /** The view or its nearest clickable parent. */
    private static View clickable(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }
}
