package epic.mychart.android.library.passcode;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melledex.myeisenhower.AppDriver;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import epic.mychart.android.library.prelogin.LoginActivity;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * The classic login (the directory's UseNewLoginPage off): signing in with the password after a
 * wrong one (the fields take the retry), setting a passcode in account settings, and signing in
 * with it the next time.
 */
@RunWith(RobolectricTestRunner.class)
public class PasscodeJobTest {

    @Test
    public void classicLoginSignsInWithThePasswordAndNextTimeWithThePasscode() throws Exception {
        Activity login = AppDriver.classicLogin();
        assertTrue(login.getClass().getName(), login instanceof LoginActivity);
        // The fields are in screen order: index 0 is the user name and index 1 is the password.
        List<EditText> fields = AppDriver.views(login.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText("jdoe");
        // a wrong password first: once its error is dismissed the fields take the retry
        fields.get(1).setText("wrong");
        assertTrue(AppDriver.screen(login), AppDriver.tap(login, "Log in"));
        // Waits for the server to refuse the wrong password.
        AppDriver.settle(3000);
        Dialog error = ShadowDialog.getLatestDialog();
        // The error dialog must be showing and dismissed with OK before the fields are checked.
        assertTrue(AppDriver.logs(), error != null && error.isShowing() && AppDriver.tap(error, "OK"));
        AppDriver.settle(500);
        assertTrue("username/password enabled: " + fields.get(0).isEnabled() + "/" + fields.get(1).isEnabled(),
                fields.get(0).isEnabled() && fields.get(1).isEnabled());
        fields.get(1).setText("secret1");
        assertTrue(AppDriver.screen(login), AppDriver.tap(login, "Log in"));
        AppDriver.home(login);

        // a passcode set in account settings
        assertTrue(AppDriver.setPasscode("1973").isFinishing());

        // next time: the login of the chosen organization offers the passcode keypad
        SessionUtil.clearSession(RuntimeEnvironment.getApplication());
        // The session was cleared above, so start shows the login again instead of home.
        login = AppDriver.start();
        String text = AppDriver.screen(login);
        assertTrue(text, text.contains("Example Health") && text.contains("Passcode"));
        // The digits are tapped by their labels and must match the passcode set above. No submit
        // tap follows, so the fourth digit alone has to lead home.
        for (String digit : new String[] {"1", "9", "7", "3"}) {
            assertTrue(AppDriver.screen(login), AppDriver.tap(login, digit));
        }
        // home as after the password: the hospital stay's card above the features
        Activity home = AppDriver.home(login);
        String screen = AppDriver.waitForText(home, "Your Hospital Stay", 5000);
        assertTrue(screen, screen.contains("Your Hospital Stay"));
    }
}
