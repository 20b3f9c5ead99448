/*
 * Shows an inpatient's location details, bound to an InpatientDetailsViewModel. Five text labels
 * follow DisplayText observables, while the call, map and calendar buttons follow ListItemIcon
 * observables that set their visibility, icon and click handler; content descriptions for call and
 * map are bound separately. The address container is visible while the map button or the address
 * label is visible, so both the address and map listeners recompute it. Click handlers read the
 * viewModel field at tap time and do nothing while it is null.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentActionHandler;
import epic.mychart.android.library.appointments.ViewModels.InpatientDetailsViewModel;
import epic.mychart.android.library.itemlist.models.ListItemIcon;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.shared.Views.VerticalIconTextButton;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * A <code>FrameLayout</code> for displaying inpatient information on the Future Appointment Detail Page
 */
public class InpatientDetailsView extends FrameLayout implements AppointmentInfoBinding {
    /**
     * Each label is filled or hidden through SessionUtil.setTextOrHide from its own observable.
     */
    private TextView locationNameLabel;
    private TextView arrivalLocationLabel;
    private TextView locationAddressLabel;
    private TextView arrivalInstructionsLabel;
    private TextView locationPhoneLabel;

    /**
     * Shown only while the matching action value is non-null, taking that value as their view
     * model.
     */
    private VerticalIconTextButton mapButton;
    private VerticalIconTextButton calendarButton;
    private VerticalIconTextButton callButton;

    /**
     * Visible while either the map button or the address label is visible; see
     * updateAddressVisibility.
     */
    private LinearLayout addressInformationContainer;

    /**
     * Read by click handlers when tapped, so they always call the latest bound view model.
     */
    private InpatientDetailsViewModel viewModel;

