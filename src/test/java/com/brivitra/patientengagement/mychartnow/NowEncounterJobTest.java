/*
 * Tests the Now screen end to end through AppDriver. Every test starts signed in, because setUp
 * runs signIn. Each opens the screen through openNow with the same intent the home menu builds,
 * then reads the text or taps views. The horizontal timeline only binds its visible items, so
 * tests scroll to each position and settle before reading or clicking an item. Taps that open
 * another screen are followed with AppDriver.next, and the new screen is judged by its text or by
 * the URL its web view loaded.
 */
package com.brivitra.patientengagement.mychartnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melledex.myeisenhower.AppDriver;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.brivitra.patientengagement.mychartnow.activities.MyChartNowWelcomePopupActivity;

import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

/**
 * Jane's current inpatient encounter ("Now"), opened from home the way the app opens it, with its
 * schedule, medication administrations and encounter features (continuing care and requests among
 * them) from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class NowEncounterJobTest {

    /**
     * Set again in setUp before each test, and used to build intents and to read the activities
     * the app started.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppDriver.signIn();
    }

    /** The Now screen as the home menu opens it, settled. */
    private Activity openNow() throws Exception {
        // A null intent means the signed-in patient has no Now screen, so the test fails here
        // rather than on launch.
        Intent intent = SpringboardFeatureItem.createIntent(app, BaseFeatureType.MYCHART_NOW_HOME);
        assertNotNull("no Now screen for Jane", intent);
        // The 3000 ms settle gives the screen time to load its content before any test reads it.
        Activity now = AppDriver.launch(intent);
        AppDriver.settle(3000);
        return now;
    }

    @Test
    public void nowShowsTheInpatientStayWithItsSchedule() throws Exception {
        Activity now = openNow();
        String text = AppDriver.screen(now);
        // the timeline scrolls sideways: read each of its events in turn
        RecyclerView timeline = AppDriver.views(now.getWindow().getDecorView(), RecyclerView.class).get(0);
        StringBuilder events = new StringBuilder();
        for (int i = 0; i < timeline.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition returns null for an item that is not laid out, so
            // each position is scrolled to and settled before its view is read. The texts are
            // joined with '|' so an assertion can search all events at once.
            timeline.scrollToPosition(i);
            AppDriver.settle(100);
            events.append(AppDriver.screen(timeline.findViewHolderForAdapterPosition(i).itemView)).append('|');
        }
        System.out.println("== now\n" + text + "\n== timeline\n" + events);
        assertTrue(text, text.contains("Your Hospital Stay") && text.contains("Admitted") && text.contains("Continuing care")
                && text.contains("Requests"));
        assertTrue(events.toString(), events.toString().contains("Vital signs") && events.toString().contains("Chest X-ray"));
    }

    @Test
    public void timelineMedicationAdministrationShowsItsDetails() throws Exception {
        Activity now = openNow();
        RecyclerView timeline = AppDriver.views(now.getWindow().getDecorView(), RecyclerView.class).get(0);
        // the day's first event is the morning's ceftriaxone administration
        timeline.scrollToPosition(0);
        AppDriver.settle(500);
        // The Activity returned by next is the one this click started.
        timeline.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity details = AppDriver.next(5000);
        assertNotNull("no details screen", details);
        AppDriver.settle(2000);
        String text = AppDriver.screen(details);
        System.out.println("== med admin\n" + text);
        assertTrue(text, text.contains("Ceftriaxone 1 g in sodium chloride 0.9% 50 mL IVPB") && text.contains("Dr. Ben Ortiz"));
    }

    @Test
    public void timelineAppointmentShowsItsDetails() throws Exception {
        Activity now = openNow();
        RecyclerView timeline = AppDriver.views(now.getWindow().getDecorView(), RecyclerView.class).get(0);
        // the timeline scrolls sideways: to tomorrow's X-ray
        View xray = null;
        // The loop stops at the first event whose text contains "Chest X-ray". Non-matching events
        // set xray back to null so the search goes on. If nothing matches, xray stays null and the
        // assertion below fails.
        for (int i = 0; xray == null && i < timeline.getAdapter().getItemCount(); i++) {
            timeline.scrollToPosition(i);
            AppDriver.settle(100);
            View event = timeline.findViewHolderForAdapterPosition(i).itemView;
            xray = AppDriver.screen(event).contains("Chest X-ray") ? event : null;
        }
        assertNotNull("no Chest X-ray on the timeline", xray);
        xray.performClick();
        Activity details = AppDriver.next(5000);
        assertNotNull("no details screen", details);
        // Waits up to 5000 ms for the exam name, since the details may arrive after the screen
        // opens.
        String text = AppDriver.waitForText(details, "XR chest 2 views", 5000);
        assertTrue(text, text.contains("Dr. Alice Grant") && text.contains("Take off jewelry and anything metal above the waist."));
    }

    @Test
    public void continuingCareAndRequestsOpenFromNow() throws Exception {
        Activity now = openNow();
        for (String[] feature : new String[][]{{"Continuing care", "continuingcare"}, {"Requests", "requests"}}) {
            assertTrue(feature[0] + " not on the Now screen", AppDriver.tap(now, feature[0]));
            Activity page = AppDriver.next(5000);
            assertNotNull("no " + feature[0] + " screen", page);
            AppDriver.settle(2000);
            WebView web = AppDriver.webView(page);
            String url = shadowOf(web).getLastLoadedUrl();
            // the page of the feature, with the signed-in user's login token
            assertTrue(feature[0] + ": " + url, url.startsWith(AppDriver.server.url() + "/MyChart/web/" + feature[1] + "?") && url.contains("token=LT"));
            page.finish();
        }
    }

    @Test
    public void welcomeShowsOnceAfterTheScreenTurns() throws Exception {
        openNow();
        // Takes the next intent the app asked to start after the Now screen opened, and expects it
        // to be the stay's welcome. The welcome is then built from that intent with its own
        // controller.
        Intent welcome = shadowOf(app).getNextStartedActivity();
        assertNotNull("no welcome for the stay", welcome);
        ActivityController<MyChartNowWelcomePopupActivity> popup = Robolectric.buildActivity(MyChartNowWelcomePopupActivity.class, welcome).setup();
        AppDriver.settle(500);
        // recreate goes through the configuration-change path, as turning the screen does. Exactly
        // one fragment afterwards means the welcome is not added a second time when the activity
        // is recreated.
        popup.recreate();
        AppDriver.settle(500);
        assertEquals(1, popup.get().getSupportFragmentManager().getFragments().size());
    }
}
