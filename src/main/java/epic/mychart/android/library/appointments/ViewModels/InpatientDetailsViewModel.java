/*
 * Shows where a patient goes for a hospital admission, using the appointment's primary department.
 * populate first checks isInpatientVisible, then keeps the appointment and department and fills
 * each observable, turning empty strings into null. The call, map and calendar actions exist only
 * when their data does, and each content description is set or cleared along with its action. The
 * click handlers read the displayed values back from the observables and pass them to the listener
 * given through setCallback. So the clicks do nothing until a visible populate has run and a
 * matching listener is set.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.itemlist.models.ListItemIcon;
import epic.mychart.android.library.sharedmodel.Department;

/**
 * Where to go for a hospital admission: the admitting department, where to arrive, its address,
 * arrival instructions and phone, with call, map and add-to-calendar actions.
 */
public class InpatientDetailsViewModel implements AppointmentActionHandler
{
    public final PEChangeObservable<DisplayText> locationName = new PEChangeObservable<>(null);
    public final PEChangeObservable<DisplayText> arrivalLocation = new PEChangeObservable<>(null);
    public final PEChangeObservable<DisplayText> locationAddress = new PEChangeObservable<>(null);
    public final PEChangeObservable<DisplayText> arrivalInstructions = new PEChangeObservable<>(null);
    public final PEChangeObservable<DisplayText> locationPhone = new PEChangeObservable<>(null);
    public final PEChangeObservable<ListItemIcon> callAction = new PEChangeObservable<>(null);
    public final PEChangeObservable<DisplayText> callContentDescription = new PEChangeObservable<>(null);
    public final PEChangeObservable<ListItemIcon> mapAction = new PEChangeObservable<>(null);
    public final PEChangeObservable<DisplayText> mapContentDescription = new PEChangeObservable<>(null);
    public final PEChangeObservable<ListItemIcon> calendarAction = new PEChangeObservable<>(null);

    private Appointment appointment;
    private Department department;
    /**
     * This is set only when setCallback receives an AppointmentLocationListener; any other object
     * is ignored and the clicks then do nothing.
     */
    private AppointmentLocationViewModel.AppointmentLocationListener listener;

    /**
     * Shown for admissions (and hospital pre-admissions) that have an admitting department.
     */
    public static boolean isInpatientVisible(AppointmentHolder holder)
    {
        Appointment appt = holder == null ? null : holder.appointment;
        if (appt == null)
        {
            return false;
        }
        // A pre-admission counts as well as an admission, but either one is shown only if it has a
        // primary department; with no department there is nothing to display.
        return (appt.isAdmissionCategory() || appt.isHovPreadmission()) && appt.getPrimaryDepartment() != null;
    }

    @Override
    public void setCallback(Object listener)
    {
        if (listener instanceof AppointmentLocationViewModel.AppointmentLocationListener)
        {
            this.listener = (AppointmentLocationViewModel.AppointmentLocationListener) listener;
        }
    }

    @Override
    public void populate(AppointmentHolder holder)
    {
        // When the section is not visible, the observables and the stored appointment keep
        // whatever an earlier call set.
        if (!isInpatientVisible(holder))
        {
            return;
        }
        appointment = holder.appointment;
        department = appointment.getPrimaryDepartment();

        // textOrNull turns a null or empty department field into null instead of empty text.
        locationName.setValue(textOrNull(department.getName()));
        arrivalLocation.setValue(textOrNull(department.getArrivalLocation()));
        String address = department.getDisplayAddress();
        locationAddress.setValue(textOrNull(address));
        arrivalInstructions.setValue(textOrNull(department.getArrivalInstructions()));

        String phone = department.getContactPhone();
        // The phone line, the call action and the call content description are set or cleared
        // together, so the call action is never offered without a number.
        if (StringUtils.isNullOrEmpty(phone))
        {
            locationPhone.setValue(null);
            callAction.setValue(null);
            callContentDescription.setValue(null);
        }
        else
        {
            locationPhone.setValue(new DisplayText.StaticText(phone));
            callAction.setValue(new ListItemIcon(new DisplayText.ExternalBanner(R.string.wp_future_appointment_call_button_title), R.drawable.wp_icon_call));
            // The accessibility text includes the phone number itself.
            callContentDescription.setValue(new DisplayText.ExternalBanner(R.string.wp_appointment_acc_call_button_string, phone));
        }

        // Directions need both a readable address and coordinates; for example, an address with a
        // null getLatLng still gives no map action.
        if (StringUtils.isNullOrEmpty(address) || department.getLatLng() == null)
        {
            mapAction.setValue(null);
            mapContentDescription.setValue(null);
        }
        else
        {
            mapAction.setValue(new ListItemIcon(new DisplayText.ExternalBanner(R.string.wp_future_appointment_map_button_title), R.drawable.wp_icon_directions));
            mapContentDescription.setValue(new DisplayText.ExternalBanner(R.string.wp_appointment_acc_map_button_string, address));
        }

        // The add-to-calendar action is offered for every visible admission, whatever department
        // data is missing.
        calendarAction.setValue(new ListItemIcon(new DisplayText.ExternalBanner(R.string.wp_appointments_add_to_calendar_alert_action_title), R.drawable.wp_icon_add_to_cal));
    }

    public void onCallClick(Context context)
    {
        DisplayText phone = locationPhone.getValue();
        // The number is read back from the displayed observable, so it is the same phone that
        // populate set; before populate, or with no phone, it is null and nothing happens.
        String number = phone == null ? null : phone.getString(context);
        if (!StringUtils.isNullOrEmpty(number) && listener != null)
        {
            listener.onCall(number);
        }
    }

    public void onMapClick(Context context)
    {
        DisplayText address = locationAddress.getValue();
        String text = address == null ? null : address.getString(context);
        // These are the same conditions under which populate offers the map action, plus a
        // listener; the stored department supplies the coordinates.
        if (!StringUtils.isNullOrEmpty(text) && department != null && department.getLatLng() != null && listener != null)
        {
            listener.onDirections(text, department.getLatLng());
        }
    }

    public void onCalendarClick()
    {
        // appointment is stored only by a populate call that passed isInpatientVisible.
        if (appointment != null && listener != null)
        {
            listener.onAddToCalendar(appointment);
        }
    }

    private static DisplayText textOrNull(String text)
    {
        return StringUtils.isNullOrEmpty(text) ? null : new DisplayText.StaticText(text);
    }
}
