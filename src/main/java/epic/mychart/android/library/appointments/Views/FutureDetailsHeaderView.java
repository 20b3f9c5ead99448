/*
 * Header for a future appointment's details: visit type, date, and an organization label with an
 * optional external icon, each kept in step with an observable on the header view model. Layout
 * and theme colors are set once in the constructors, and setViewModel drops earlier bindings and
 * attaches five observers. Whether the organization label shows depends only on the cancel flag,
 * while its text and icon come from separate observers.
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
import epic.mychart.android.library.appointments.ViewModels.FutureDetailsHeaderViewModel;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.customviews.ExternalDataCompoundLabel;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * Future Appointment Header view for future appointment details
 */
public class FutureDetailsHeaderView extends FrameLayout implements AppointmentInfoBinding {
    private TextView visitTypeLabel;
    private TextView dateLabel;
    private ExternalDataCompoundLabel organizationLabel;

    private void initViews() {
        // Inflated with no parent and then added with full width and wrap-content height, so these
        // layout params apply instead of the layout root's own.
        View innerView = inflate(getContext(), R.layout.wp_future_details_header_view, null);
        addView(innerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        //Grab the views
        visitTypeLabel = innerView.findViewById(R.id.wp_future_details_header_visit_type_label);
        dateLabel = innerView.findViewById(R.id.wp_future_details_header_date_label);
        organizationLabel = innerView.findViewById(R.id.wp_future_details_organization_compound_label);
        // The organization icon is drawn at the large external image size.
        organizationLabel.setImageSizeResource(R.dimen.wp_external_image_large_size);

        //Color the views appropriately
        IPETheme theme = ContextProvider.getTheme();
        // Without a theme, the text colors from the layout are kept.
        if (theme != null) {
            int textColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR);
            visitTypeLabel.setTextColor(textColor);
            dateLabel.setTextColor(textColor);
        }
    }

    @Keep
    public FutureDetailsHeaderView (Context context) {
        super(context);
        initViews();
    }

    @Override
    public void setViewModel(AppointmentActionHandler newViewModel) {
        // Other handler types return before unregistering, so any current binding stays active.
        if (!(newViewModel instanceof FutureDetailsHeaderViewModel)) return;

        FutureDetailsHeaderViewModel viewModel = (FutureDetailsHeaderViewModel)newViewModel;

        // Drops the observers of an earlier model so that a reused header follows only this one.
        PEBindingManager.unregisterObserver(this);

        //Declare the observers on the view model
        viewModel.headerTitle.bindTo(this, new IPEChangeEventListener<FutureDetailsHeaderView, DisplayText>() {
            @Override
            public void onChange(FutureDetailsHeaderView view, DisplayText oldValue, DisplayText newValue) {
                // A null title passes null text on to SessionUtil.setLabelText.
                SessionUtil.setLabelText(view.visitTypeLabel, (newValue == null ? null : newValue.getString(view.getContext())));
            }
        });

        viewModel.dateText.bindTo(this, new IPEChangeEventListener<FutureDetailsHeaderView, DisplayText>() {
            @Override
            public void onChange(FutureDetailsHeaderView view, DisplayText oldValue, DisplayText newValue) {
                SessionUtil.setLabelText(view.dateLabel, (newValue == null ? null : newValue.getString(view.getContext())));
            }
        });

        viewModel.organizationBanner.bindTo(this, new IPEChangeEventListener<FutureDetailsHeaderView, DisplayText>() {
            @Override
            public void onChange(FutureDetailsHeaderView view, DisplayText oldValue, DisplayText newValue) {
                // The text is set with the tertiary body style each time, and visibility is left
                // to the cancel observer.
                view.organizationLabel.setTextWithStyle((newValue == null ? null : newValue.getString(view.getContext())), R.style.WP_Text_Body_Tertiary);
            }
        });

        viewModel.canCancel.bindTo(this, new IPEChangeEventListener<FutureDetailsHeaderView, Boolean>() {
            @Override
            public void onChange(FutureDetailsHeaderView view, Boolean oldValue, Boolean newValue) {
                // Null counts as false, so the organization label is hidden unless cancel is
                // allowed.
                if (newValue != null && newValue) {
                    view.organizationLabel.setShowExternalIcon(true);
                    view.organizationLabel.setVisibility(VISIBLE);
                } else {
                    view.organizationLabel.setVisibility(GONE);
                }
            }
        });

        viewModel.organization.bindTo(this, new IPEChangeEventListener<FutureDetailsHeaderView, OrganizationInfo>() {
            @Override
            public void onChange(FutureDetailsHeaderView view, OrganizationInfo oldValue, OrganizationInfo newValue) {
                // A null organization, or one without an icon, leaves whatever icon the label
                // already has.
                if (newValue != null && newValue.hasIcon()) {
                    view.organizationLabel.setIcon(newValue);
                }
            }
        });
    }

    public FutureDetailsHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FutureDetailsHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }
}
