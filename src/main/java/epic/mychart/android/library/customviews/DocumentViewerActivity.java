package epic.mychart.android.library.customviews;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * The base of the screens that show a document file (a PDF, an image, a video): a secure document
 * may not be captured, and the opening of an audited one is recorded (by its DCS id).
 */
public abstract class DocumentViewerActivity extends TitledMyChartActivity {

    private static final String EXTRA_SECURE = "epic.mychart.android.library.customviews.DocumentViewerActivity.SECURE";
    private static final String EXTRA_AUDIT = "epic.mychart.android.library.customviews.DocumentViewerActivity.AUDIT";
    private static final String EXTRA_DCS_ID = "epic.mychart.android.library.customviews.DocumentViewerActivity.DCS_ID";

    /**
     * An intent of the viewer with the extras every viewer reads.
     *
     * @param secure Whether the screen may not be captured (patient data).
     * @param audit  Whether opening the document is recorded (by its DCS id).
     */
    protected static Intent createViewerIntent(Context context, Class<? extends DocumentViewerActivity> viewer,
                                               boolean secure, boolean audit, String dcsId) {
        Intent intent = new Intent(context, viewer);
        intent.putExtra(EXTRA_SECURE, secure);
        intent.putExtra(EXTRA_AUDIT, audit);
        // dcsId may be null; onSetupActivity then skips the audit.
        intent.putExtra(EXTRA_DCS_ID, dcsId);
        return intent;
    }

    @Override
    protected boolean isLoginRequired() {
        return false;
    }

    @Override
    protected void onSetupActivity(@Nullable Bundle savedInstanceState) {
        Intent intent = getIntent();
        // The flag is set before the document is shown, so no frame of it can be captured in
        // screenshots or the recent-apps list.
        if (intent.getBooleanExtra(EXTRA_SECURE, false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        showDocument(intent, savedInstanceState);
        String dcsId = intent.getStringExtra(EXTRA_DCS_ID);
        // Only on the first creation. A restore after rotation has a savedInstanceState, so the
        // opening is recorded once. Without a DCS id there is nothing to record.
        if (savedInstanceState == null && intent.getBooleanExtra(EXTRA_AUDIT, false) && dcsId != null) {
            SessionUtil.onDocumentOpened(dcsId);
        }
    }

    /** Shows the document the intent names (savedInstanceState: as in onCreate). */
    protected abstract void showDocument(Intent intent, @Nullable Bundle savedInstanceState);

    @Override
    protected boolean isSessionRequired() {
        return true;
    }

    @Override
    protected boolean hasSession() {
        return true;
    }
}
