/*
 * Signs in, opens account settings as the host screen and calls SessionUtil.logout on it directly.
 * It then checks three results: the app is no longer logged in, the server store has dropped the
 * user's session, and the next activity started is SplashActivity.
 */
package epic.mychart.android.library.logout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.prelogin.SplashActivity;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import org.melledex.myeisenhower.AppDriver;

/** Logging out (as a screen's log out does) ends the server session and goes back to the login start. */
@RunWith(RobolectricTestRunner.class)
public class LogoutJobTest {

    @Test
    public void logoutEndsTheServerSessionAndReturnsToLogin() throws Exception {
        AppDriver.signIn();
        // Confirms that sign-in opened a server session, so the later false result proves that
        // logout closed it.
        assertTrue(AppDriver.server.store().hasSession("jdoe"));
        Activity settings = AppDriver.launch(AccountSettingsActivity.class, AccountSettingsActivity.createIntent(RuntimeEnvironment.getApplication()));
        // Clears the started-activity queue so getNextStartedActivity below returns what the
        // logout starts and not the settings launch.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        SessionUtil.logout(settings, true, false);
        // Leaves three seconds for the logout's server call and its activity start to finish.
        AppDriver.settle(3000);

        assertFalse(SessionUtil.isLoggedIn());
        assertFalse("the server session is still open", AppDriver.server.store().hasSession("jdoe"));
        // Returns null if nothing was started, in which case the next line throws instead of
        // failing its assertion.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
    }
}
