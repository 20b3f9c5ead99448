/*
 * Tests that open feature screens from the intents the app builds, after signing in, and check
 * screen text, WebView urls or shown images against data held by AppDriver's server. Most screens
 * are opened through open(). Share-everywhere is built with an ActivityController so the test can
 * pause and resume it around a server reply. WebView pages are judged by their last loaded url,
 * accepted when equal to the page or the page followed by a query.
 */
package epic.mychart.android.library.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.ui.LoadingDialog;
import com.brivitra.patientengagement.shareeverywhere.R;

import epic.mychart.android.library.api.education.WPAPIEducation;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;
import epic.mychart.android.library.api.infectioncontrol.WPAPIInfectionControl;
import org.melledex.myeisenhower.AppDriver;

/**
 * The feature screens opened the way the app opens them (home menu intents / the public WPAPI
 * intents), showing the stand-in server's data.
 */
@RunWith(RobolectricTestRunner.class)
public class FeatureScreensJobTest {

    private Application app;

    /**
     * Each test starts signed in, and the screens and session lookups below rely on that.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppDriver.signIn();
    }

    /**
     * Asserting first turns a null intent into a clear failure instead of an error inside launch.
     */
    private static Activity open(Intent intent) throws Exception {
        assertNotNull("no intent", intent);
        return AppDriver.launch(intent);
    }

    @Test
    public void educationListsThePatientsTitles() throws Exception {
        Activity screen = open(WPAPIEducation.makeEducationIntent(app));
        String text = AppDriver.screen(screen);
        System.out.println("== education\n" + text);
        // Both titles must appear; the screen text serves as the failure message.
        assertTrue(text, text.contains("Understanding Your Cholesterol") && text.contains("Living With High Blood Pressure"));
    }

    @Test
    public void educationTitleOpensItsPages() throws Exception {
        Activity titles = open(WPAPIEducation.makeEducationIntent(app));
        assertTrue(AppDriver.screen(titles), AppDriver.tap(titles, "Understanding Your Cholesterol"));
        // the title's book: its first page of the two the server lists, shown in the portal's education page
        String text = AppDriver.waitForText(titles, "Page 1 of 2", 5000);
        // a WebView draws nothing (and has no size) under Robolectric: judged by the url it loads
        android.webkit.WebView web = AppDriver.webView(titles);
        // getLastLoadedUrl is null when the view never loaded a url, which the check below treats
        // as a failure.
        String url = org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl();
        System.out.println("== education book\n" + text + "\n" + url);
        assertTrue(text, text.contains("Page 1 of 2"));
        String page = AppDriver.server.url() + "/MyChart/web/patienteducation";
        // With page P, a url equal to P or P + "?token=x" passes, but P + "2" fails because the
        // prefix must be followed by "?".
        assertTrue(url, url != null && (url.equals(page) || url.startsWith(page + "?")));
    }

    @Test
    public void attachmentOpensTheServersImageInTheImageViewer() throws Exception {
        // the attachment feature with the link's query (the document's id and type), as a link opens it
        Intent intent = SpringboardFeatureItem.createIntent(app, BaseFeatureType.OPEN_ATTACHMENT);
        // The document id and extension go in as the intent's queryparameters list, in the form a
        // link passes them.
        java.util.ArrayList<epic.mychart.android.library.webapp.Parameter> query = new java.util.ArrayList<>();
        query.add(new epic.mychart.android.library.webapp.Parameter("dcsId", "DCS-IMG-1"));
        query.add(new epic.mychart.android.library.webapp.Parameter("dcsExt", "png"));
        intent.putExtra("queryparameters", query);
        open(intent);
        // The attachment screen hands off to a separate viewer activity, which next returns.
        Activity viewer = AppDriver.next(5000);
        assertNotNull("no viewer opened: " + AppDriver.logs(), viewer);
        android.graphics.Bitmap image = null;
        // Keeps the last ImageView holding a BitmapDrawable, in view-tree order.
        for (android.widget.ImageView view : AppDriver.views(viewer.getWindow().getDecorView(), android.widget.ImageView.class)) {
            if (view.getDrawable() instanceof android.graphics.drawable.BitmapDrawable) {
                image = ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap();
            }
        }
        assertTrue(viewer.getClass().getName(), viewer instanceof epic.mychart.android.library.customviews.PhotoViewerActivity);
        assertEquals("Wound photo", String.valueOf(viewer.getTitle()));
        // the server's 6 x 4 picture
        assertNotNull("no picture shown", image);
        assertEquals(6, image.getWidth());
        assertEquals(4, image.getHeight());
    }

