package epic.mychart.android.library.insurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.api.accountsettings.WPAPIAccountSettings;
import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import org.melledex.myeisenhower.AppDriver;

/** The insurance jobs, signed in as jdoe against the stand-in server (whose features include insurance). */
@RunWith(RobolectricTestRunner.class)
public class InsuranceJobTest {

    /** Jane's one coverage: the home screen's Insurance tile opens the list, which opens its details at once, with the ID card from the server. */
    @Test
    public void theInsuranceTileOpensTheCoverageDetails() throws Exception {
        Activity home = AppDriver.signIn();
        assertTrue(AppDriver.screen(home), AppDriver.tap(home, "Insurance"));
        Activity list = AppDriver.next(5000);
        assertTrue(String.valueOf(list), list instanceof InsuranceActivity);
        // With only one coverage, the list opens its details without a tap, so the next screen is
        // the details.
        Activity details = AppDriver.next(5000);
        WebView card = details.findViewById(R.id.wp_idCard);
        // A card with nothing loaded gives an empty string, so the content check fails instead of
        // throwing.
        String html = shadowOf(card).getLastLoadData() == null ? "" : shadowOf(card).getLastLoadData().data;
        // Data with no "<" is taken as Base64-encoded HTML and decoded as UTF-8 before it is
        // searched.
        if (!html.contains("<")) {
            html = new String(android.util.Base64.decode(html, android.util.Base64.DEFAULT), java.nio.charset.StandardCharsets.UTF_8);
        }
        assertTrue(html, details instanceof CoverageDetailsActivity && html.contains("Acme PPO Gold") && html.contains("ACM123456"));
    }

    /**
     * The same server feature opens account settings, and the server's upcoming orders feature turns
     * upcoming orders on: neither has a springboard tile in the code (their addToSpringboard adds
     * nothing), so a host app's call opens them.
     */
    @Test
    public void accountSettingsAndUpcomingOrdersAreOpen() throws Exception {
        AppDriver.signIn();
        Application app = RuntimeEnvironment.getApplication();
        // Access is checked first, so a refusal shows up as such and not as a wrong screen.
        assertEquals(WPAccessResult.ACCESS_ALLOWED, WPAPIAccountSettings.accessResultForAccountSettings());
        Activity settings = AppDriver.launch(WPAPIAccountSettings.makeAccountSettingsIntent(app));
        assertTrue(settings.getClass().getName(), settings instanceof AccountSettingsActivity);

        // (FeatureScreensJobTest opens the upcoming orders page)
        assertTrue(BaseFeatureType.UPCOMING_ORDERS.isServerSupported()
                && BaseFeatureType.UPCOMING_ORDERS.isFeatureEnabled(Session.getCurrentPatientAccess()));
    }
}
