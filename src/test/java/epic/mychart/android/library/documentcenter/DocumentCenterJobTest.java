package epic.mychart.android.library.documentcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melledex.myeisenhower.AppDriver;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.brivitra.patientengagement.pdfviewer.view.PdfView;

import java.io.File;

import epic.mychart.android.library.attachments.AttachmentLauncherActivity;
import epic.mychart.android.library.customviews.PdfViewerActivity;
import epic.mychart.android.library.customviews.PhotoViewerActivity;

/** The document center's attachment links open the document in its viewer: a picture, then a PDF; an unknown one shows the error. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {stubs.shadows.ShadowPdfRenderer.class, stubs.shadows.ShadowPdfRenderer.ShadowPage.class})
public class DocumentCenterJobTest {

    /** Taps the page's link of the document (the page's web view hands its links to the app) and returns the screen it opens. */
    private static Activity openFromPage(Activity documents, String id, String type, Class<? extends Activity> screen) throws Exception {
        // a web page draws nothing here (its WebView has no size): its link is handed over as the page hands it
        WebView page = AppDriver.webView(documents);
        assertNotNull(documents.getClass().getName(), page);
        String link = AppDriver.server.url() + "/MyChart/web/documentcenter/document?dcsid=" + id + "&docExt=" + type;
        assertTrue(link, shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        Activity viewer = null;
        for (int i = 0; i < 3 && !screen.isInstance(viewer); i++) {
            viewer = AppDriver.next(5000);
            assertNotNull("no viewer: " + AppDriver.logs(), viewer);
        }
        AppDriver.settle(2000);
        return viewer;
    }

    @Test
    public void anImageAndAPdfAttachmentOpenInTheirViewers() throws Exception {
        Activity home = AppDriver.signIn();
        assertTrue(AppDriver.screen(home), AppDriver.tap(home, "Document Center"));
        Activity documents = AppDriver.next(5000);

        Activity pdf = openFromPage(documents, "DCS-PDF-1", "pdf", PdfViewerActivity.class);
        assertEquals("Visit summary", String.valueOf(pdf.getTitle()));
        // the document's page view (the stand-in renderer draws nothing)
        assertTrue(AppDriver.screen(pdf) + AppDriver.logs(), !AppDriver.views(pdf.getWindow().getDecorView(), PdfView.class).isEmpty());
        // the viewer draws from a private copy of the document, which goes when the viewer is left
        Fragment viewer = ((FragmentActivity) pdf).getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(0);
        File copy = ReflectionHelpers.getField(ReflectionHelpers.getField(viewer, "pdfFile"), "tempFile");
        assertTrue(copy.exists());
        pdf.finish();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(pdf);
        instrumentation.callActivityOnStop(pdf);
        instrumentation.callActivityOnDestroy(pdf);
        assertFalse(copy.getPath(), copy.exists());

        Activity photo = openFromPage(documents, "DCS-IMG-1", "png", PhotoViewerActivity.class);
        assertEquals("Wound photo", String.valueOf(photo.getTitle()));
        BitmapDrawable picture = null;
        for (ImageView view : AppDriver.views(photo.getWindow().getDecorView(), ImageView.class)) {
            if (view.getDrawable() instanceof BitmapDrawable) {
                picture = (BitmapDrawable) view.getDrawable();
            }
        }
        assertNotNull("no picture shown", picture);
        assertEquals(6, picture.getBitmap().getWidth());
    }

    @Test
    public void anUnknownDocumentShowsTheError() throws Exception {
        Activity home = AppDriver.signIn();
        assertTrue(AppDriver.screen(home), AppDriver.tap(home, "Document Center"));
        Activity documents = AppDriver.next(5000);
        openFromPage(documents, "DCS-NONE", "pdf", AttachmentLauncherActivity.class);
        AppDriver.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        String error = AppDriver.screen(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(error + AppDriver.logs(), error.contains("The document could not be loaded from"));
        ShadowDialog.getLatestDialog().dismiss();
        ShadowDialog.reset();
        // a link with no document id ends its screen, with no fetch and no error
        assertTrue(openFromPage(documents, "", "pdf", AttachmentLauncherActivity.class).isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
