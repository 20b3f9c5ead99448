package epic.mychart.android.library.passcode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.LoginActivity;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.ThisDeviceUtil;
import org.melledex.myeisenhower.AppDriver;

/** Setting a passcode in account settings, then signing in with it. */
@RunWith(RobolectricTestRunner.class)
public class PasscodeJobTest {

    private static final int[] DIGITS = {R.id.Passcode_Button1, R.id.Passcode_Button9, R.id.Passcode_Button7, R.id.Passcode_Button3};

    @Test
    public void aPasscodeSetInAccountSettingsSignsInNextTime() throws Exception {
        AppDriver.signIn();
        Activity settings = AppDriver.launch(AccountSettingsActivity.class,
                AccountSettingsActivity.createPasscodeImmediateIntent(RuntimeEnvironment.getApplication()));
        AppDriver.settle(3000);
        // the password check screen answers with the password the person typed
        Intent verify = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(settings).receiveResult(verify, Activity.RESULT_OK, AccountSettingsActivity.createPasswordResultIntent("secret1"));
        Activity passcode = AppDriver.next(5000);
        System.out.println("== " + passcode.getClass().getName() + "\n" + AppDriver.screen(passcode));
        for (int round = 0; round < 2; round++) {
            for (int digit : DIGITS) {
                passcode.findViewById(digit).performClick();
            }
            AppDriver.settle(500);
        }
        AppDriver.settle(3000);
        assertEquals(true, passcode.isFinishing());

        // next time: the login screen's keypad checks the passcode kept for the organization and signs in with the device's token
        WebServer org = AppDriver.organizations().get(0);
        assertEquals("1973", ThisDeviceUtil.getPasscodeForUser(org.getServerId()));
        SessionUtil.clearSession(RuntimeEnvironment.getApplication());
        assertEquals(AuthenticationService.LoginResult.Success, AppDriver.login(host -> AuthenticationService.loginWithSecondaryMethod(
                host, "jdoe", ThisDeviceUtil.getTokenForUser(org.getServerId()), org, LoginActivity.SecondaryLoginMethod.PASSCODE, 1)));
    }
}
