package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;

import epic.mychart.android.library.appointments.ViewModels.AppointmentCountViewModel;
import epic.mychart.android.library.appointments.ViewModels.DetailItemViewModel;

/**
 * View that functions as bottom spacer of the detail list by changing its height based on its view model
 */
public class FooterSpacerItemView extends FrameLayout implements AppointmentItemView{

    @Keep
    public FooterSpacerItemView(Context context) {
        super(context);
        init();
    }

    @Override
    public void setViewModel(final DetailItemViewModel viewModel) {
        // Models other than AppointmentCountViewModel are ignored, leaving the current height.
        if (!(viewModel instanceof AppointmentCountViewModel)) return;

        AppointmentCountViewModel detailItemViewModel = (AppointmentCountViewModel)viewModel;

        // The observed count is used directly as a height in pixels, so a count of 120 makes the
        // spacer 120 pixels tall.
        detailItemViewModel.countObservable.bindTo(this, new IPEChangeEventListener<FooterSpacerItemView, Integer>() {
            @Override
            public void onChange(FooterSpacerItemView view, Integer oldValue, Integer newValue) {
                // A null count collapses the spacer to zero height.
                Integer newHeight = (newValue == null) ? 0 : newValue;

                ViewGroup.LayoutParams params = view.getLayoutParams();
                // Before the view is attached it may have no layout params, so new ones are made
                // with full width.
                if (params == null) {
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, newHeight);
                    view.setLayoutParams(params);
                } else if (params.height != newHeight) {
                    // the footer's height is set again on every layout of the list: an unchanged
                    // height asks for no new layout (else each layout would ask for the next)
                    params.height = newHeight;
                    // Setting the params again is what asks for a new layout; changing the height
                    // field alone would not.
                    view.setLayoutParams(params);
                }
            }
        });
    }

    private void init() {

    }

    public FooterSpacerItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FooterSpacerItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
}
