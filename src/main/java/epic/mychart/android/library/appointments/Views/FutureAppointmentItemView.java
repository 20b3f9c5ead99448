/*
 * Renders one future appointment as a card in the list: a date block, six text labels and a column
 * of icons, all filled from an appointment info view model. The layout is inflated once in the
 * constructors, and each setViewModel call refills the labels, rebuilds the icons and sets the
 * card click. The click handlers read the viewModel field at tap time, so they act on the model
 * that was set most recently.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.cardview.widget.CardView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentInfoViewModel;
import epic.mychart.android.library.appointments.ViewModels.DetailItemViewModel;
import epic.mychart.android.library.shared.Views.DateView;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * Item view for a future appointment in the list
 */

public class FutureAppointmentItemView extends FrameLayout implements AppointmentItemView {
    private CardView card;
    private DateView dateView;
    private TextView visitTitleLabel;
    private TextView providerNameLabel;
    private TextView departmentNameLabel;
    private TextView locationNameLabel;
    private TextView arriveTimeLabel;
    private TextView startTimeLabel;
    private LinearLayout iconLayout;

    /**
     * The last appointment model given to setViewModel. The icon and card click handlers read it
     * when tapped and do nothing while it is null.
     */
    private AppointmentInfoViewModel viewModel;

    /**
     * Adds a square, tappable icon to the icon column, sized in pixels from the given dimension
     * resource. Tapping it asks the current model to cancel.
     */
    private void addActionIcon(int iconId, int iconSize) {
        ImageView iconView = new ImageView(getContext());
        int iconSizePx = Math.round(getContext().getResources().getDimension(iconSize));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSizePx, iconSizePx, 0.0f);
        int iconSpacing = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_margin_half));
        // Only an icon that follows others gets a top gap of half the general margin, so the
        // column starts flush.
        if (iconLayout.getChildCount() != 0) {
            iconParams.topMargin = iconSpacing;
        }

        iconView.setLayoutParams(iconParams);
        iconView.setImageResource(iconId);
        int paddingPixels = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_celliconpadding));
        iconView.setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels);
        iconView.setClickable(true);
        iconView.setContentDescription(getResources().getString(R.string.wp_community_outside_organization_label));
        iconView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            if (viewModel == null) return;

            viewModel.requestCancel();
            }
        });
        iconLayout.addView(iconView);
    }

    /**
     * Adds a non-tappable icon at its natural size, with the cell icon padding on all sides.
     */
    private void addIcon(int iconId) {
        ImageView iconView = new ImageView(getContext());
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
        int paddingPixels = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_celliconpadding));

        iconView.setLayoutParams(iconParams);
        iconView.setImageResource(iconId);
        iconView.setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels);

        iconLayout.addView(iconView);
    }

    private void initViews() {
        // Inflates straight into this view, so the lookups below search its new children.
        View rootView = inflate(getContext(), R.layout.wp_apt_item_simple_future, this);

        card = rootView.findViewById(R.id.wp_future_appointment_card_view);
        dateView = rootView.findViewById(R.id.wp_future_appointment_date_view);
        visitTitleLabel = rootView.findViewById(R.id.wp_appointment_visit_title);
        providerNameLabel = rootView.findViewById(R.id.wp_provider_name_label);
        departmentNameLabel = rootView.findViewById(R.id.wp_department_name_label);
        locationNameLabel = rootView.findViewById(R.id.wp_location_name_label);
        arriveTimeLabel = rootView.findViewById(R.id.wp_arrive_time_label);
        startTimeLabel = rootView.findViewById(R.id.wp_start_time_label);
        iconLayout = rootView.findViewById(R.id.wp_appointment_icon_linear_layout);

        IPETheme myTheme = ContextProvider.getTheme();
        // Without a theme, the background from the layout is kept.
        if (myTheme != null) {
            setBackgroundColor(myTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
    }

    /**
     * Fills the icon column in a fixed order: one of two icons for directions or reschedule, then
     * a location icon, then the tappable cancel icon. For example, a model that shows directions,
     * can reschedule and can cancel gets two icons: the directions one, which wins over
     * reschedule, and the cancel icon with a top gap.
     */
    private void updateIcons(AppointmentInfoViewModel viewModel) {
        // Cleared first, so icons from an earlier model don't pile up when the view is reused.
        iconLayout.removeAllViews();
        if (viewModel.getShowDirections()) {
            addIcon(R.drawable.wp_video_visit_list);
        } else if (viewModel.getCanReschedule()) {
            addIcon(R.drawable.wp_video_visit_list_disabled);
        }

        if (viewModel.getShowLocation()) {
            addIcon(R.drawable.wp_icon_2d_barcode);
        }

        if (viewModel.getCanCancel()) {
            addActionIcon(R.drawable.wp_external_data, R.dimen.wp_external_image_medium_size);
        }
    }

    @Keep
    public FutureAppointmentItemView(Context context) {
        super(context);
        initViews();
    }

    @Override
    public void setViewModel(final DetailItemViewModel itemViewModel) {
        // Other model types return early and leave the earlier model and its content on screen.
        if (!(itemViewModel instanceof AppointmentInfoViewModel)) return;

        viewModel = (AppointmentInfoViewModel)itemViewModel;

        Context context = getContext();

        if (viewModel.getDateTime() != null) {
            dateView.setViewModel(viewModel.getDateTime());
            dateView.setVisibility(VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the date block's space in the layout.
            dateView.setVisibility(INVISIBLE);
        }

        // Each label gets its text from a view model getter through SessionUtil.setLabelText.
        SessionUtil.setLabelText(visitTitleLabel, viewModel.getDurationText(getContext()));
        SessionUtil.setLabelText(providerNameLabel, viewModel.getNameText(context));
        SessionUtil.setLabelText(departmentNameLabel, viewModel.getStatusText(context));
        SessionUtil.setLabelText(locationNameLabel, viewModel.getSecondaryText(context));
        SessionUtil.setLabelText(arriveTimeLabel, viewModel.getProviderText(getContext()));
        SessionUtil.setLabelText(startTimeLabel, viewModel.getLocationText(getContext()));

        //Update the icons
        updateIcons(viewModel);

        //Add click listening
        if (viewModel.getShowFullDetails()) {
            // Card taps are enabled only when the model allows full details, and a tap then asks
            // the model to reschedule.
            card.setEnabled(true);
            card.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                if (viewModel == null) return;

                viewModel.requestReschedule();
                }
            });
        } else {
            // Clearing the listener and disabling the card removes a listener left over from an
            // earlier model on a reused view.
            card.setOnClickListener(null);
            card.setEnabled(false);
        }
    }

    public FutureAppointmentItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FutureAppointmentItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }
}
