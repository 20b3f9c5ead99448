/*
 * Builds a vertical list of feature link rows from a links view model and rebuilds it each time
 * the bound list of link items changes. Each change removes every child, then adds one detail view
 * per item, with a thin separator between neighbours.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.BaseAppointmentViewModel;
import epic.mychart.android.library.appointments.ViewModels.FdiLinkItemViewModel;
import epic.mychart.android.library.appointments.ViewModels.FdiLinksViewModel;

import java.util.ArrayList;

/**
 * Supports contents of a section of top level links
 */

public class CustomFeatureSectionView extends LinearLayout implements FutureDetailBinding {
    @Keep
    public CustomFeatureSectionView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
    }

    @Override
    public void setViewModel(BaseAppointmentViewModel viewModel) {
        // Any other view model type returns before unregistering, so the current binding stays
        // active.
        if (!(viewModel instanceof  FdiLinksViewModel)) return;

        FdiLinksViewModel linksViewModel = (FdiLinksViewModel)viewModel;

        // Drops the bindings from an earlier model so that a reused section follows only the new
        // list.
        PEBindingManager.unregisterObserver(this);

        linksViewModel.featureItems.bindTo(this, new IPEChangeEventListener<CustomFeatureSectionView, ArrayList<FdiLinkItemViewModel>>() {
            @Override
            public void onChange(CustomFeatureSectionView view, ArrayList<FdiLinkItemViewModel> oldValue, ArrayList<FdiLinkItemViewModel> newValue) {
                //Clear out all subviews
                view.removeAllViews();

                // A null or empty list leaves the section with no children.
                if (newValue == null || newValue.size() == 0) return;

                //Add each of the feature views
                boolean isNotFirst = false;
                for (FdiLinkItemViewModel featureViewModel : newValue) {
                    //Add a separator unless it's the first
                    if (isNotFirst) {
                        // Separators go only between items. Three items give five children: item,
                        // separator, item, separator, item.
                        View divider = View.inflate(view.getContext(), R.layout.wp_thin_separator, null);
                        // The separator height comes from the separator dimension resource,
                        // rounded to whole pixels.
                        ViewGroup.LayoutParams dividerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(view.getContext().getResources().getDimension(R.dimen.wp_separator_height)));
                        view.addView(divider, dividerParams);
                    }
                    isNotFirst = true;

                    // A new row view is built for every item on each change, and old rows are not
                    // reused.
                    CustomFeatureDetailView customFeatureDetailView = new CustomFeatureDetailView(getContext());
                    customFeatureDetailView.setViewModel(featureViewModel);
                    LinearLayout.LayoutParams itemViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    view.addView(customFeatureDetailView, itemViewParams);
                }
            }
        });
    }

    public CustomFeatureSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomFeatureSectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
}
