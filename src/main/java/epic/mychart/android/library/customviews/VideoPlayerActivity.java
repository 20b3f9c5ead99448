package epic.mychart.android.library.customviews;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.Nullable;

/**
 * Plays a video file (a message attachment).
 */
public class VideoPlayerActivity extends DocumentViewerActivity {

    private static final String EXTRA_PATH = "epic.mychart.android.library.customviews.VideoPlayerActivity.PATH";

    /**
     * @param secure Whether the screen may not be captured (patient data).
     * @param audit  Whether opening the document is recorded (by its DCS id).
     */
    public static Intent createIntentWithDetails(Context context, String filePath, boolean secure, boolean audit, String dcsId) {
        return createViewerIntent(context, VideoPlayerActivity.class, secure, audit, dcsId).putExtra(EXTRA_PATH, filePath);
    }

    @Override
    protected void showDocument(Intent intent, @Nullable Bundle savedInstanceState) {
        VideoView videoView = new VideoView(this);
        // The controller gives the user play, pause and seek over the view.
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(intent.getStringExtra(EXTRA_PATH));
        setContentView(videoView);
        // Playback starts as soon as the screen is set up, including after every recreation.
        videoView.start();
    }
}
