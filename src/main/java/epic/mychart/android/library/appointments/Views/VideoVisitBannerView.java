/*
 * Shows a banner with a tinted background whose text follows the joinMessageEvents of a
 * VideoVisitBannerViewModel. initViews inflates the banner layout, adds it at full width, caches
 * the label and paints the background in the theme's tint color when a theme exists. setViewModel
 * removes this view's earlier bindings before binding to the new model, so only the latest model
 * changes the label.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentActionHandler;
import epic.mychart.android.library.appointments.ViewModels.VideoVisitBannerViewModel;
import epic.mychart.android.library.customobjects.DisplayText;

/**
 * A view that handles displaying a banner for video visits
 */
public class VideoVisitBannerView extends FrameLayout implements AppointmentInfoBinding {
    private TextView label;

    @Keep
    public VideoVisitBannerView(Context context) {
        super(context);
        initViews();
    }

    public VideoVisitBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public VideoVisitBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Initializes the views
     */
    private void initViews(){
        // Inflated without a root and then added explicitly, so the layout params given in addView
        // decide its width and height.
        View layout = FrameLayout.inflate(getContext(), R.layout.wp_future_appointment_video_indicator_view, null);
        addView(layout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        label = layout.findViewById(R.id.wp_video_visit_indicator_label);

        // With no theme, the inflated layout's own background is left unchanged.
        IPETheme theme = ContextProvider.getTheme();
        if(theme != null){
            layout.setBackgroundColor(theme.getBrandedColor(getContext(),
                    IPETheme.BrandedColor.TINT_COLOR));
        }
    }

    @Override
    public void setViewModel(AppointmentActionHandler viewModel) {
        // Other handler types return before unregistering, so any existing binding stays active.
        if(!(viewModel instanceof VideoVisitBannerViewModel)){
            return;
        }

        VideoVisitBannerViewModel vm = (VideoVisitBannerViewModel) viewModel;
        // Unregistering first stops a previously bound model from still writing into label.
        PEBindingManager.unregisterObserver(this);

        //Observe changes made to the text view model
        vm.joinMessageEvents.bind(this, new IPEChangeEventListener<VideoVisitBannerView, DisplayText>() {
            @Override
            public void onChange(VideoVisitBannerView sender, DisplayText oldValue, DisplayText newValue) {
                // Without a context the DisplayText cannot be resolved to a string, so the update
                // is skipped.
                Context context = sender.getContext();
                if(context == null) {
                    return;
                }

                // A null value clears the label text; the view itself stays shown.
                String bannerText = (newValue != null) ? newValue.getString(context) : null;
                sender.label.setText(bannerText);
            }
        });
    }
}
