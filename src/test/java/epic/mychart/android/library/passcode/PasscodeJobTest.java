package epic.mychart.android.library.passcode;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melledex.myeisenhower.AppDriver;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.prelogin.LoginActivity;
import epic.mychart.android.library.prelogin.PreferredProvidersActivity;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * The classic login (the directory's UseNewLoginPage off): signing in with the password, setting
 * a passcode in account settings, and signing in with it the next time.
 */
@RunWith(RobolectricTestRunner.class)
public class PasscodeJobTest {

    /** Runs the screens the app opens until home. */
    private static Activity home() throws Exception {
        for (int i = 0; i < 6; i++) {
            Activity opened = AppDriver.next(15000);
            assertNotNull("no home screen: " + AppDriver.logs(), opened);
            if (AppDriver.isHome(opened)) {
                return opened;
            }
        }
        throw new AssertionError("no home screen");
    }

    @Test
    public void classicLoginSignsInWithThePasswordAndNextTimeWithThePasscode() throws Exception {
        AppDriver.startServer().useNewLoginPage = false;
        Activity login = AppDriver.start();
        assertTrue(login.getClass().getName(), login instanceof LoginActivity);
        // the first time the person has no organizations yet: the login opens their list, which opens the search
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<PreferredProvidersActivity> organizations = Robolectric.buildActivity(PreferredProvidersActivity.class, chooser).setup();
        Activity search = AppDriver.next(5000);
        assertTrue(AppDriver.screen(search), AppDriver.tap(search, "Example Health"));
        // the chosen organization goes to the list, which hands it to the login and closes
        shadowOf(organizations.get()).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        ShadowActivity chosen = shadowOf(organizations.get());
        organizations.pause().stop().destroy();
        shadowOf(login).receiveResult(chooser, chosen.getResultCode(), chosen.getResultIntent());
        AppDriver.settle(2000);
        List<EditText> fields = AppDriver.views(login.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText("jdoe");
        fields.get(1).setText("secret1");
        assertTrue(AppDriver.screen(login), AppDriver.tap(login, "Log in"));
        home();

        // a passcode set in account settings (the password check answers with the password the person typed)
        Activity settings = AppDriver.launch(AccountSettingsActivity.class,
                AccountSettingsActivity.createPasscodeImmediateIntent(RuntimeEnvironment.getApplication()));
        Intent verify = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(settings).receiveResult(verify, Activity.RESULT_OK, AccountSettingsActivity.createPasswordResultIntent("secret1"));
        Activity passcode = AppDriver.next(5000);
        for (int round = 0; round < 2; round++) {
            for (String digit : new String[] {"1", "9", "7", "3"}) {
                assertTrue(AppDriver.screen(passcode), AppDriver.tap(passcode, digit));
            }
            AppDriver.settle(500);
        }
        AppDriver.settle(2000);
        assertTrue(passcode.isFinishing());

        // next time: the login of the chosen organization offers the passcode keypad
        SessionUtil.clearSession(RuntimeEnvironment.getApplication());
        login = AppDriver.start();
        String text = AppDriver.screen(login);
        assertTrue(text, text.contains("Example Health") && text.contains("Passcode"));
        for (String digit : new String[] {"1", "9", "7", "3"}) {
            assertTrue(AppDriver.screen(login), AppDriver.tap(login, digit));
        }
        // home as after the password: the hospital stay's card above the features
        Activity home = home();
        String screen = AppDriver.waitForText(home, "Your Hospital Stay", 5000);
        assertTrue(screen, screen.contains("Your Hospital Stay"));
    }
}
