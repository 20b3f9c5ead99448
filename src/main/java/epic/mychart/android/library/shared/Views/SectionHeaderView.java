/*
 * Renders a section title bound to an OrganizationListViewModel. When that model reports
 * organizations, it shows an info icon and opens an organization dialog on tap. setViewModel
 * replaces earlier bindings with two observers: one updates the title text and the other toggles
 * the icon and click handling. showInfoPopup shows the model's selection in a
 * CommunityDataSourceDialogFragment when the context is a FragmentActivity. reset clears bindings
 * and visible state so the view can be bound again.
 */
package epic.mychart.android.library.shared.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.DetailItemViewModel;
import epic.mychart.android.library.appointments.Views.AppointmentItemView;
import epic.mychart.android.library.community2.CommunityDataSourceDialogFragment;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.itemlist.models.OrganizationListViewModel;
import epic.mychart.android.library.utilities.ThemeUiUtil;

public class SectionHeaderView extends FrameLayout implements AppointmentItemView {
    //region Views
    private TextView titleView;
    private ImageView iconView;
    //endregion

    //region Fields
    private OrganizationListViewModel viewModel;
    //endregion

    //region Constructors
    public SectionHeaderView(Context context) {
        super(context);
        initViews();
    }

    public SectionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SectionHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }
    //endregion

    //region Initialization
    private void initViews() {
        // Inflated without a parent, so the root's width and height come from the explicit
        // match-parent and wrap-content params passed when it is added.
        View view = FrameLayout.inflate(getContext(), R.layout.wp_section_header, null);
        this.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        titleView = view.findViewById(R.id.wp_section_header_title);
        iconView = view.findViewById(R.id.wp_section_header_icon);

        // Theme colors apply only when a theme exists; otherwise the layout's own colors remain.
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            iconView.setColorFilter(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            ThemeUiUtil.applyBrandedColors(titleView);
            this.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        // A resource flag forces right-to-left text direction on the title.
        if(getContext().getResources().getBoolean(R.bool.wp_is_right_to_left)) {
            titleView.setTextDirection(View.TEXT_DIRECTION_RTL);
        }
    }

    /**
     * Sets up the surrounding views based on if this view model contains organization data.
     */
    private void setupInfoView(final boolean hasInfo) {
        // A false flag hides the icon. A click listener is attached only when there is info to
        // show.
        iconView.setVisibility(!hasInfo ? View.GONE : View.VISIBLE);
        if (hasInfo) {
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked at tap time because reset may clear the view model after the
                    // listener was attached.
                    if (viewModel == null) return;

                    showInfoPopup();
                }
            });
        }
    }

    /**
     * Show the information popup for the dialog after the title is tapped.
     */
    public void showInfoPopup() {
        // Each guard below returns silently. No model, no built selection, a context that cannot
        // host a dialog fragment, or a blank chooser title all mean no popup.
        OrganizationListViewModel model = viewModel;
        if (model == null) return;

        OrganizationListViewModel.OrganizationSelection items = model.buildResult();
        if (items == null) return;

        Context context = getContext();
        if (!(context instanceof FragmentActivity)) return;

        String chooserTitle = items.getItemText(context);
        if (StringUtils.isBlank(chooserTitle)) return;

        CommunityDataSourceDialogFragment dialog = CommunityDataSourceDialogFragment.newInstance(items.getOrganizations(), chooserTitle);
        // Shown on the activity's support fragment manager under a fixed tag.
        dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "OrganizationInfoPopup");
    }
    //endregion

    //region Setters
    /**
     * Sets the view model for this view.
     * @param viewModel The view model.
     */
    @Override
    public void setViewModel(final DetailItemViewModel viewModel) {
        // Other view model types are ignored, which leaves the current model and its bindings in
        // place.
        if (!(viewModel instanceof OrganizationListViewModel)) return;

        this.viewModel = (OrganizationListViewModel) viewModel;

        // Dropping this view's earlier observers first keeps a previous model's observables from
        // writing into this view after it is rebound.
        PEBindingManager.unregisterObserver(this);

        ((OrganizationListViewModel) viewModel).getItemObservable().bind(this, new IPEChangeEventListener<SectionHeaderView, DisplayText>() {
            @Override
            public void onChange(SectionHeaderView headerView, DisplayText oldValue, DisplayText newValue) {
                // The listener gets the header view as an argument instead of capturing it. A null
                // DisplayText clears the title.
                String title = newValue != null ? newValue.getString(headerView.getContext()) : null;
                headerView.titleView.setText(title);
            }
        });

        ((OrganizationListViewModel) viewModel).getHasOrganizationsObservable().bind(this, new IPEChangeEventListener<SectionHeaderView, Boolean>() {
            @Override
            public void onChange(SectionHeaderView headerView, Boolean oldValue, Boolean newValue) {
                // A null flag counts as false, so the icon stays hidden until the model reports
                // organizations.
                Boolean hasData = newValue == null ? false : newValue;
                headerView.setupInfoView(hasData);
            }
        });
    }

    /**
     * Clears the view before it is bound again: drops the view model and its bindings, the title
     * and the info icon.
     */
    public void reset() {
        PEBindingManager.unregisterObserver(this);
        viewModel = null;
        titleView.setText(null);
        iconView.setVisibility(View.GONE);
        setOnClickListener(null);
        // Passing null to setOnClickListener does not undo the clickable state a listener set, so
        // clickability is cleared separately.
        setClickable(false);
    }
    //endregion
}