    @Test
    @org.robolectric.annotation.Config(shadows = {stubs.shadows.ShadowPdfRenderer.class, stubs.shadows.ShadowPdfRenderer.ShadowPage.class})
    public void attachmentOpensTheServersPdfInThePdfViewer() throws Exception {
        Intent intent = SpringboardFeatureItem.createIntent(app, BaseFeatureType.OPEN_ATTACHMENT);
        java.util.ArrayList<epic.mychart.android.library.webapp.Parameter> query = new java.util.ArrayList<>();
        query.add(new epic.mychart.android.library.webapp.Parameter("dcsId", "DCS-PDF-1"));
        query.add(new epic.mychart.android.library.webapp.Parameter("dcsExt", "pdf"));
        intent.putExtra("queryparameters", query);
        open(intent);
        Activity viewer = AppDriver.next(5000);
        assertNotNull("no viewer opened: " + AppDriver.logs(), viewer);
        // Gives the page time to be drawn before the screen text is read.
        AppDriver.settle(2000);
        String text = AppDriver.screen(viewer);
        assertTrue(viewer.getClass().getName(), viewer instanceof epic.mychart.android.library.customviews.PdfViewerActivity);
        assertEquals("Visit summary", String.valueOf(viewer.getTitle()));
        // the server's one-page document, drawn, with its page label
        assertTrue(text, !AppDriver.views(viewer.getWindow().getDecorView(), com.brivitra.patientengagement.pdfviewer.view.PdfView.class).isEmpty());
        assertTrue(text, text.contains("Page 1 of 1"));
    }

