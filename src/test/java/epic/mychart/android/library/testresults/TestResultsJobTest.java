/*
 * Signs in before each test and opens the test results list through the springboard intent, then
 * checks that names from the server's results appear. The second test opens a result's detail and
 * checks its component values, the graph views drawn for them and their abnormal flags. It also
 * checks that the server's read flag turned true. Failure messages include the screen text and
 * AppDriver.logs().
 */
package epic.mychart.android.library.testresults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;
import epic.mychart.android.library.testresults.views.TestResultDetailItemGraphableComponent;
import org.melledex.myeisenhower.AppDriver;

/** Test results, as reached from home: the list from the server, and a result's detail. */
@RunWith(RobolectricTestRunner.class)
public class TestResultsJobTest {

    /**
     * Runs before each test, so every test starts from a settled, signed-in home activity.
     */
    @Before
    public void signIn() throws Exception {
        AppDriver.signIn();
    }

    private Activity openList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The intent's component decides which activity class AppDriver launches.
        return AppDriver.launch(SpringboardFeatureItem.createIntent(app, BaseFeatureType.TEST_RESULTS_LIST));
    }

    @Test
    public void listShowsTheServersResults() throws Exception {
        Activity list = openList();
        String screen = AppDriver.waitForText(list, "Hemoglobin A1C", 10000);
        assertTrue(screen + AppDriver.logs(), screen.contains("Lipid Panel") && screen.contains("Hemoglobin A1C")
                && screen.contains("Dr. Alice Grant"));
    }

    @Test
    public void detailShowsComponentsFlagsAndGraph() throws Exception {
        // The precondition that R3 is stored unread makes the last assertion show that opening the
        // detail marked it read.
        assertFalse(AppDriver.server.store().byId("testResults", "R3").get("read").getAsBoolean());
        Activity list = openList();
        AppDriver.waitForText(list, "Hemoglobin A1C", 10000);
        // the oldest lipid panel (the list is newest first: the second "Lipid Panel"), whose LDL was high
        assertTrue("no result row to tap", AppDriver.tap(list, "Lipid Panel", 1));
        Activity detail = AppDriver.next(5000);
        assertNotNull("the result opened no screen", detail);
        String screen = AppDriver.waitForText(detail, "131", 10000);
        assertTrue(screen + AppDriver.logs(), screen.contains("LDL Cholesterol") && screen.contains("131")
                && screen.contains("HDL Cholesterol") && screen.contains("51"));
        // both components have a numeric value and range: each is drawn with its graph, LDL flagged
        List<TestResultDetailItemGraphableComponent> graphs = AppDriver.views(detail.getWindow().getDecorView(), TestResultDetailItemGraphableComponent.class);
        assertEquals(2, graphs.size());
        // The graphs come in screen order, LDL first and HDL second. Only the first one's content
        // description may mention abnormal.
        assertTrue(String.valueOf(graphs.get(0).getContentDescription()), graphs.get(0).getContentDescription().toString().contains("abnormal"));
        assertFalse(String.valueOf(graphs.get(1).getContentDescription()), graphs.get(1).getContentDescription().toString().contains("abnormal"));
        // the server keeps that the result was read
        assertTrue(AppDriver.server.store().byId("testResults", "R3").get("read").getAsBoolean());
    }
}
