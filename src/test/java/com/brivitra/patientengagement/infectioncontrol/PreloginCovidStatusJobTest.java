package com.brivitra.patientengagement.infectioncontrol;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melledex.myeisenhower.AppDriver;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import epic.mychart.android.library.utilities.SessionUtil;

/**
 * COVID-19 status before login: with a passcode set on the classic login, "Turn on" on the status
 * screen's offer keeps a token; after logging out the login screen shows the person's status card
 * (its details and barcodes sheets), and the password login below it still signs in.
 */
@RunWith(RobolectricTestRunner.class)
public class PreloginCovidStatusJobTest {

    /** Types jdoe / secret1 into the classic login's fields and taps "Log in". */
    private static void logIn(Activity login) {
        // The first two fields are the username and then the password.
        List<EditText> fields = AppDriver.views(login.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText("jdoe");
        fields.get(1).setText("secret1");
        assertTrue(AppDriver.screen(login), AppDriver.tap(login, "Log in"));
    }

    /** Classic login as jdoe with a passcode set and COVID-19 quick access turned on; returns the status screen. */
    private static Activity signInWithPasscodeAndQuickAccess() throws Exception {
        Activity login = AppDriver.classicLogin();
        logIn(login);
        Activity home = AppDriver.home(login);
        // The passcode is set before quick access is turned on, as this scenario needs.
        AppDriver.setPasscode("1973");
        Activity status = CovidQuickAccessJobTest.turnOnQuickAccess(home);
        AppDriver.waitForText(status, "Show my COVID-19 status before login", 5000);
        return status;
    }

    /** Logs out as a screen's log out does and returns the login screen the app opens. */
    private static Activity logOut(Activity from) throws Exception {
        // Earlier started activities are cleared, so next() returns the splash the logout opens.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        SessionUtil.logout(from, true, false);
        AppDriver.settle(3000);
        // Log out opens the splash first, then the login.
        Activity splash = AppDriver.next(5000);
        assertNotNull(AppDriver.logs(), splash);
        Activity login = AppDriver.next(15000);
        assertNotNull(AppDriver.screen(splash) + AppDriver.logs(), login);
        return login;
    }

    @Test
    public void afterLogOutTheLoginShowsTheStatusItsSheetsAndThePasswordLoginStillWorks() throws Exception {
        Activity status = signInWithPasscodeAndQuickAccess();
        Activity login = logOut(status);
        String text = AppDriver.waitForText(login, "COVID-19 status for Jane Doe", 10000);
        assertTrue(text, text.contains("Fully vaccinated") && text.contains("Show details") && text.contains("Show QR codes"));

        // the card's details sheet: the vaccine doses
        assertTrue(text, AppDriver.tap(login, "Show details"));
        AppDriver.settle(1000);
        Dialog sheet = ShadowDialog.getLatestDialog();
        String details = AppDriver.screen(sheet.getWindow().getDecorView());
        // The details show the doses and the latest test.
        assertTrue(details, sheet.isShowing() && details.contains("Fully vaccinated (2 of 2 doses)") && details.contains("Dose 2 given") && details.contains("Tested 3 days ago"));
        sheet.dismiss();
        AppDriver.settle(500);

        // its barcodes sheet: the vaccinations' code, drawn from what the server sent
        assertTrue(text, AppDriver.tap(login, "Show QR codes"));
        // Longer wait: the barcode is drawn from the server's data.
        AppDriver.settle(2000);
        sheet = ShadowDialog.getLatestDialog();
        String barcodes = AppDriver.screen(sheet.getWindow().getDecorView());
        assertTrue(barcodes + AppDriver.logs(), sheet.isShowing() && barcodes.contains("Show these codes to have them scanned."));
        ImageView code = sheet.findViewById(R.id.wp_covid_barcode_card_image);
        // The code must be on screen and have an image.
        assertTrue(barcodes, code != null && AppDriver.seen(code) && code.getDrawable() != null);
        sheet.dismiss();
        AppDriver.settle(500);

        // the password login beside the card still signs in
        View keyboard = login.findViewById(R.id.Passcode_Button_Keyboard);
        // The keyboard button moves from the passcode to the password fields.
        assertTrue(AppDriver.screen(login), AppDriver.seen(keyboard) && keyboard.performClick());
        AppDriver.settle(500);
        logIn(login);
        Activity home = AppDriver.home(login);

        // a token the server no longer holds, the app started anew (its quick access session gone
        // with the process): the card shows why, the login stays
        AppDriver.server.store().user("jdoe").getAsJsonArray("restrictedAccessTokens").asList().clear();
        // The quick access session is dropped as a new process would drop it, so the next login
        // asks the server again.
        ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class)
                .clearCurrentRestrictedAccessSession();
        login = logOut(home);
        // The server no longer holds the token, so the card explains why and the login stays
        // usable.
        text = AppDriver.waitForText(login, "We could not log you in with your saved login.", 10000);
        assertTrue(text, text.contains("Log in with your username and password to view your COVID-19 status.") && text.contains("Example Health"));
    }
}
