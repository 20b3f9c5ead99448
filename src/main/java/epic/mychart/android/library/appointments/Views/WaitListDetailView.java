/*
 * Reuses the shared future-detail row and makes its action also toggle the wait list through a
 * WaitListDetailViewModel. setViewModel hands the model to the parent first, then keeps it when it
 * is the wait-list type.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import epic.mychart.android.library.appointments.ViewModels.FutureDetailItemViewModel;
import epic.mychart.android.library.appointments.ViewModels.WaitListDetailViewModel;

/**
 * An appointment detail view for showing offered wait list appointments.
 */
public class WaitListDetailView extends FutureDetailItemView {
    private WaitListDetailViewModel waitListViewModel; //The type of model that drives this view

    @Keep
    public WaitListDetailView(Context context) {
        super(context);
    }

    public WaitListDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WaitListDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onActionClick() {
        // The parent's action handling runs first, then the wait-list toggle. The toggle is
        // skipped until a wait-list model has been bound.
        super.onActionClick();
        if(waitListViewModel != null) {
            waitListViewModel.toggleWaitList();
        }
    }

    @Override
    public void setViewModel(FutureDetailItemViewModel viewModel) {
        super.setViewModel(viewModel);
        if(viewModel instanceof WaitListDetailViewModel){
            waitListViewModel = (WaitListDetailViewModel)viewModel;
        }
    }
}
