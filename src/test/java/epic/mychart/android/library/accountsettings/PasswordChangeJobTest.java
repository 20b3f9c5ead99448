package epic.mychart.android.library.accountsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import epic.mychart.android.library.R;
import org.melledex.myeisenhower.AppDriver;

/** Changing the password from account settings: a mistyped confirmation shows the check, a good one changes it on the server. */
@RunWith(RobolectricTestRunner.class)
public class PasswordChangeJobTest {

    @Test
    public void theChecksRejectAMismatchAndTheServerTakesTheNewPassword() throws Exception {
        AppDriver.signIn();
        try {
            Activity settings = AppDriver.launch(AccountSettingsActivity.class, AccountSettingsActivity.createIntent(RuntimeEnvironment.getApplication()));
            settings.findViewById(R.id.wp_password_change_row).performClick();
            Activity change = AppDriver.next(5000);
            System.out.println("== " + change.getClass().getName() + "\n" + AppDriver.screen(change));
            ((EditText) change.findViewById(R.id.wp_password_change_current)).setText("secret1");
            ((EditText) change.findViewById(R.id.wp_password_change_new)).setText("newSecret2");
            ((EditText) change.findViewById(R.id.wp_password_change_confirm)).setText("newSecret3");
            change.findViewById(R.id.wp_password_change_submit).performClick();
            AppDriver.settle(500);
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals(change.getString(R.string.wp_password_change_error_mismatch), message.getText().toString());
            ShadowDialog.getLatestDialog().dismiss();

            ((EditText) change.findViewById(R.id.wp_password_change_confirm)).setText("newSecret2");
            change.findViewById(R.id.wp_password_change_submit).performClick();
            AppDriver.settle(3000);
            assertEquals("newSecret2", AppDriver.server.store().user("jdoe").get("password").getAsString());
            assertTrue(change.isFinishing());
        } finally {
            AppDriver.server.store().user("jdoe").addProperty("password", "secret1");
        }
    }
}
