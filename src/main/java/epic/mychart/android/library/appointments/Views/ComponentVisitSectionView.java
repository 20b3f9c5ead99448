/*
 * Shows the component visits of an appointment as stops of a SubwayView, one ComponentVisitView
 * per visit. Constructors only apply uniform padding. setViewModel accepts an
 * AppointmentVisitsViewModel, ignores other types, and binds its visits list so each change
 * rebuilds the whole set of stops.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentActionHandler;
import epic.mychart.android.library.appointments.ViewModels.AppointmentVisitsViewModel;
import epic.mychart.android.library.appointments.ViewModels.VisitItemViewModel;
import epic.mychart.android.library.shared.Views.SubwayView;

import java.util.ArrayList;
import java.util.List;

/**
 * A view that contains the list of <see>ComponentVisitView</see> for each component appointment
 */
public class ComponentVisitSectionView extends SubwayView implements AppointmentInfoBinding {
    @Keep
    public ComponentVisitSectionView(Context context) {
        super(context);

        initViews();
    }

    public ComponentVisitSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }


    public ComponentVisitSectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    private void initViews() {
        // The same general padding dimension, rounded to whole pixels, is applied to all four
        // sides.
        int padding = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_padding));
        this.setPadding(padding, padding, padding, padding);
    }

    @Override
    public void setViewModel(AppointmentActionHandler viewModel) {
        if (!(viewModel instanceof AppointmentVisitsViewModel)) {
            return;
        }

        AppointmentVisitsViewModel componentAppointmentSectionViewModel = (AppointmentVisitsViewModel)viewModel;

        PEBindingManager.unregisterObserver(this);
        componentAppointmentSectionViewModel.visits.bind(this, new IPEChangeEventListener<ComponentVisitSectionView, ArrayList<VisitItemViewModel>>() {
            @Override
            public void onChange(ComponentVisitSectionView visitSectionView, ArrayList<VisitItemViewModel> oldVisitItemViewModels, ArrayList<VisitItemViewModel> newVisitItemViewModels) {
                // A fresh list is built on every change and handed over in one setStops call. A
                // null visit list yields an empty list rather than skipping the call.
                List<View> views = new ArrayList<>();
                if (newVisitItemViewModels != null) {
                    for (VisitItemViewModel visitViewModel : newVisitItemViewModels) {
                        ComponentVisitView visitView = new ComponentVisitView(visitSectionView.getContext());
                        visitView.setViewModel(visitViewModel);
                        // Called after setViewModel so each visit starts with its details
                        // collapsed without animation. When accessibility is enabled,
                        // collapseDetails expands them instead.
                        visitView.collapseDetails(false);
                        views.add(visitView);
                    }
                }

                visitSectionView.setStops(views);
            }
        });
    }
}
