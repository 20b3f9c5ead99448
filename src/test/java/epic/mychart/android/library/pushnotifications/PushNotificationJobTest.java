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
import epic.mychart.android.library.accountsettings.SignedIn;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.utilities.Session;

/** A push notification message (as Firebase delivers it) is shown to the user. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationJobTest {

    @Test
    public void aPushNotificationMessageIsShown() throws Exception {
        assertEquals(AuthenticationService.LoginResult.Success, SignedIn.signIn("secret1"));
        String payload = "{\"alert\":\"Your account settings changed\",\"messageTitle\":\"MyChart\","
                + "\"customerID\":\"EH-" + Session.getServer().getOrgId() + "\",\"notificationID\":\"PN-1\"}";
        RemoteMessage message = new RemoteMessage.Builder("app@fcm.googleapis.com").addData("payload", payload).build();
        CustomFcmListenerService service = Robolectric.setupService(CustomFcmListenerService.class);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        service.onMessageReceived(message);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Your account settings changed", shadowOf(notification).getContentText().toString());
        assertEquals("MyChart", shadowOf(notification).getContentTitle().toString());
    }
}
