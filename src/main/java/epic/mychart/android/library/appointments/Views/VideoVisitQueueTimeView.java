/*
 * Displays the queue time of a video visit in one label bound to the videoVisitBanner observable
 * of a VideoVisitSectionViewModel. The constructors inflate the layout into this view and cache
 * the label. setViewModel then replaces any earlier binding with one to the new model.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentActionHandler;
import epic.mychart.android.library.appointments.ViewModels.VideoVisitSectionViewModel;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * A view that handles displaying queue times for video appointments
 */
public class VideoVisitQueueTimeView extends FrameLayout implements AppointmentInfoBinding {
    private TextView queueTimeLabel;

    @Keep
    public VideoVisitQueueTimeView(Context context) {
        super(context);
        initViews();
    }

    public VideoVisitQueueTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public VideoVisitQueueTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Initializes the view.
     */
    private void initViews(){
        // Passing this as the root attaches the layout directly, so findViewById on this view
        // finds the label.
        inflate(getContext(), R.layout.wp_video_visit_queue_time, this);

        queueTimeLabel = findViewById(R.id.wp_queued_time_label);
    }

    @Override
    public void setViewModel(AppointmentActionHandler viewModel) {
        // Any other handler type returns before unregistering, so an existing binding keeps
        // updating the label.
        if(!(viewModel instanceof VideoVisitSectionViewModel)){
            return;
        }

        VideoVisitSectionViewModel vm = (VideoVisitSectionViewModel) viewModel;

        // Null or empty text hides the queue label through setTextOrHide. The old binding is
        // unregistered first so an earlier model cannot overwrite the label.
        PEBindingManager.unregisterObserver(this);
        vm.videoVisitBanner.bind(this, new IPEChangeEventListener<VideoVisitQueueTimeView, DisplayText>() {
            @Override
            public void onChange(VideoVisitQueueTimeView sender, DisplayText oldValue, DisplayText newValue) {
                // On each change the text is resolved with the sender's current context.
                SessionUtil.setTextOrHide(sender.queueTimeLabel, newValue == null ? null : newValue.getString(sender.getContext()));
            }
        });
    }
}
