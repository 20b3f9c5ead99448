/*
 * Checks the idle time-out by moving the main looper's clock instead of waiting in real time. At
 * 29 idle minutes the session must still be open; two minutes more, 31 in total, must end it.
 */
package epic.mychart.android.library.idletimer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import org.melledex.myeisenhower.AppDriver;

/** The idle time-out: the server's device time-out (30 minutes for jdoe) logs an idle user out. */
@RunWith(RobolectricTestRunner.class)
public class IdleTimeoutJobTest {

    @Test
    public void anIdleUserIsLoggedOutAfterTheDeviceTimeout() throws Exception {
        AppDriver.signIn();
        AppDriver.launch(AccountSettingsActivity.class, AccountSettingsActivity.createIntent(RuntimeEnvironment.getApplication()));
        // Empties the record of started activities so that it holds only what starts after this
        // point.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // idleFor moves the paused main looper's clock forward and runs every task that falls due
        // in that span, so delayed time-out callbacks fire at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        AppDriver.settle(1000);
        // Twenty-nine minutes is one short of the limit, so the user must still be logged in.
        assertTrue("logged out before the time-out", SessionUtil.isLoggedIn());

        // Two more minutes bring the total to 31, past the limit; the 3000 ms settle below lets
        // the logout finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        AppDriver.settle(3000);
        assertFalse("still logged in after the time-out", SessionUtil.isLoggedIn());
    }
}
