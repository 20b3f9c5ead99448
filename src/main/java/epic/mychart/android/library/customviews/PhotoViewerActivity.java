package epic.mychart.android.library.customviews;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.annotation.Nullable;

/**
 * Shows an image file (a message attachment, a scanned result) full screen.
 */
public class PhotoViewerActivity extends DocumentViewerActivity {

    private static final String EXTRA_PATH = "epic.mychart.android.library.customviews.PhotoViewerActivity.PATH";
    private static final String EXTRA_TITLE = "epic.mychart.android.library.customviews.PhotoViewerActivity.TITLE";

    /**
     * @param secure Whether the screen may not be captured (patient data).
     * @param audit  Whether opening the document is recorded (by its DCS id).
     * @param label  The title; the file name when it is empty.
     */
    public static Intent createIntentWithTitle(Context context, String filePath, boolean secure, boolean audit, String dcsId,
                                               String fileName, String label) {
        return createViewerIntent(context, PhotoViewerActivity.class, secure, audit, dcsId)
                .putExtra(EXTRA_PATH, filePath)
                .putExtra(EXTRA_TITLE, label == null || label.isEmpty() ? fileName : label);
    }

    public static Intent createIntentWithFileName(Context context, String filePath, boolean secure, boolean audit, String dcsId,
                                                  String fileName) {
        // Passing a null label makes the title the file name.
        return createIntentWithTitle(context, filePath, secure, audit, dcsId, fileName, null);
    }

    @Override
    protected void showDocument(Intent intent, @Nullable Bundle savedInstanceState) {
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // decodeFile returns null for a missing or unreadable file, and the view then shows
        // nothing. The full bitmap is decoded on the main thread.
        imageView.setImageBitmap(BitmapFactory.decodeFile(intent.getStringExtra(EXTRA_PATH)));
        setContentView(imageView);
        setTitle(intent.getStringExtra(EXTRA_TITLE));
    }
}
