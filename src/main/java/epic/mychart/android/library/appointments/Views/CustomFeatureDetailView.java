/*
 * Shows one feature link as a detail item and passes a button tap on to the link's view model.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import epic.mychart.android.library.appointments.ViewModels.FdiLinkItemViewModel;
import epic.mychart.android.library.appointments.ViewModels.FutureDetailItemViewModel;

/** Appointments detail item view for a top level feature link. */
public class CustomFeatureDetailView extends FutureDetailItemView {
    /**
     * Stays null unless a link item model has been bound, so taps before that do nothing here.
     */
    private FdiLinkItemViewModel customFeatureViewModel;

    @Keep
    public CustomFeatureDetailView(Context context) {
        super(context);
    }

    @Override
    protected void onActionClick() {
        super.onActionClick();

        //Launch when tapped
        if (customFeatureViewModel != null) {
            customFeatureViewModel.onFeatureTapped();
        }
    }

    @Override
    public void setViewModel(FutureDetailItemViewModel viewModel) {
        // The base class binds the title, detail, state and button first. The link model is stored
        // only when its type matches, so a model of another type leaves any earlier link model in
        // place.
        super.setViewModel(viewModel);

        if (viewModel instanceof FdiLinkItemViewModel) {
            this.customFeatureViewModel = (FdiLinkItemViewModel)viewModel;
        }
    }

    public CustomFeatureDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomFeatureDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
