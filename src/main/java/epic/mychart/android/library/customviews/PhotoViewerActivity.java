package epic.mychart.android.library.customviews;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * Shows an image file (a message attachment, a scanned result) full screen.
 */
public class PhotoViewerActivity extends TitledMyChartActivity {

    private static final String EXTRA_PATH = "epic.mychart.android.library.customviews.PhotoViewerActivity.PATH";
    private static final String EXTRA_TITLE = "epic.mychart.android.library.customviews.PhotoViewerActivity.TITLE";
    private static final String EXTRA_SECURE = "epic.mychart.android.library.customviews.PhotoViewerActivity.SECURE";
    private static final String EXTRA_AUDIT = "epic.mychart.android.library.customviews.PhotoViewerActivity.AUDIT";
    private static final String EXTRA_DCS_ID = "epic.mychart.android.library.customviews.PhotoViewerActivity.DCS_ID";

    /**
     * @param secure Whether the screen may not be captured (patient data).
     * @param audit  Whether opening the document is recorded (by its DCS id).
     * @param label  The title; the file name when it is empty.
     */
    public static Intent createIntentWithTitle(Context context, String filePath, boolean secure, boolean audit, String dcsId,
                                               String fileName, String label) {
        Intent intent = new Intent(context, PhotoViewerActivity.class);
        intent.putExtra(EXTRA_PATH, filePath);
        intent.putExtra(EXTRA_TITLE, label == null || label.isEmpty() ? fileName : label);
        intent.putExtra(EXTRA_SECURE, secure);
        intent.putExtra(EXTRA_AUDIT, audit);
        intent.putExtra(EXTRA_DCS_ID, dcsId);
        return intent;
    }

    public static Intent createIntentWithFileName(Context context, String filePath, boolean secure, boolean audit, String dcsId,
                                                  String fileName) {
        return createIntentWithTitle(context, filePath, secure, audit, dcsId, fileName, null);
    }

    @Override
    protected boolean isLoginRequired() {
        return false;
    }

    @Override
    protected void onSetupActivity(@Nullable Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent.getBooleanExtra(EXTRA_SECURE, false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(BitmapFactory.decodeFile(intent.getStringExtra(EXTRA_PATH)));
        setContentView(imageView);
        setTitle(intent.getStringExtra(EXTRA_TITLE));
        String dcsId = intent.getStringExtra(EXTRA_DCS_ID);
        if (savedInstanceState == null && intent.getBooleanExtra(EXTRA_AUDIT, false) && dcsId != null) {
            SessionUtil.onDocumentOpened(dcsId);
        }
    }

    @Override
    protected boolean isSessionRequired() {
        return true;
    }

    @Override
    protected boolean hasSession() {
        return true;
    }
}
