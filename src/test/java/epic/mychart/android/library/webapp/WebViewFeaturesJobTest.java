/*
 * Checks the web view features in three ways. For each feature type in a table, it builds the
 * springboard intent, launches the named activity and checks the WebView's last URL against the
 * server URL, the feature's path and a token parameter. Two home tiles are tapped and checked the
 * same way. The campaigns API fragment is hosted in a bare FragmentActivity to check its card and
 * detail page. A small recursive click helper finds a visible text view by its exact text and
 * clicks it.
 */
package epic.mychart.android.library.webapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;
import org.melledex.myeisenhower.AppDriver;

/**
 * The web-view features the home screen offers open their JavaScriptWebViewActivity on the page
 * mode the code names, with the login token the server issues (GetMyChartLoginToken*),
 * and show the stand-in server's page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewFeaturesJobTest {

    /**
     * Set by setUp before each test; only the home tile test uses it.
     */
    private Activity home;

    @Before
    public void setUp() throws Exception {
        home = AppDriver.signIn();
    }

    @Test
    public void eachWebViewFeatureOpensItsPageWithALoginToken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each row pairs a feature type with the path segment expected right after /MyChart/web/.
        // The check is a case-sensitive prefix match.
        Object[][] features = {
                {BaseFeatureType.LETTERS, "Letters"},
                {BaseFeatureType.PATIENT_ESTIMATES, "patientestimates"},
                {BaseFeatureType.EVISIT, "evisit"},
                {BaseFeatureType.SYMPTOMCHECKER, "symptomchecker"},
                {BaseFeatureType.ONMYWAY, "OnMyWay"},
                {BaseFeatureType.FINANCIAL_ASSISTANCE, "financialassistance"},
                {BaseFeatureType.FAMILY_ACCESS, "familyaccess"},
                {BaseFeatureType.COMMUNITY_MANAGE, "communitymanage"},
        };
        StringBuilder report = new StringBuilder();
        for (Object[] f : features) {
            Intent intent = SpringboardFeatureItem.createIntent(app, (BaseFeatureType) f[0]);
            Activity screen = AppDriver.launch(intent.getComponent() == null ? null
                    : Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            WebView web = AppDriver.webView(screen);
            String url = web == null ? null : shadowOf(web).getLastLoadedUrl();
            // The report line is added before the assertions, so a failure lists every feature
            // tried so far with its screen class and URL.
            report.append(f[0]).append(' ').append(screen.getClass().getSimpleName()).append(" -> ").append(url).append('\n');
            assertTrue(report.toString(), screen instanceof JavaScriptWebViewActivity);
            assertNotNull(report.toString(), url);
            assertTrue(report.toString(), url.startsWith(AppDriver.server.url() + "/MyChart/web/" + f[1]) && url.contains("token=LT"));
            screen.finish();
        }
        // The report is printed when all features pass as well, listing each feature's screen and
        // URL.
        System.out.println(report);
    }

    /** Document center and questionnaires, tapped on the home screen: their pages load with a login token. */
    @Test
    public void documentCenterAndQuestionnairesFromHomeLoadWithALoginToken() throws Exception {
        String[][] tiles = {{"Document Center", "documentcenter"}, {"Questionnaires", "Questionnaires"}};
        for (String[] tile : tiles) {
            // Tapping a tile queues the next activity, and AppDriver.next launches it from that
            // intent.
            assertTrue(AppDriver.screen(home), AppDriver.tap(home, tile[0]));
            Activity screen = AppDriver.next(5000);
            assertNotNull(tile[0] + " opened no screen", screen);
            WebView web = AppDriver.webView(screen);
            String url = web == null ? null : shadowOf(web).getLastLoadedUrl();
            // Unlike the feature table, this check needs the token right after the path, as the
            // first query parameter.
            assertTrue(tile[0] + " -> " + url, url != null && url.startsWith(AppDriver.server.url() + "/MyChart/web/" + tile[1] + "?token=LT"));
            screen.finish();
        }
    }

    @Test
    public void campaignsListAndACampaignsDetail() throws Exception {
        // The callback may run later as the looper turns, so the fragment is held in an
        // AtomicReference and polled for up to 100 rounds of 50 ms.
        java.util.concurrent.atomic.AtomicReference<androidx.fragment.app.Fragment> list = new java.util.concurrent.atomic.AtomicReference<>();
        epic.mychart.android.library.api.campaigns.WPAPICampaigns.getCampaignsController(
                new epic.mychart.android.library.api.campaigns.WPAPICampaigns.IWPCreateCampaignsFragmentListener() {
                    @Override
                    public void onCreated(androidx.fragment.app.Fragment fragment) {
                        list.set(fragment);
                    }

                    @Override
                    public void onFailed(epic.mychart.android.library.api.general.WPError error) {
                        // A failure is thrown from inside the callback rather than stored.
                        throw new AssertionError(error.toString());
                    }
                });
        for (int t = 0; t < 100 && list.get() == null; t++) {
            AppDriver.settle(50);
        }
        assertNotNull("no campaigns", list.get());
        // A plain FragmentActivity hosts the fragment, commitNow adds it to the content view at
        // once, and the settle lets its cards load and lay out.
        androidx.fragment.app.FragmentActivity home = org.robolectric.Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).setup().get();
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list.get()).commitNow();
        AppDriver.settle(1000);
        String text = AppDriver.screen(home);
        assertTrue(text, text.contains("Get your flu shot"));

        // the card's button opens the campaign's detail
        assertTrue(text, click(home.getWindow().getDecorView(), "Learn more"));
        Activity detail = AppDriver.next(5000);
        assertNotNull("no detail screen", detail);
        WebView page = AppDriver.webView(detail);
        assertNotNull(page);
        // The detail page is loaded as data with a base URL, not by URL, so its HTML is read from
        // the shadow's last loadDataWithBaseURL call.
        String html = shadowOf(page).getLastLoadDataWithBaseURL() == null ? null : shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(String.valueOf(html), html != null && html.contains("no appointment needed"));
    }

    /**
     * Searches the view tree depth first, skipping any view that is not VISIBLE along with its
     * children. It returns the first performClick result, which is true only when a click listener
     * ran.
     */
    private static boolean click(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
