/*
 * These tests drive the password change from account settings through the real screens against
 * AppDriver's server. They judge the result by the password stored in the server's user record for
 * jdoe. Both tests sign in, tap the settings row, fill the change screen's three text fields and
 * submit. Each resets the stored password in finally to secret1, the current password both tests
 * type in the first field.
 */
package epic.mychart.android.library.accountsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import epic.mychart.android.library.R;
import org.melledex.myeisenhower.AppDriver;

/** Changing the password from account settings: a mistyped confirmation shows the check, a good one changes it on the server (and closes the screen, with a passcode too). */
@RunWith(RobolectricTestRunner.class)
public class PasswordChangeJobTest {

    @Test
    public void theChecksRejectAMismatchAndTheServerTakesTheNewPassword() throws Exception {
        AppDriver.signIn();
        try {
            Activity settings = AppDriver.launch(AccountSettingsActivity.class, AccountSettingsActivity.createIntent(RuntimeEnvironment.getApplication()));
            // The row's text is taken from the view itself, so tapping by text matches whatever
            // string the layout shows.
            String row = ((TextView) settings.findViewById(R.id.wp_change_password_textview)).getText().toString();
            assertTrue(AppDriver.screen(settings), AppDriver.tap(settings, row));
            Activity change = AppDriver.next(5000);
            System.out.println("== " + change.getClass().getName() + "\n" + AppDriver.screen(change));
            // Fields are used in view-tree order: current password, new password, confirmation.
            List<EditText> fields = AppDriver.views(change.getWindow().getDecorView(), EditText.class);
            fields.get(0).setText("secret1");
            fields.get(1).setText("newSecret2");
            // The confirmation differs from the new password, so submitting brings up the mismatch
            // message checked below.
            fields.get(2).setText("newSecret3");
            String submit = change.getString(R.string.wp_settings_password_change_submit_button);
            assertTrue(AppDriver.screen(change), AppDriver.tap(change, submit));
            AppDriver.settle(500);
            // android.R.id.message is the message view of a standard alert dialog.
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals(change.getString(R.string.wp_password_change_error_mismatch), message.getText().toString());
            // Dismissed so the next submit acts on the change screen.
            ShadowDialog.getLatestDialog().dismiss();

            // Only the confirmation changes; the first two fields keep their text.
            fields.get(2).setText("newSecret2");
            assertTrue(AppDriver.tap(change, submit));
            AppDriver.settle(3000);
            assertEquals("newSecret2", AppDriver.server.store().user("jdoe").get("password").getAsString());
            assertTrue(change.isFinishing());
        } finally {
            // Runs even when an assertion fails, so other tests find the original password.
            AppDriver.server.store().user("jdoe").addProperty("password", "secret1");
        }
    }

    @Test
    public void withAPasscodeTheChangeClosesEvenWhenTheDeviceComesBackWithAnEmptyReply() throws Exception {
        AppDriver.signIn();
        AppDriver.setPasscode("1973");
        // jdoe is the store's own JsonObject, so the password the server stores after the change
        // is what it shows when read below.
        JsonObject jdoe = AppDriver.server.store().user("jdoe");
        jdoe.addProperty("emptyDeviceAddReply", true);
        try {
            Activity settings = AppDriver.launch(AccountSettingsActivity.class, AccountSettingsActivity.createIntent(RuntimeEnvironment.getApplication()));
            assertTrue(AppDriver.screen(settings), AppDriver.tap(settings, ((TextView) settings.findViewById(R.id.wp_change_password_textview)).getText().toString()));
            Activity change = AppDriver.next(5000);
            List<EditText> fields = AppDriver.views(change.getWindow().getDecorView(), EditText.class);
            fields.get(0).setText("secret1");
            fields.get(1).setText("newSecret2");
            fields.get(2).setText("newSecret2");
            assertTrue(AppDriver.tap(change, change.getString(R.string.wp_settings_password_change_submit_button)));
            AppDriver.settle(3000);
            assertEquals("newSecret2", jdoe.get("password").getAsString());
            assertTrue(AppDriver.screen(change), change.isFinishing());
        } finally {
            // Both the flag and the password are put back for later tests.
            jdoe.remove("emptyDeviceAddReply");
            jdoe.addProperty("password", "secret1");
        }
    }
}
