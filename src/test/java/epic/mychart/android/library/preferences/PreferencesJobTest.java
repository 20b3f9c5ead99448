/*
 * Opens the preferences activity and checks that its screen lists the about entry. It then taps
 * that entry and compares the dialog's message with the about text formatted with a version and
 * the current year. AppDriver launches the activity, reads the screen and runs the main looper.
 * The dialog is read through Robolectric's record of the latest dialog shown.
 */
package epic.mychart.android.library.preferences;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import epic.mychart.android.library.R;
import org.melledex.myeisenhower.AppDriver;

/** The preferences screen and its about dialog. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesJobTest {

    @Test
    public void preferencesShowTheirSettingsAndAboutShowsTheVersion() throws Exception {
        PreferencesFragmentActivity activity = AppDriver.launch(PreferencesFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PreferencesFragmentActivity.class));
        String screen = AppDriver.screen(activity);
        assertTrue(screen, screen.contains(activity.getString(R.string.wp_preferences_about_title)));

        assertTrue(screen, AppDriver.tap(activity, activity.getString(R.string.wp_preferences_about_title)));
        // The tap only posts work to the main looper, so running the looper for about half a
        // second lets the dialog show before ShadowDialog is asked for it.
        AppDriver.settle(500);
        Dialog about = ShadowDialog.getLatestDialog();
        String text = ((TextView) about.findViewById(android.R.id.message)).getText().toString();
        // the manifest's versionName and this year
        org.junit.Assert.assertEquals(activity.getString(R.string.wp_menuabout_text, "1.0",
                String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR))), text);
    }
}
