/*
 * Renders one upcoming appointment row from an AppointmentDetailsViewModel. The constructors
 * inflate the layout once in initViews, cache its children, and add an
 * UpcomingAppointmentArrivalView built in code to the arrival group. setViewModel fills the date,
 * the provider image and three label groups, and restyles each group so its first visible label
 * stands out. It then rebuilds the status icons, shows or hides the check-in and cancel buttons,
 * and allows row clicks only when details can be opened. Every click handler reads the viewModel
 * field when the click happens, so clicks act on the most recently bound model and do nothing
 * before one is set.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentDetailsViewModel;
import epic.mychart.android.library.appointments.ViewModels.ArrivalViewModel;
import epic.mychart.android.library.appointments.ViewModels.DetailItemViewModel;
import epic.mychart.android.library.itemlist.models.FormattedDate;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.images.ProviderImageRequest;
import epic.mychart.android.library.shared.Views.DateView;
import epic.mychart.android.library.shared.Views.HorizontalIconTextButton;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtilities;

import java.util.Date;

/**
 * A view that handles displaying an upcoming appointment
 */
public class UpcomingAppointmentItemView extends FrameLayout implements AppointmentItemView {
    /**
     * Most recently bound model. Every click listener reads it when the click happens; it stays
     * null until setViewModel receives an AppointmentDetailsViewModel.
     */
    private AppointmentDetailsViewModel viewModel;

    /**
     * Shown or hidden by the checkInObservable listener in setViewModel. It holds the arrivalView
     * added in initViews.
     */
    private LinearLayout arrivalGroup;
    /**
     * Created in code rather than inflated, so it has no layout id and is reached only through
     * this field.
     */
    private UpcomingAppointmentArrivalView arrivalView;

    private DateView dateView;
    private ProviderImageView providerImage;
    private TextView visitTitle;
    private TextView startDateLabel;
    private TextView startTimeLabel;
    /**
     * Wraps the middle labels. It is hidden only when all four middle labels are not visible and
     * the provider name is empty.
     */
    private LinearLayout middleLabelGroup;
    private TextView arrivalTimeLabel;
    private TextView durationLabel;
    private TextView upcomingProceduresLabel;
    private TextView providerLabel;
    private TextView departmentLabel;
    private TextView locationLabel;
    /**
     * Cleared and refilled by updateIcons on every bind with ImageViews created in code.
     */
    private LinearLayout iconLayout;
    private TextView arrivalLocationLabel;
    /**
     * Hidden as a whole when neither check-in nor cancel is available.
     */
    private LinearLayout bottomButtonsContainer;
    private HorizontalIconTextButton cancelButton;
    private HorizontalIconTextButton echeckinButton;
    private TextView departmentAddressLabel;
    /**
     * Each separator is toggled together with its button, so no divider stays visible above a
     * hidden button.
     */
    private View cancelButtonSeparator;
    private View echeckinButtonSeparator;
    /**
     * Shown for e-visit appointments, independently of iconLayout.
     */
    private ImageView evisitIcon;

    @Keep
    public UpcomingAppointmentItemView(Context context) {
        super(context);
        initViews();
    }

