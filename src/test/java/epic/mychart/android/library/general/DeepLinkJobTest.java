/*
 * Checks two deep-link paths. A link in the app's branded scheme, handed to the splash screen
 * after sign-in, must open account settings. A custom menu feature must build the same url on
 * every createIntent call.
 */
package epic.mychart.android.library.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.prelogin.SplashActivity;
import epic.mychart.android.library.springboard.CustomFeature;
import org.melledex.myeisenhower.AppDriver;

/** A link with the app's scheme, opened while signed in, goes straight to the screen it names. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkJobTest {

    @Test
    public void aDeepLinkOpensTheScreenItNames() throws Exception {
        AppDriver.signIn();
        // The scheme is read from the app's branding texts, so the test follows whichever scheme
        // the build defines.
        String scheme = RuntimeEnvironment.getApplication().getString(R.string.Branding_Launch_Scheme);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://accountsettings"));
        AppDriver.launch(SplashActivity.class, link);
        // The splash screen is expected to pass the link on within three seconds, landing on
        // account settings itself rather than on another screen.
        Activity opened = AppDriver.next(3000);
        assertNotNull(opened);
        assertEquals(AccountSettingsActivity.class, opened.getClass());
    }

    @Test
    public void aDeepLinkFeatureOpensTheSameLinkEachTime() throws Exception {
        CustomFeature feature = new CustomFeature();
        feature.setFeatureType(CustomFeature.WPFeatureType.EPIC_HTTP_JUMP);
        feature.setUrl("epichttp://accountsettings?from=menu");
        feature.setTitle("Settings");
        // The first result is dropped on purpose. The second call must still carry title=Settings
        // exactly once, so repeated calls may not stack the title onto the url.
        feature.createIntent(RuntimeEnvironment.getApplication());
        assertEquals("epichttp://accountsettings?from=menu&title=Settings",
                feature.createIntent(RuntimeEnvironment.getApplication()).getStringExtra("url"));
    }
}
