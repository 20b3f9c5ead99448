/*
 * Reuses the shared future-detail row and forwards its action to a VisitGuideItemViewModel.
 * setViewModel lets the parent bind first, then keeps the model only if it is the visit-guide
 * type. onActionClick calls onVisitGuideClicked on that kept model.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import epic.mychart.android.library.appointments.ViewModels.BaseAppointmentViewModel;
import epic.mychart.android.library.appointments.ViewModels.VisitGuideItemViewModel;

/**
 * A view for displaying details about a user's visit guide link.
 */
public class VisitGuideDetailView extends FutureDetailItemView implements FutureDetailBinding {

    private VisitGuideItemViewModel visitGuideViewModel;

    @Keep
    public VisitGuideDetailView(Context context) {
        super(context);
    }

    public VisitGuideDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VisitGuideDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onActionClick() {
        // Until a visit-guide model has been bound, the action click does nothing. Binding another
        // model type leaves any earlier visit-guide model in place.
        if(visitGuideViewModel != null){
            visitGuideViewModel.onVisitGuideClicked();
        }
    }

    @Override
    public void setViewModel(BaseAppointmentViewModel viewModel) {
        super.setViewModel(viewModel);
        if(viewModel instanceof  VisitGuideItemViewModel) {
            visitGuideViewModel = (VisitGuideItemViewModel)viewModel;
        }
    }
}
