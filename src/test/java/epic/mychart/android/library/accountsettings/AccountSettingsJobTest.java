package epic.mychart.android.library.accountsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.prelogin.AuthenticationService;
import stubs.server.Store;

/** Account settings: the screen with the user's rows, and the notification preferences read from and saved to the server. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsJobTest {

    @Test
    public void notificationPreferencesAreReadFromAndSavedToTheServer() throws Exception {
        assertEquals(AuthenticationService.LoginResult.Success, SignedIn.signIn("secret1"));
        Activity settings = SignedIn.accountSettings();
        String screen = SignedIn.screen(settings);
        System.out.println("== settings\n" + screen);
        assertTrue(screen, screen.contains("jane.doe@example.org"));
        assertTrue(screen, screen.contains(settings.getString(R.string.wp_personalize_title)));

        settings.findViewById(R.id.wp_update_container).performClick();
        Activity preferences = SignedIn.next(5000);
        System.out.println("== " + preferences.getClass().getName() + "\n" + SignedIn.screen(preferences));
        ((EditText) preferences.findViewById(R.id.wp_email_edittext)).setText("jane@example.net");
        ((EditText) preferences.findViewById(R.id.wp_phone_edittext)).setText("608-555-0100");
        preferences.findViewById(R.id.wp_notification_savebutton).performClick();
        SignedIn.settle(3000);
        Store store = SignedIn.server.store();
        assertEquals("jane@example.net", store.patient("p1").get("email").getAsString());
    }
}
