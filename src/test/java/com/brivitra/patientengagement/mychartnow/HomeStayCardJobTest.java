package com.brivitra.patientengagement.mychartnow;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melledex.myeisenhower.AppDriver;
import org.robolectric.RobolectricTestRunner;

import com.brivitra.patientengagement.mychartnow.activities.MyChartNowWelcomePopupActivity;

/**
 * The hospital stay's welcome after sign-in, and the stay's card on home opening its Continuing
 * care and Requests, as the Now screen does.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeStayCardJobTest {

    @Test
    public void continuingCareAndRequestsOpenFromTheHomeCard() throws Exception {
        Activity home = AppDriver.signIn();
        // Each pair is the label tapped on home and the path segment its page loads under the
        // server's /MyChart/web/.
        for (String[] feature : new String[][]{{"Continuing care", "continuingcare"}, {"Requests", "requests"}}) {
            assertTrue(feature[0] + " not on home:\n" + AppDriver.screen(home), AppDriver.tap(home, feature[0]));
            // Waits up to 5000 ms for the next activity and gives null if none opens.
            Activity page = AppDriver.next(5000);
            assertNotNull("no " + feature[0] + " screen", page);
            AppDriver.settle(2000);
            // a web page draws nothing here (its WebView has no size): judged by the url it loads
            WebView web = page.findViewById(com.brivitra.patientengagement.core.R.id.wp_mychart_webview);
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(feature[0] + ": " + url, url.startsWith(AppDriver.server.url() + "/MyChart/web/" + feature[1]));
            // Closed so the next feature is tapped on home again.
            page.finish();
        }
    }

    @Test
    public void theStaysWelcomeGreetsAfterSignInAndDoneReturnsHome() throws Exception {
        // home opens the welcome on its own (signIn() sets it aside): sign in up to it
        AppDriver.typeAndLogIn(AppDriver.start(), "jdoe", "secret1");
        Activity home = null;
        Activity welcome = AppDriver.next(15000);
        // Steps past every activity opened before the welcome and keeps the last one as home. The
        // welcome ends up null if nothing more opens within 15000 ms.
        for (; welcome != null && !(welcome instanceof MyChartNowWelcomePopupActivity); welcome = AppDriver.next(15000)) {
            home = welcome;
        }
        assertNotNull("no welcome after sign-in", welcome);
        String screen = AppDriver.screen(welcome);
        assertTrue(screen, screen.contains(", Jane Doe\n") && screen.contains("Welcome to Your Hospital Stay."));
        // its Done (a drawn button that names itself by its description)
        View done = welcome.findViewById(R.id.doneButton);
        assertTrue("no Done seen\n" + screen, AppDriver.seen(done) && "Done".contentEquals(done.getContentDescription()));
        done.performClick();
        assertTrue("Done left the welcome open", welcome.isFinishing());
        // Robolectric does not hand a finished activity's result back by itself, so the welcome's
        // result is delivered to home here.
        shadowOf(home).receiveResult(welcome.getIntent(), shadowOf(welcome).getResultCode(), null);
        AppDriver.settle(1000);
        assertTrue(AppDriver.isHome(home) && AppDriver.screen(home).contains("Your Hospital Stay"));
    }
}