    @Test
    public void infectionControlStatusAndItsCovidDetails() throws Exception {
        // the status feature first offers quick access to the status before login
        Activity status = open(WPAPIInfectionControl.makeCovidStatusIntent(app));
        String text = AppDriver.screen(status);
        assertTrue(text, text.contains("Quick access to your COVID-19 status"));
        // the COVID details: vaccines and tests from the server
        IInfectionControlComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);
        PatientContext patient = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess());
        Activity details = open(ComponentActivity.createIntent(app, api.getInfectionControlDetailFragment(patient, null)));
        AppDriver.settle(2000);
        // the vaccine row opens its doses
        assertTrue(AppDriver.screen(details), AppDriver.tap(details, "Fully vaccinated (2 of 2 doses)"));
        AppDriver.settle(500);
        text = AppDriver.screen(details);
        System.out.println("== covid details\n" + text);
        // Either the vaccine name or the clinic is enough to show the doses opened.
        assertTrue(text, text.contains("COVID-19 mRNA Vaccine") || text.contains("Example Health Clinic"));
    }

    @Test
    public void documentsQuestionnairesOrdersAndShareEverywhereOpenFromHome() throws Exception {
        // Each pair is a feature and the path segment its WebView must load; segments match
        // case-sensitively, so Questionnaires keeps its capital.
        Object[][] features = {{BaseFeatureType.DOCUMENT_CENTER, "documentcenter"}, {BaseFeatureType.QUESTIONNAIRES, "Questionnaires"},
                {BaseFeatureType.UPCOMING_ORDERS, "upcomingorders"}};
        for (Object[] f : features) {
            Activity screen = open(SpringboardFeatureItem.createIntent(app, (BaseFeatureType) f[0]));
            android.webkit.WebView web = AppDriver.webView(screen);
            // With no WebView, url stays null and the assertion fails naming the feature.
            String url = web == null ? null : org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl();
            // the page, with the query the server puts in its url (a login token, say)
            String page = AppDriver.server.url() + "/MyChart/web/" + f[1];
            assertTrue(f[0] + " -> " + url, url != null && (url.equals(page) || url.startsWith(page + "?")));
            // Each screen is finished before the next opens.
            screen.finish();
        }
        Activity share = open(SpringboardFeatureItem.createIntent(app, BaseFeatureType.SHARE_EVERYWHERE));
        String text = AppDriver.screen(share);
        assertTrue(text, text.contains("Share your health record with Example Health"));
    }

    @Test
    public void shareEverywhereCodeAskedForJustBeforeLeavingShowsOnReturn() throws Exception {
        Intent intent = SpringboardFeatureItem.createIntent(app, BaseFeatureType.SHARE_EVERYWHERE);
        // An ActivityController is used instead of open so the test can pause and resume the
        // screen; setup runs it through create, start and resume.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        AppDriver.settle(2000);
        FragmentActivity share = (FragmentActivity) controller.get();
        // the screen's bottom button draws its word itself, and a person reads it (its description) there
        BottomButton getCode = AppDriver.views(share.getWindow().getDecorView(), BottomButton.class).get(0);
        assertEquals("Get code", getCode.getContentDescription());
        // && means performClick runs only when the button counts as seen.
        assertTrue(AppDriver.seen(getCode) && getCode.performClick());
        AppDriver.settle(500);
        Dialog ask = ShadowDialog.getLatestDialog();
        EditText name = ask.findViewById(R.id.wp_share_everywhere_alert_edittext);
        assertEquals("Their name", String.valueOf(name.getHint()));
        name.setText("Dr. Lee");
        // This tap's result is not asserted; the token check below shows whether the request went
        // through.
        AppDriver.tap(ask, "Get code");
        // the person leaves the app right after the tap: the code comes back while the screen is paused
        controller.pause();
        JsonObject patient = AppDriver.server.store().patient("p1");
        // Waits until the request reached the server, seen as shareTokens appearing on the patient
        // record.
        AppDriver.waitUntil(() -> patient.has("shareTokens"));
        AppDriver.settle(1000);
        // Resuming and then postResume lets the screen show what arrived while it was paused.
        controller.resume().postResume();
        AppDriver.settle(2000);
        // The expected code is the first token the server stored.
        String code = patient.getAsJsonArray("shareTokens").get(0).getAsJsonObject().get("token").getAsString();
        String text = AppDriver.screen(share);
        System.out.println("== share everywhere after return\n" + text);
        assertTrue(text, text.contains(code) && text.contains("Give this code to Dr. Lee."));
        // Looks one level down, at each top-level fragment's children, for a LoadingDialog left
        // open.
        for (Fragment f : share.getSupportFragmentManager().getFragments()) {
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                assertFalse("loading dialog still up", child instanceof LoadingDialog);
            }
        }
        // done with the code: it leaves the screen
        assertTrue(text, AppDriver.tap(share, "Done with this code"));
        AppDriver.settle(2000);
        // After Done, the code text must be gone from the screen.
        assertFalse(AppDriver.screen(share), AppDriver.screen(share).contains(code));
    }

    /** Clicks the first shown view with this text. */
    private static boolean click(android.view.View view, String text) {
        // Searches depth-first in child order; a view that isn't VISIBLE (invisible or gone) ends
        // the search of its whole subtree.
        if (view.getVisibility() != android.view.View.VISIBLE) {
            return false;
        }
        // contentEquals compares characters, so styled text matches its plain string. A matching
        // TextView returns its performClick result; if that is false, the search goes on with its
        // siblings.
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