    public UpcomingAppointmentItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public UpcomingAppointmentItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Adds an icon.
     *
     * @param iconResId The drawable res id.
     * @param tint {@code true} if you would like to tint the icon. {@code false} otherwise.
     */
    private void addIcon(int iconResId, boolean tint) {
        // A fresh ImageView is made on each call. updateIcons clears iconLayout first, so icons do
        // not pile up across binds.
        ImageView icon = new ImageView(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
        // The padding dimension is rounded to whole pixels; for example, 7.5px becomes 8.
        int iconPadding = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_celliconpadding));
        icon.setLayoutParams(layoutParams);
        icon.setImageResource(iconResId);
        icon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        // In updateIcons only the geo-monitoring icon passes tint=true. The video and barcode
        // icons keep their own drawable colors.
        if(tint) {
            UiUtil.tintDrawableWithTheme(getContext(), icon.getDrawable());
        }
        // Animated drawables are started here, and the isRunning check avoids restarting one that
        // is already playing.
        if (icon.getDrawable() instanceof Animatable) {
            Animatable animatable = ((Animatable) icon.getDrawable());
            if (!animatable.isRunning()) {
                animatable.start();
            }
        }
        iconLayout.addView(icon);
    }

    /**
     * Adds a clickable icon with a custom size. Used for the external data icon.
     *
     * @param iconResId The drawable res id.
     * @param iconSizeResId The size dimens id for the icon.
     */
    private void addExternalDataIcon(int iconResId, int iconSizeResId) {
        ImageView icon = new ImageView(getContext());
        // Unlike addIcon, the width and height both come from iconSizeResId, rounded to pixels, so
        // the icon is square.
        int iconSize = Math.round(getContext().getResources().getDimension(iconSizeResId));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iconSize, iconSize, 0f);
        int marginVertical = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_margin_half));
        // Only an icon added after others gets the half-margin on top. As the first child it gets
        // no margin.
        if(iconLayout.getChildCount() != 0) {
            layoutParams.topMargin = marginVertical;
        }
        icon.setLayoutParams(layoutParams);
        icon.setImageResource(iconResId);
        int iconPadding = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_celliconpadding));
        icon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        icon.setClickable(true);
        // The content description gives this clickable, image-only icon a spoken label.
        icon.setContentDescription(getResources().getString(R.string.wp_community_outside_organization_label));
        // Tapping this icon calls openDetails, the same action as tapping the row. The field is
        // checked at click time, so nothing happens before a model is bound.
        icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewModel == null) { return; }

                viewModel.openDetails();
            }
        });
        iconLayout.addView(icon);
    }

    /**
     * Returns true if there is at least one provided view which is visible.
     *
     * @param views The views to check.
     */
    private boolean hasVisibleView(TextView[] views) {
        // A null array yields false, and so does an array whose entries are all null or not
        // VISIBLE. INVISIBLE and GONE both count as not visible.
        if(views == null) {
            return false;
        }

        for(TextView t : views) {
            if(t != null && t.getVisibility() == VISIBLE) {
                return true;
            }
        }

        return false;
    }

    /**
     * Initializes all of the views.
     */
    private void initViews() {
        // Passing this as the root attaches the layout directly to this view, so the returned view
        // is this view and each findViewById searches the whole inflated tree.
        View layout = inflate(getContext(), R.layout.wp_appointment_list_upcoming_item_view, this);

        arrivalGroup = layout.findViewById(R.id.wp_user_initiated_arrival_group);

        dateView = layout.findViewById(R.id.wp_upcoming_appointment_item_date_view);
        providerImage = layout.findViewById(R.id.wp_provider_image);
        visitTitle = layout.findViewById(R.id.wp_appointment_visit_title);
        startDateLabel = layout.findViewById(R.id.wp_appointment_start_date_label);
        startTimeLabel = layout.findViewById(R.id.wp_appointment_start_time_label);

        middleLabelGroup = layout.findViewById(R.id.wp_middle_label_group);
        arrivalTimeLabel = layout.findViewById(R.id.wp_appointment_arrival_time_label);
        durationLabel = layout.findViewById(R.id.wp_appointment_duration_label);
        upcomingProceduresLabel = layout.findViewById(R.id.wp_appointment_number_upcoming_procedures);

        providerLabel = layout.findViewById(R.id.wp_provider_label);
        departmentLabel = layout.findViewById(R.id.wp_department_label);
        locationLabel = layout.findViewById(R.id.wp_location_label);
        arrivalLocationLabel = layout.findViewById(R.id.wp_appointment_arrival_location_label);

        iconLayout = layout.findViewById(R.id.wp_appointment_icon_linear_layout);

        bottomButtonsContainer = layout.findViewById(R.id.wp_bottom_buttons_container);
        cancelButton = layout.findViewById(R.id.wp_appointment_cancel_icon_text_button);
        echeckinButton = layout.findViewById(R.id.wp_appointment_echeckin_icon_text_button);
        departmentAddressLabel = layout.findViewById(R.id.wp_appointment_department_address_label);
        cancelButtonSeparator = layout.findViewById(R.id.wp_cancel_button_top_separator);
        echeckinButtonSeparator = layout.findViewById(R.id.wp_echeckin_button_top_separator);

        evisitIcon = layout.findViewById(R.id.wp_upcoming_appointment_item_evisit_icon);

        // Full width with wrapped height. arrivalGroup, which holds this view, is later shown or
        // hidden by the check-in observable.
        arrivalView = new UpcomingAppointmentArrivalView(getContext());
        arrivalView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        arrivalGroup.addView(arrivalView);
    }

    /**
     * Updates the buttons based on the view model.
     *
     * @param viewModel The {@link AppointmentDetailsViewModel} to drive this view.
     */
    private void updateButtons(AppointmentDetailsViewModel viewModel){
        // Both flags are read from the model on each bind. Each shown button and separator is set
        // VISIBLE explicitly, so a reused row does not keep states from an earlier appointment.
        boolean hasEcheckin = viewModel.isCheckInAvailable();
        boolean hasCancel = viewModel.isCancelAvailable();

        // With neither action the whole container goes GONE and the buttons inside are left as
        // they were, since none of them can be seen.
        if(!hasEcheckin && !hasCancel) {
            bottomButtonsContainer.setVisibility(GONE);
        } else {
            bottomButtonsContainer.setVisibility(VISIBLE);

            if (hasEcheckin) {
                echeckinButton.setVisibility(View.VISIBLE);
                echeckinButtonSeparator.setVisibility(View.VISIBLE);

                // The button's look comes from the model. The click goes through the field, so it
                // acts on the model bound at click time.
                echeckinButton.setViewModel(viewModel.getCheckInIcon());
                echeckinButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (UpcomingAppointmentItemView.this.viewModel == null) {
                            return;
                        }
                        UpcomingAppointmentItemView.this.viewModel.checkIn();
                    }
                });
            }else{
                echeckinButtonSeparator.setVisibility(GONE);
                echeckinButton.setVisibility(View.GONE);
            }

            if (hasCancel) {
                cancelButton.setVisibility(View.VISIBLE);
                cancelButtonSeparator.setVisibility(View.VISIBLE);

                cancelButton.setViewModel(viewModel.getCancelIcon());
                cancelButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (UpcomingAppointmentItemView.this.viewModel == null) {
                            return;
                        }
                        UpcomingAppointmentItemView.this.viewModel.cancel();
                    }
                });
            }else{
                cancelButton.setVisibility(View.GONE);
                cancelButtonSeparator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the icons based on the view model.
     *
     * @param viewModel The {@link AppointmentDetailsViewModel} to drive this view.
     */
    private void updateIcons(AppointmentDetailsViewModel viewModel) {
        // Clearing first means a rebind rebuilds the icons from nothing instead of appending to
        // the old set.
        iconLayout.removeAllViews();
        boolean shouldDisplayIconLayout = false;

        // The video icons exclude each other: a present video visit wins over the not-ready state.
        // Example: a model with a video visit, a barcode and arrival monitoring yields three icons
        // in that order: video, barcode, arrival.
        if (viewModel.isVideoVisitPresent()) {
            addIcon(R.drawable.wp_video_visit_list, false);
            shouldDisplayIconLayout = true;
        } else if (viewModel.isVideoNotReady()) {
            addIcon(R.drawable.wp_video_visit_list_disabled, false);
            shouldDisplayIconLayout = true;
        }

        if (viewModel.hasBarcode()) {
            addIcon(R.drawable.wp_icon_2d_barcode, false);
            shouldDisplayIconLayout = true;
        }

        if (viewModel.hasExternalData()) {
            addExternalDataIcon(R.drawable.wp_external_data, R.dimen.wp_external_image_medium_size);
            shouldDisplayIconLayout = true;
        }

        if (viewModel.isArrivalAvailable(getContext())) {
            addIcon(R.drawable.wp_icon_geo_monitored_active_animated, true);
            shouldDisplayIconLayout = true;
        }

        // iconLayout takes no space when no icon was added in this pass.
        iconLayout.setVisibility(shouldDisplayIconLayout ? VISIBLE : GONE);

        evisitIcon.setVisibility(viewModel.isEVisitAppointment() ? VISIBLE : GONE);
    }

    /**
     * Toggles the styling of the given labels.
     */
    private void setLabelGroupStyling(TextView[] views){
        // Every label first gets the secondary style, then the first VISIBLE label in array order
        // is promoted to the primary style. Example: with visitTitle hidden and startDateLabel
        // shown, startDateLabel gets Title3. If no label is visible, all stay secondary.
        int primaryStyle = R.style.WP_Text_Title3;
        int secondaryStyle = R.style.WP_Text_Callout_Secondary;

        //Set the secondary style on every label
        for(TextView tv : views){
            tv.setTextAppearance(getContext(), secondaryStyle);
        }

        //Change the first visible label to a primary style
        for(TextView tv : views){
            // This check depends on the visibility the setTextOrHide calls leave behind, so a
            // group must be filled before it is styled.
            if(tv.getVisibility() == VISIBLE){
                tv.setTextAppearance(getContext(), primaryStyle);
                break;
            }
        }
    }

    @Override
    public void setViewModel(DetailItemViewModel viewModel) {
        // Models of any other DetailItemViewModel type are ignored, and the previous model and
        // contents stay in place.
        if (!(viewModel instanceof AppointmentDetailsViewModel)) {
            return;
        }
        this.viewModel = (AppointmentDetailsViewModel) viewModel;

        final Context context = getContext();

        // A non-null ArrivalViewModel shows arrivalGroup and is passed on to arrivalView. A null
        // value hides the group.
        this.viewModel.checkInObservable.bind(this, new IPEChangeEventListener<UpcomingAppointmentItemView, ArrivalViewModel>() {
            @Override
            public void onChange(UpcomingAppointmentItemView sender, ArrivalViewModel oldValue, ArrivalViewModel newValue) {
                if (newValue != null) {
                    arrivalGroup.setVisibility(VISIBLE);
                    arrivalView.setViewModel(newValue);
                } else {
                    arrivalGroup.setVisibility(GONE);
                }
            }
        });


        FormattedDate date = this.viewModel.getFormattedDate();
        // Without a date, the DateView is given a placeholder holding the current date and made
        // INVISIBLE. It keeps its space, and no earlier appointment's date remains inside it.
        if(date==null) {
            dateView.setViewModel(new FormattedDate(new Date(), null));
            dateView.setVisibility(View.INVISIBLE);
        } else {
            dateView.setVisibility(VISIBLE);
            dateView.setViewModel(date);
        }

        // The name is read once because it is used by the image request, by the middle-group check
        // and by providerLabel.
        String providerName = this.viewModel.getProviderName(context);
        ProviderImageRequest providerImageRequest = this.viewModel.getProviderImageRequest();
        // With no image request, the provider image is GONE and takes no space.
        if (providerImageRequest != null) {
            providerImage.loadImage(providerImageRequest, providerName);
            providerImage.setVisibility(VISIBLE);
        } else {
            providerImage.setVisibility(GONE);
        }

        // The title and date labels are filled before setLabelGroupStyling runs, because styling
        // depends on which labels ended up visible.
        SessionUtil.setTextOrHide(visitTitle, this.viewModel.getDisplayTitleText(context));
        SessionUtil.setTextOrHide(startDateLabel, this.viewModel.getDateText(context));
        setLabelGroupStyling(new TextView[]{ visitTitle, startDateLabel });

        SessionUtil.setTextOrHide(arrivalTimeLabel, this.viewModel.getArrivalChangeText(context));
        SessionUtil.setTextOrHide(startTimeLabel, this.viewModel.getTimeText(context));
        SessionUtil.setTextOrHide(upcomingProceduresLabel, this.viewModel.getProcedureCountText(context));
        SessionUtil.setTextOrHide(durationLabel, this.viewModel.getDurationText(context));
        setLabelGroupStyling(new TextView[]{ arrivalTimeLabel, startTimeLabel,
                upcomingProceduresLabel, durationLabel });
        TextView[] middleGroup= new TextView[]{ arrivalTimeLabel, startTimeLabel,
                upcomingProceduresLabel, durationLabel };
        setLabelGroupStyling(middleGroup);
        //If no views are visible and there is no provider name, hide the container
        if(!hasVisibleView(middleGroup) && StringUtilities.isEmpty(providerName)){
            middleLabelGroup.setVisibility(GONE);
        }else{
            middleLabelGroup.setVisibility(VISIBLE);
        }

        // The last group covers provider, department, location, arrival location and address. As
        // with the other groups, it is filled first and styled after.
        SessionUtil.setTextOrHide(providerLabel, providerName);
        SessionUtil.setTextOrHide(departmentLabel, this.viewModel.getDepartmentName(context));
        SessionUtil.setTextOrHide(locationLabel, this.viewModel.getLocationName(context));
        SessionUtil.setTextOrHide(arrivalLocationLabel, this.viewModel.getLocationText(context));
        SessionUtil.setTextOrHide(departmentAddressLabel, this.viewModel .getDepartmentAddress(context));
        setLabelGroupStyling( new TextView[]{ providerLabel, departmentLabel, locationLabel,
                arrivalLocationLabel, departmentAddressLabel });

        // Icons and buttons are updated after the labels, each reading the same bound model.
        updateIcons(this.viewModel );
        updateButtons(this.viewModel );

        // When details are visible, the row is enabled and a tap opens the details. Otherwise the
        // listener is removed and the view is disabled, so taps do nothing.
        if(this.viewModel.isDetailsVisible()) {
            setEnabled(true);
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (UpcomingAppointmentItemView.this.viewModel == null) {
                        return;
                    }
                    UpcomingAppointmentItemView.this.viewModel.openDetails();
                }
            });
        } else {
            this.setOnClickListener(null);
            setEnabled(false);
        }
    }
}
