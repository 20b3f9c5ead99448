package com.brivitra.patientengagement.mychartnow;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melledex.myeisenhower.AppDriver;
import org.robolectric.RobolectricTestRunner;

/** The hospital-stay card on home opens its Continuing care and Requests, as the Now screen does. */
@RunWith(RobolectricTestRunner.class)
public class HomeStayCardJobTest {

    @Test
    public void continuingCareAndRequestsOpenFromTheHomeCard() throws Exception {
        Activity home = AppDriver.signIn();
        for (String[] feature : new String[][]{{"Continuing care", "continuingcare"}, {"Requests", "requests"}}) {
            assertTrue(feature[0] + " not on home:\n" + AppDriver.screen(home), AppDriver.tap(home, feature[0]));
            Activity page = AppDriver.next(5000);
            assertNotNull("no " + feature[0] + " screen", page);
            AppDriver.settle(2000);
            // a web page draws nothing here (its WebView has no size): judged by the url it loads
            WebView web = page.findViewById(com.brivitra.patientengagement.core.R.id.wp_mychart_webview);
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(feature[0] + ": " + url, url.startsWith(AppDriver.server.url() + "/MyChart/web/" + feature[1]));
            page.finish();
        }
    }
}
