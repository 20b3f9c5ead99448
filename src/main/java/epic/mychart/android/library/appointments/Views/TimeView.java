/*
 * Renders an appointment's arrival message, start time and duration, plus up to two icon buttons,
 * all from one AppointmentButtonsViewModel. setViewModel pushes values once rather than binding:
 * it reads each value, sets text, style and visibility, and installs click listeners. Those
 * listeners call back into whichever ViewModel is stored when the tap happens. A container
 * collapses when none of its contents apply, and the start time's text style depends on whether an
 * arrival message is present.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.ViewModels.AppointmentButtonsViewModel;
import epic.mychart.android.library.itemlist.models.ListItemIcon;
import epic.mychart.android.library.shared.Views.VerticalIconTextButton;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * Shows the arrival time, start time and duration of an appointment, together with the cancel and
 * calendar action buttons.
 */
public class TimeView extends LinearLayout
{
    /*
     * The containers for the arrival info and for the action buttons.
     */
    private LinearLayout arrivalInfoContainer, iconButtonContainer;

    /**
     * The visual components of the time view.
     */
    private TextView arrivalTimeLabel, startTimeLabel, durationLabel;

    /**
     * Shown when a reason for early arrival can be viewed; tapping it opens the reason.
     */
    private ImageView earlyArrivalReasonImage;

    /*
     * The two Available Actions that appear on the Details Page represented as Buttons.
     */
    private VerticalIconTextButton cancelButton, calendarButton;

    /**
     * The view model that supplies data to be displayed by this class.
     */
    private AppointmentButtonsViewModel viewModel;

    public TimeView(@NonNull Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    public TimeView(@NonNull Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initViews();
    }

    @Keep
    public TimeView(@NonNull Context context)
    {
        super(context);

        initViews();
    }

    private void initViews()
    {
        // The layout is inflated with this as parent, so the lookups below search the inflated
        // children.
        inflate(getContext(), R.layout.wp_apt_future_appointment_time, this);

        arrivalInfoContainer = findViewById(R.id.wp_arrival_info_container);
        arrivalTimeLabel = findViewById(R.id.wp_arrival_time_label);
        earlyArrivalReasonImage = findViewById(R.id.wp_early_arrival_reason_button_image_view);
        startTimeLabel = findViewById(R.id.wp_start_time_label);
        durationLabel = findViewById(R.id.wp_duration_label);
        iconButtonContainer = findViewById(R.id.wp_icon_button_container);
        cancelButton = findViewById(R.id.wp_cancel_button);
        calendarButton = findViewById(R.id.wp_calendar_button);


        // The icon's drawable is tinted once here; later calls only toggle its visibility and
        // listener.
        Drawable drawable = earlyArrivalReasonImage.getDrawable();

        UiUtil.tintDrawableWithTheme(getContext(), drawable);
    }

    /**
     * viewModel must be non-null, since its methods are called directly. It is stored first so the
     * click listeners installed below can reach it.
     */
    public void setViewModel(AppointmentButtonsViewModel viewModel)
    {
        this.viewModel = viewModel;

        final Context context = getContext();
        String arrivalTimeString = viewModel.getMessageText(context);
        SessionUtil.setTextAndVisibility(arrivalTimeLabel, arrivalTimeString);

        // With no arrival message, the start time becomes the heading in the larger Title3 style
        // and primary color; otherwise it uses the secondary callout style. setTextAppearance also
        // applies the style's text color, so the explicit color must be set after it.
        if (StringUtils.isBlank(arrivalTimeString))
        {
            startTimeLabel.setTextAppearance(context, R.style.WP_Text_Title3);
            startTimeLabel.setTextColor(UiUtil.resolveColor(context, android.R.attr.textColorPrimary));
        }
        else
        {
            startTimeLabel.setTextAppearance(context, R.style.WP_Text_Callout_Secondary);
            startTimeLabel.setTextColor(UiUtil.resolveColor(context, android.R.attr.textColorSecondary));
        }

        // The icon and its listener change together; the GONE branch clears the listener so a
        // hidden icon holds no callback.
        if (viewModel.canSendMessage(context))
        {
            earlyArrivalReasonImage.setVisibility(View.VISIBLE);

            earlyArrivalReasonImage.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (TimeView.this.viewModel != null)
                    {
                        TimeView.this.viewModel.sendMessage(context);
                    }
                }
            });
        }
        else
        {
            earlyArrivalReasonImage.setVisibility(View.GONE);
            earlyArrivalReasonImage.setOnClickListener(null);
        }

        // The arrival container is hidden only when both conditions hold. For example, a blank
        // message with canSendMessage true still shows the container, holding just the icon.
        if (StringUtils.isBlank(arrivalTimeString) && !viewModel.canSendMessage(context))
        {
            arrivalInfoContainer.setVisibility(GONE);
        }
        else
        {
            arrivalInfoContainer.setVisibility(VISIBLE);
        }

        SessionUtil.setTextAndVisibility(startTimeLabel, viewModel.getTitle(context));

        SessionUtil.setTextAndVisibility(durationLabel, viewModel.getSubtitle(context));

        ListItemIcon actionButtonModel = viewModel.getActionButton();

        if (actionButtonModel == null)
        {
            cancelButton.setOnClickListener(null);
            cancelButton.setVisibility(GONE);
        }
        else
        {
            // Visibility, model and listener are set on each call, so a view reused for another
            // appointment does not keep an earlier button's state.
            cancelButton.setVisibility(VISIBLE);
            cancelButton.setViewModel(actionButtonModel);

            cancelButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (TimeView.this.viewModel != null)
                    {
                        TimeView.this.viewModel.performPrimaryAction();
                    }
                }
            });

            // When both cancel and reschedule are offered, the button label switches to the
            // smaller text size so it fits.
            AppointmentService.CancelRescheduleAvailability availability = viewModel.getAvailability();

            // Make sure it will fit.
            if (availability == AppointmentService.CancelRescheduleAvailability.CANCEL_RESCHEDULE)
            {
                float textSize = context.getResources().getDimension(R.dimen.wp_future_appt_icon_text_size_small);
                cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        }
        // The description is set whether or not the button is visible.
        cancelButton.setContentDescription(viewModel.getAccessibilityLabel(context));

        final ListItemIcon calendarModel = viewModel.getCalendarButton();

        if (calendarModel == null)
        {
            calendarButton.setOnClickListener(null);
            calendarButton.setVisibility(GONE);
        }
        else
        {
            calendarButton.setVisibility(VISIBLE);
            calendarButton.setViewModel(calendarModel);

            calendarButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (TimeView.this.viewModel != null)
                    {
                        TimeView.this.viewModel.notifyCancel();
                    }
                }
            });
        }

        // The button row is hidden only when neither button model exists; one button alone keeps
        // the row visible.
        if (calendarModel == null && actionButtonModel == null)
        {
            iconButtonContainer.setVisibility(GONE);
        }
        else
        {
            iconButtonContainer.setVisibility(VISIBLE);
        }
    }
}
