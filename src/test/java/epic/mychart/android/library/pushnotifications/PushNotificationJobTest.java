/*
 * Signs in, builds a Firebase RemoteMessage and hands it straight to the app's messaging service.
 * The message's payload JSON carries the alert text, a title, a customer ID made from the
 * signed-in server's org id, and a notification ID. The test then checks the one posted
 * notification's text and title and starts NotificationActivity from the notification's saved
 * content intent. Finally it follows the chain of started activities until the account settings
 * screen appears.
 */
package epic.mychart.android.library.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.springboard.DeepLinkMainActivity;
import epic.mychart.android.library.utilities.Session;
import org.melledex.myeisenhower.AppDriver;

/** A push notification message (as Firebase delivers it) is shown to the user; its tap opens the screen the server names for it. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationJobTest {

    @Test
    public void aPushNotificationIsShownAndItsTapOpensTheScreenItNames() throws Exception {
        AppDriver.signIn();
        // The customer ID takes the current server's org id from Session, so signIn above must
        // have run for Session to hold a server.
        String payload = "{\"alert\":\"Your account settings changed\",\"messageTitle\":\"MyChart\","
                + "\"customerID\":\"EH-" + Session.getServer().getOrgId() + "\",\"notificationID\":\"PN-1\"}";
        RemoteMessage message = new RemoteMessage.Builder("app@fcm.googleapis.com").addData("payload", payload).build();
        CustomFcmListenerService service = Robolectric.setupService(CustomFcmListenerService.class);
        // Clearing the queue of started activities first means the loop below sees only activities
        // that the message and the notification's tap start.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        service.onMessageReceived(message);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Your account settings changed", shadowOf(notification).getContentText().toString());
        assertEquals("MyChart", shadowOf(notification).getContentTitle().toString());

        // the tap opens the screen the server names for PN-1 (its deep link: account settings); this
        // app is a host of the library (self-submitted): the library hands the link to the app, which opens MyChart
        Robolectric.buildActivity(NotificationActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
        // Polls up to 100 times. An empty queue runs the looper for 100 ms, and a
        // DeepLinkMainActivity is launched so it can pass the link on. The account settings
        // activity ends the test, and any other activity is dropped. If nothing matches, about 10
        // s of looper time pass before the AssertionError below.
        for (int t = 0; t < 100; t++) {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started == null) {
                AppDriver.settle(100);
            } else if (DeepLinkMainActivity.class.getName().equals(started.getComponent().getClassName())) {
                AppDriver.launch(DeepLinkMainActivity.class, started);
            } else if (AccountSettingsActivity.class.getName().equals(started.getComponent().getClassName())) {
                String screen = AppDriver.screen(AppDriver.launch(AccountSettingsActivity.class, started));
                assertTrue(screen, screen.contains("jane.doe@example.org"));
                return;
            }
        }
        throw new AssertionError("the notification's tap opened no account settings");
    }
}
