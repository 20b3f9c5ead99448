package com.brivitra.patientengagement.infectioncontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melledex.myeisenhower.AppDriver;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * COVID-19 quick access: "Turn on" at the end of the status screen's offer gets a token from the
 * server, and the status shows quick access on (its own class: the offer is shown once a device).
 */
@RunWith(RobolectricTestRunner.class)
public class CovidQuickAccessJobTest {

    /** Home, "COVID-19", "Learn more", the offer's pages, "Turn on": returns the status screen. */
    static Activity turnOnQuickAccess(Activity home) throws Exception {
        assertTrue(AppDriver.screen(home), AppDriver.tap(home, "COVID-19"));
        Activity status = AppDriver.next(5000);
        AppDriver.waitForText(status, "Learn more", 5000);
        assertTrue(AppDriver.screen(status), AppDriver.tap(status, "Learn more"));
        AppDriver.settle(1000);
        // Taps Next until it is no longer there, at most 6 times, so a Next that never goes away
        // cannot loop forever.
        for (int i = 0; i < 6 && AppDriver.tap(status, "Next"); i++) {
            AppDriver.settle(500);
        }
        // "Turn on" is on the offer's last page.
        assertTrue(AppDriver.screen(status), AppDriver.tap(status, "Turn on"));
        return status;
    }

    @Test
    public void turningQuickAccessOnAtTheOffersEndKeepsATokenAndShowsItOn() throws Exception {
        Activity status = turnOnQuickAccess(AppDriver.signIn());
        String text = AppDriver.waitForText(status, "Show my COVID-19 status before login", 5000);
        // A toast confirms the change.
        assertEquals("COVID-19 status is now shown before you log in.", ShadowToast.getTextOfLatestToast());
        // the server keeps the token it gave, and the status shows quick access on
        String tokens = String.valueOf(AppDriver.server.store().user("jdoe").get("restrictedAccessTokens"));
        assertTrue(tokens, tokens.contains("\"token\":\"RESTRICTED-"));
        // The switch is found by its own text.
        SwitchCompat preview = (SwitchCompat) AppDriver.find(status.getWindow().getDecorView(), "Show my COVID-19 status before login");
        assertTrue(text, preview != null && preview.isChecked());
    }
}
