package epic.mychart.android.library.customviews;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.pdfviewer.PdfFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * Shows a PDF (a message attachment, a scanned result, a statement) with the PDF viewer of the
 * core component.
 */
public class PdfViewerActivity extends DocumentViewerActivity {

    private static final String EXTRA_URI = "epic.mychart.android.library.customviews.PdfViewerActivity.URI";
    private static final String EXTRA_TITLE = "epic.mychart.android.library.customviews.PdfViewerActivity.TITLE";

    /** A new empty temporary file for a PDF (in the app's cache). */
    public static File createTempPdfFile() throws IOException {
        return File.createTempFile("wp_document", ".pdf");
    }

    /**
     * @param data   The PDF.
     * @param title  The title of the screen.
     * @param secure Whether the screen may not be captured (patient data).
     * @param audit  Whether opening the document is recorded (by its DCS id).
     * @return The intent, or null if the PDF cannot be stored for the viewer.
     */
    @Nullable
    public static Intent createIntent(Context context, byte[] data, String title, boolean secure, boolean audit, String dcsId) {
        // A null array returns null, the same answer as a failed write, so callers check a single
        // case.
        if (data == null) {
            return null;
        }
        File file;
        FileOutputStream out = null;
        try {
            // Each call makes a new, uniquely named file in the cache directory; nothing here
            // deletes it.
            file = File.createTempFile("wp_document", ".pdf", context.getCacheDir());
            out = new FileOutputStream(file);
            out.write(data);
        } catch (IOException e) {
            return null;
        } finally {
            // Runs even when createTempFile throws, in which case out is still null.
            SessionUtil.closeQuietly(out);
        }
        return createViewerIntent(context, PdfViewerActivity.class, secure, audit, dcsId)
                .putExtra(EXTRA_URI, Uri.fromFile(file))
                .putExtra(EXTRA_TITLE, title);
    }

    @Override
    protected void showDocument(Intent intent, @Nullable Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(this);
        // Both replace and the fragment manager's reattachment after a restore find the host frame
        // by this id.
        frame.setId(R.id.wp_component_host_frame);
        setContentView(frame);
        setTitle(intent.getStringExtra(EXTRA_TITLE));
        // On a restore the fragment manager brings the PDF fragment back itself. Replacing it
        // again would reload the PDF and drop the restored fragment's state.
        if (savedInstanceState == null) {
            Uri uri = intent.getParcelableExtra(EXTRA_URI);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.wp_component_host_frame, PdfFragment.createFromUri(uri, intent.getStringExtra(EXTRA_TITLE), true))
                    .commit();
        }
    }
}
