package epic.mychart.android.library.api;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.api.education.WPAPIEducation;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;
import epic.mychart.android.library.api.infectioncontrol.WPAPIInfectionControl;

/**
 * Issues 15-17 and 21: the feature screens opened the way the app opens them (home menu intents /
 * the public WPAPI intents), showing the stand-in server's data.
 */
@RunWith(RobolectricTestRunner.class)
public class FeatureScreensJobTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        FeaturesDriver.signIn();
    }

    @After
    public void tearDown() {
        FeaturesDriver.stop();
    }

    private static Activity open(Intent intent) throws Exception {
        assertNotNull("no intent", intent);
        return FeaturesDriver.launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    @Test
    public void educationListsThePatientsTitles() throws Exception {
        Activity screen = open(WPAPIEducation.makeEducationIntent(app));
        String text = FeaturesDriver.screen(screen);
        System.out.println("== education\n" + text);
        assertTrue(text, text.contains("Understanding Your Cholesterol") && text.contains("Living With High Blood Pressure"));
    }

    @Test
    public void infectionControlStatusAndItsCovidDetails() throws Exception {
        // the status feature first offers quick access to the status before login
        Activity status = open(WPAPIInfectionControl.makeCovidStatusIntent(app));
        String text = FeaturesDriver.screen(status);
        assertTrue(text, text.contains("Quick access to your COVID-19 status"));
        // the COVID details: vaccines and tests from the server
        IInfectionControlComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);
        PatientContext patient = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess());
        Activity details = open(ComponentActivity.createIntent(app, api.getInfectionControlDetailFragment(patient, null)));
        FeaturesDriver.settle(2000);
        text = FeaturesDriver.screen(details);
        System.out.println("== covid details\n" + text);
        assertTrue(text, text.contains("COVID-19 mRNA Vaccine") || text.contains("Example Health Clinic"));
    }

    @Test
    public void documentsQuestionnairesOrdersAndShareEverywhereOpenFromHome() throws Exception {
        Object[][] features = {{BaseFeatureType.DOCUMENT_CENTER, "documentcenter"}, {BaseFeatureType.QUESTIONNAIRES, "Questionnaires"},
                {BaseFeatureType.UPCOMING_ORDERS, "upcomingorders"}};
        for (Object[] f : features) {
            Activity screen = open(SpringboardFeatureItem.createIntent(app, (BaseFeatureType) f[0]));
            android.webkit.WebView web = find(screen.getWindow().getDecorView(), android.webkit.WebView.class);
            String url = web == null ? null : org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl();
            assertTrue(f[0] + " -> " + url, (FeaturesDriver.server.url() + "/MyChart/web/" + f[1]).equals(url));
            screen.finish();
        }
        Activity share = open(SpringboardFeatureItem.createIntent(app, BaseFeatureType.SHARE_EVERYWHERE));
        String text = FeaturesDriver.screen(share);
        assertTrue(text, text.contains("Share your health record with Example Health"));
    }

    private static <T extends android.view.View> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the first shown view with this text. */
    private static boolean click(android.view.View view, String text) {
        if (view.getVisibility() != android.view.View.VISIBLE) {
            return false;
        }
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view.performClick();
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (click(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
