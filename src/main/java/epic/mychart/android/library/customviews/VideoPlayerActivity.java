package epic.mychart.android.library.customviews;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.Nullable;

import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * Plays a video file (a message attachment).
 */
public class VideoPlayerActivity extends TitledMyChartActivity {

    private static final String EXTRA_PATH = "epic.mychart.android.library.customviews.VideoPlayerActivity.PATH";
    private static final String EXTRA_SECURE = "epic.mychart.android.library.customviews.VideoPlayerActivity.SECURE";
    private static final String EXTRA_AUDIT = "epic.mychart.android.library.customviews.VideoPlayerActivity.AUDIT";
    private static final String EXTRA_DCS_ID = "epic.mychart.android.library.customviews.VideoPlayerActivity.DCS_ID";

    /**
     * @param secure Whether the screen may not be captured (patient data).
     * @param audit  Whether opening the document is recorded (by its DCS id).
     */
    public static Intent createIntentWithDetails(Context context, String filePath, boolean secure, boolean audit, String dcsId) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra(EXTRA_PATH, filePath);
        intent.putExtra(EXTRA_SECURE, secure);
        intent.putExtra(EXTRA_AUDIT, audit);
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
        if (intent.getBooleanExtra(EXTRA_SECURE, false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        VideoView videoView = new VideoView(this);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(intent.getStringExtra(EXTRA_PATH));
        setContentView(videoView);
        videoView.start();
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
