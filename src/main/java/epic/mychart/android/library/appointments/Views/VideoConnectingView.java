package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;

import epic.mychart.android.library.R;

/**
 * The overlay shown on the appointment details while a video visit is connecting: a spinner over
 * a "connecting" line. The fragment shows and hides it and may make it clickable.
 */
public class VideoConnectingView extends LinearLayout {

    @Keep
    public VideoConnectingView(Context context) {
        super(context);
        initView();
    }

    public VideoConnectingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VideoConnectingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * All three constructors build the same two children in code, and nothing is inflated from
     * XML.
     */
    private void initView() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Clickable, so touches stop at the overlay instead of reaching the appointment details
        // underneath.
        setClickable(true);

        ProgressBar progressBar = new ProgressBar(getContext());
        progressBar.setIndeterminate(true);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TextView label = new TextView(getContext());
        label.setGravity(Gravity.CENTER);
        label.setText(R.string.wp_video_visit_connecting);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
}
