/*
 * Shows an appointment's arrival status card: title, next-step text, a colored background, an icon
 * and an optional action button. setViewModel binds six observables of an ArrivalViewModel, and
 * each listener updates one part of the card when its value changes. The ViewModel is kept in a
 * field so the action button's click handler forwards to whichever ArrivalViewModel is current.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentActionHandler;
import epic.mychart.android.library.appointments.ViewModels.ArrivalViewModel;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * The card's content comes only from ArrivalViewModel observables; other AppointmentActionHandler
 * types leave it unchanged.
 */
public class UpcomingAppointmentArrivalView extends FrameLayout implements AppointmentInfoBinding
{
    /**
     * The title and body labels of the arrival status.
     */
    private TextView statusTitleLabel, statusBodyLabel;

    /**
     * The status root whose background color, the icon and the action button are set from the
     * bound ViewModel.
     */
    private LinearLayout statusRootLayout;
    /**
     * The image changes only when a non-null resource id arrives; a null keeps the previous image.
     */
    private ImageView statusIcon;
    /**
     * Shown only while needsAttention is true; its label comes from buttonText.
     */
    private Button actionButton;

    /**
     * The view model that supplies data to be displayed by this class.
     */
    private ArrivalViewModel viewModel;

    public UpcomingAppointmentArrivalView(@NonNull Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    public UpcomingAppointmentArrivalView(@NonNull Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initViews();
    }

    @Keep
    public UpcomingAppointmentArrivalView(@NonNull Context context)
    {
        super(context);

        initViews();
    }

    private void initViews()
    {
        // The layout is inflated into this view, so findViewById below finds the status card's
        // parts.
        FrameLayout.inflate(getContext(), R.layout.wp_upcoming_appt_arrival_view, this);

        statusRootLayout = findViewById(R.id.wp_check_in_status_root_linearlayout);
        statusTitleLabel = findViewById(R.id.wp_check_in_status_title);
        statusBodyLabel = findViewById(R.id.wp_check_in_status_body);
        actionButton = findViewById(R.id.wp_check_in_status_action_button);
        statusIcon = findViewById(R.id.wp_check_in_status_icon);
    }

    @Override
    public void setViewModel(@Nullable AppointmentActionHandler viewModel)
    {
        // A null or other type returns before the field is reassigned or any binding is cleared.
        if (!(viewModel instanceof ArrivalViewModel))
        {
            return;
        }

        // The ViewModel is stored before binding because the click handler created later reads
        // this field when tapped.
        this.viewModel = (ArrivalViewModel)viewModel;
        PEBindingManager.unregisterObserver(this);
        this.viewModel.title.bind(this, new IPEChangeEventListener<UpcomingAppointmentArrivalView, DisplayText>()
        {
            @Override
            public void onChange(
                    UpcomingAppointmentArrivalView eventListener,
                    DisplayText oldValue,
                    DisplayText newValue)
            {
                // A null DisplayText becomes null text; any other value is resolved against the
                // view's context.
                String textValue = newValue == null ? null : newValue.getString(eventListener.getContext());
                SessionUtil.setTextAndVisibility(statusTitleLabel, textValue);
            }
        });

        this.viewModel.nextStepText.bind(this, new IPEChangeEventListener<UpcomingAppointmentArrivalView, DisplayText>()
        {
            @Override
            public void onChange(
                    UpcomingAppointmentArrivalView eventListener,
                    DisplayText oldValue,
                    DisplayText newValue)
            {
                String textValue = newValue == null ? null : newValue.getString(eventListener.getContext());
                SessionUtil.setTextAndVisibility(statusBodyLabel, textValue);
            }
        });

        this.viewModel.backgroundColor.bind(this, new IPEChangeEventListener<UpcomingAppointmentArrivalView, Integer>()
        {
            @Override
            public void onChange(
                    UpcomingAppointmentArrivalView eventListener,
                    Integer oldValue,
                    Integer newValue)
            {
                // The color is applied only when the layout's background is a GradientDrawable, so
                // just its fill changes and its other shape properties stay. Other background
                // types, or a null color, leave the background alone.
                Drawable background = statusRootLayout.getBackground();

                if (background instanceof GradientDrawable)
                {
                    GradientDrawable backgroundShape = (GradientDrawable)background;

                    if (newValue != null)
                    {
                        backgroundShape.setColor(newValue);
                    }
                }
            }
        });

        this.viewModel.iconResId.bind(this, new IPEChangeEventListener<UpcomingAppointmentArrivalView, Integer>()
        {
            @Override
            public void onChange(
                    UpcomingAppointmentArrivalView eventListener,
                    Integer oldValue,
                    Integer newValue)
            {
                if (newValue != null)
                {
                    statusIcon.setImageResource(newValue);
                }
            }
        });

        this.viewModel.needsAttention.bind(this, new IPEChangeEventListener<UpcomingAppointmentArrivalView, Boolean>()
        {
            @Override
            public void onChange(
                    UpcomingAppointmentArrivalView eventListener,
                    Boolean oldValue,
                    Boolean newValue)
            {
                // The Boolean is checked for null before unboxing, and null counts as false. Each
                // true value installs a fresh listener that replaces the previous one.
                if (newValue != null && newValue)
                {
                    actionButton.setVisibility(VISIBLE);

                    actionButton.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            if (UpcomingAppointmentArrivalView.this.viewModel == null)
                            {
                                return;
                            }

                            UpcomingAppointmentArrivalView.this.viewModel.performArrivalAction();
                        }
                    });
                }
                else
                {
                    // Only visibility changes here; any earlier listener stays attached but cannot
                    // be tapped while the button is GONE.
                    actionButton.setVisibility(GONE);
                }
            }
        });

        this.viewModel.buttonText.bind(this, new IPEChangeEventListener<UpcomingAppointmentArrivalView, DisplayText>()
        {
            @Override
            public void onChange(
                    UpcomingAppointmentArrivalView eventListener,
                    DisplayText oldValue,
                    DisplayText displayText)
            {
                // A null value leaves the button's previous label in place, unlike the title and
                // body labels, which are given null text.
                if (displayText != null)
                {
                    actionButton.setText(displayText.getString(eventListener.getContext()));
                }
            }
        });
    }
}
