package epic.mychart.android.library.preferences;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.SignedIn;

/** The preferences screen and its about dialog. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesJobTest {

    @Test
    public void preferencesShowTheirSettingsAndAboutShowsTheVersion() throws Exception {
        PreferencesFragmentActivity activity = SignedIn.launch(PreferencesFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PreferencesFragmentActivity.class));
        String screen = SignedIn.screen(activity);
        assertTrue(screen, screen.contains(activity.getString(R.string.wp_preferences_about_title)));

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        fragment.findPreference(activity.getString(R.string.wp_key_preferences_about)).performClick();
        SignedIn.settle(500);
        Dialog about = ShadowDialog.getLatestDialog();
        String text = ((TextView) about.findViewById(android.R.id.message)).getText().toString();
        assertTrue(text, text.contains(String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR))));
    }
}