    @Keep
    public InpatientDetailsView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // Inflating with this as root attaches the layout, so the lookups below find its ids.
        inflate(getContext(), R.layout.wp_apt_future_appointment_inpatient_location, this);
        locationNameLabel = findViewById(R.id.wp_location_name_label);
        arrivalLocationLabel = findViewById(R.id.wp_futureappointment_arrivallocation);
        locationAddressLabel = findViewById(R.id.wp_location_address_label);
        arrivalInstructionsLabel = findViewById(R.id.wp_arrival_instructions_label);
        locationPhoneLabel = findViewById(R.id.wp_location_phone_label);
        mapButton = findViewById(R.id.wp_map_button);
        calendarButton = findViewById(R.id.wp_calendar_button);
        callButton = findViewById(R.id.wp_call_button);
        addressInformationContainer = findViewById(R.id.wp_address_information_container);
    }

    /**
     * For example, with the map button gone and the address visible the container shows; with both
     * gone it is hidden. It is called only from the address and map listeners, each using the
     * other's current visibility.
     */
    private void updateAddressVisibility() {
        if (mapButton.getVisibility() == VISIBLE || locationAddressLabel.getVisibility() == VISIBLE) {
            addressInformationContainer.setVisibility(VISIBLE);
        } else {
            addressInformationContainer.setVisibility(GONE);
        }
    }

    @Override
    public void setViewModel(AppointmentActionHandler viewModel) {
        // Returning here skips unregisterObserver, so bindings from an earlier view model stay
        // active.
        if (!(viewModel instanceof InpatientDetailsViewModel)) {
            return;
        }
        InpatientDetailsViewModel inpatientViewModel = (InpatientDetailsViewModel)viewModel;
        // Stored before binding, so click listeners created during binding find it.
        this.viewModel = inpatientViewModel;
        // Clears this view's earlier registrations so a repeated call does not stack listeners.
        PEBindingManager.unregisterObserver(this);
        inpatientViewModel.locationName.bindTo(this, new IPEChangeEventListener<InpatientDetailsView, DisplayText>() {
            @Override
            public void onChange(InpatientDetailsView view, DisplayText displayTextOld, DisplayText newValue) {
                // A null DisplayText passes null text; each listener works on the view argument,
                // not the outer instance.
                SessionUtil.setTextOrHide(view.locationNameLabel, newValue == null ? null : newValue.getString(view.getContext()));
            }
        });
        inpatientViewModel.arrivalLocation.bindTo(this, new IPEChangeEventListener<InpatientDetailsView, DisplayText>() {
            @Override
            public void onChange(InpatientDetailsView view, DisplayText displayTextOld, DisplayText newValue) {
                SessionUtil.setTextOrHide(view.arrivalLocationLabel, newValue == null ? null : newValue.getString(view.getContext()));
            }
        });
        inpatientViewModel.locationAddress.bindTo(this, new IPEChangeEventListener<InpatientDetailsView, DisplayText>() {
            @Override
            public void onChange(InpatientDetailsView view, DisplayText displayTextOld, DisplayText newValue) {
                SessionUtil.setTextOrHide(view.locationAddressLabel, newValue == null ? null : newValue.getString(view.getContext()));
                // The address label's visibility may have just changed, so the container is
                // recomputed.
                view.updateAddressVisibility();
            }
        });
        inpatientViewModel.arrivalInstructions.bindTo(this, new IPEChangeEventListener<InpatientDetailsView, DisplayText>() {
            @Override
            public void onChange(InpatientDetailsView view, DisplayText displayTextOld, DisplayText newValue) {
                SessionUtil.setTextOrHide(view.arrivalInstructionsLabel, newValue == null ? null : newValue.getString(view.getContext()));
            }
        });
        inpatientViewModel.locationPhone.bindTo(this, new IPEChangeEventListener<InpatientDetailsView, DisplayText>() {
            @Override
            public void onChange(InpatientDetailsView view, DisplayText displayTextOld, DisplayText newValue) {
                SessionUtil.setTextOrHide(view.locationPhoneLabel, newValue == null ? null : newValue.getString(view.getContext()));
            }
        });
        inpatientViewModel.callAction.bindTo(this, new IPEChangeEventListener<InpatientDetailsView, ListItemIcon>() {
            @Override
            public void onChange(final InpatientDetailsView view, ListItemIcon iconOld, ListItemIcon newValue) {
                // With no call action, the listener is removed, the button hidden, and the phone
                // label's accessibility returned to automatic.
                if (newValue == null) {
                    view.callButton.setOnClickListener(null);
                    view.callButton.setVisibility(GONE);
                    view.locationPhoneLabel.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                } else {
                    view.callButton.setVisibility(VISIBLE);
                    view.callButton.setViewModel(newValue);
                    // While the call button is shown, the phone label is excluded from
                    // accessibility, leaving the button as the accessible target.
                    view.locationPhoneLabel.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                    // A new listener replaces the previous one on each change; it reads
                    // view.viewModel when tapped.
                    view.callButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (view.viewModel != null) {
                                view.viewModel.onCallClick(view.getContext());
                            }
                        }
                    });
                }
            }
        });
        // Bound separately from the icon, so the description is applied whether or not the button
        // is currently visible.
        inpatientViewModel.callContentDescription.bindTo(this, new IPEChangeEventListener<InpatientDetailsView, DisplayText>() {
            @Override
            public void onChange(InpatientDetailsView view, DisplayText displayTextOld, DisplayText newValue) {
                view.callButton.setContentDescription(newValue == null ? null : newValue.getString(view.getContext()));
            }
        });
        inpatientViewModel.mapAction.bindTo(this, new IPEChangeEventListener<InpatientDetailsView, ListItemIcon>() {
            @Override
            public void onChange(final InpatientDetailsView view, ListItemIcon iconOld, ListItemIcon newValue) {
                // The map action controls the button only; the container is updated after either
                // branch.
                if (newValue == null) {
                    view.mapButton.setVisibility(GONE);
                    view.mapButton.setOnClickListener(null);
                } else {
                    view.mapButton.setVisibility(VISIBLE);
                    view.mapButton.setViewModel(newValue);
                    view.mapButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (view.viewModel != null) {
                                view.viewModel.onMapClick(view.getContext());
                            }
                        }
                    });
                }
                // Runs after both branches because the map button's visibility may have changed.
                view.updateAddressVisibility();
            }
        });
        inpatientViewModel.mapContentDescription.bindTo(this, new IPEChangeEventListener<InpatientDetailsView, DisplayText>() {
            @Override
            public void onChange(InpatientDetailsView view, DisplayText displayTextOld, DisplayText newValue) {
                view.mapButton.setContentDescription(newValue == null ? null : newValue.getString(view.getContext()));
            }
        });
        inpatientViewModel.calendarAction.bindTo(this, new IPEChangeEventListener<InpatientDetailsView, ListItemIcon>() {
            @Override
            public void onChange(final InpatientDetailsView view, ListItemIcon iconOld, ListItemIcon newValue) {
                // The calendar button has no part in the address container's visibility.
                if (newValue == null) {
                    view.calendarButton.setVisibility(GONE);
                    view.calendarButton.setOnClickListener(null);
                } else {
                    view.calendarButton.setVisibility(VISIBLE);
                    view.calendarButton.setViewModel(newValue);
                    view.calendarButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (view.viewModel != null) {
                                view.viewModel.onCalendarClick();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Every constructor calls initViews, so the fields are set before setViewModel runs.
     */
    public InpatientDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public InpatientDetailsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }
}
