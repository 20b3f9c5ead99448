/*
 * Shows a single line of text marking an appointment as cancelled, inflating one TextView into a
 * frame and keeping its text in step with a CancelledIndicatorViewModel. Every constructor runs
 * initView, and setViewModel then binds the model's indicatorText property so each change rewrites
 * the label; models of other types are ignored.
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
import epic.mychart.android.library.appointments.ViewModels.CancelledIndicatorViewModel;
import epic.mychart.android.library.customobjects.DisplayText;

/**
 * View for cancelled appointment indicator
 */

public class CancelledIndicatorView extends FrameLayout implements AppointmentInfoBinding {
    /**
     * Root of the inflated layout, set once in initView and rewritten by the binding callback.
     */
    private TextView indicatorText;

    @Keep
    public CancelledIndicatorView(Context context) {
        super(context);
        initView();
    }

    public CancelledIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CancelledIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Inflated with a null root, so the layout's own root comes back rather than this frame.
        // The cast holds only while that root is a TextView, and layout params are supplied on the
        // next line because no parent provides them.
        indicatorText = (TextView)FrameLayout.inflate(getContext(), R.layout.wp_cancelled_indicator_view, null);
        this.addView(indicatorText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setViewModel(AppointmentActionHandler viewModel) {
        if (!(viewModel instanceof CancelledIndicatorViewModel)) {
            return;
        }

        CancelledIndicatorViewModel cancelledIndicatorViewModel = (CancelledIndicatorViewModel)viewModel;

        PEBindingManager.unregisterObserver(this);
        cancelledIndicatorViewModel.indicatorText.bind(this, new IPEChangeEventListener<CancelledIndicatorView, DisplayText>() {
            @Override
            public void onChange(CancelledIndicatorView indicatorView, DisplayText oldValue, DisplayText newValue) {
                indicatorView.indicatorText.setText(newValue == null ? null : newValue.getString(indicatorView.getContext()));
            }
        });
    }
}
