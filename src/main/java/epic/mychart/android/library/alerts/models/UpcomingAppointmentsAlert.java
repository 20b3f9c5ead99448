/*
 * Alert for upcoming appointments, built from a DummyAlert. Its AlertInfo supplies the appointment
 * key, the provider name and an arrival flag, and a formatted date is derived from the alert.
 * createIntent prefers the single-appointment detail screen and falls back to the appointments
 * list. getDisplayString chooses an arrival, dated or generic sentence from the date, the
 * provider, the count and whether the patient's name should be shown. The alert is neither
 * dismissible nor actionable and is never suppressed.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertFormattedDate;
import epic.mychart.android.library.alerts.AlertInfo.AlertInfoKey;
import epic.mychart.android.library.api.alerts.IWPFormattedDate;
import epic.mychart.android.library.api.alerts.IWPUpcomingAppointmentsAlert;
import epic.mychart.android.library.appointments.AppointmentsListFragment;
import epic.mychart.android.library.appointments.FutureAppointmentFragment;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtilities;

/**
 * Data model class for upcoming appointments alert.
 */
public class UpcomingAppointmentsAlert extends BaseAlert implements IWPUpcomingAppointmentsAlert
{
    private AlertFormattedDate appointmentDate;
    private String providerName;
    /**
     * Holds the KEY value from AlertInfo, passed to the detail screen when exactly one appointment
     * is pending.
     */
    private String appointmentId;
    private boolean userInitiatedArrivalAllowed;

    public UpcomingAppointmentsAlert(@NonNull Context context, @NonNull DummyAlert alert)
    {
        super(alert);
        appointmentDate = AlertFormattedDate.create(context, alert);
        providerName = alert.getAlertInfo().getProviderName();
        appointmentId = alert.getAlertInfo().getValue(AlertInfoKey.KEY);
        // Any non-empty value, whatever its content, marks arrival as allowed. Only a missing or
        // empty value leaves the flag false.
        userInitiatedArrivalAllowed = !StringUtilities.isEmpty(alert.getAlertInfo().getValue(AlertInfoKey.IS_USER_INITIATED_ARRIVAL_ALLOWED));
    }

    @Override
    @Nullable
    public Intent createIntent(@NonNull Context context)
    {
        Intent intent = null;
        // The detail intent is attempted only when the count is exactly 1 and the detail feature
        // is enabled for this patient index.
        if (getCount() == 1 && FutureAppointmentFragment.isEnabledFor(getPatientIndex()))
        {
            // Only the appointment id and false are supplied here. The three trailing arguments
            // are passed as null.
            intent = FutureAppointmentFragment.createIntentWithDetails(context, getAppointmentId(), false, null, null, null);
        }

        // Also reached when the detail factory returned null. If the list is not allowed for this
        // index either, the method returns null.
        if (intent == null && AppointmentsListFragment.isAllowedPatientIndex(getPatientIndex()))
        {
            intent = AppointmentsListFragment.createIntent(context);
        }
        return intent;
    }

    @Override
    @Nullable
    public Bitmap getFeatureBitmap()
    {
        return BaseFeatureType.APPOINTMENTS_LIST.getBitmap();
    }

    @Override
    public int getIconResId()
    {
        return R.drawable.branding_springboard_appointments;
    }

    @Override
    public IWPFormattedDate getAppointmentDate()
    {
        return appointmentDate;
    }

    @Override
    public String getAppointmentId()
    {
        return appointmentId;
    }

    @Override
    public String getDisplayString(@NonNull Context context)
    {
        // Checked before the other texts; without a date it falls through to the generic text
        // below.
        if  ( isUserInitiatedArrivalAllowed() && getAppointmentDate() != null ) {
            // Only the formatted time is inserted. The count, provider and patient name do not
            // affect this text.
            return context.getString(R.string.wp_appointment_arrival_is_user_initiated_arrival_allowed_alert, getAppointmentDate().getFormattedTime());
        }

        int count = getCount();
        // A count of -1 sends even a dated alert to the generic text. Otherwise three independent
        // choices follow: patient name shown or not, provider blank or not, and date today or not,
        // giving eight wordings.
        if (getAppointmentDate() != null && count != -1)
        {
            // Example: name shown, provider non-blank, date not today, count 1. This picks
            // wp_alert_upcomingappointment_pt with the nickname, formatted date and provider name
            // in that order.
            if (SessionUtil.shouldShowPatientName(getPatient()))
            {
                if (!StringUtils.isBlank(getProviderName()))
                {
                    // Today's forms omit the formatted date, since the wording itself covers the
                    // day.
                    if (getAppointmentDate().isToday())
                    {
                        return context.getResources().getQuantityString(R.plurals.wp_alert_upcomingappointment_pt_today, count, getPatient().getNickname(), getProviderName());
                    }
                    else
                    {
                        return context.getResources().getQuantityString(R.plurals.wp_alert_upcomingappointment_pt, count,
                                getPatient().getNickname(), getAppointmentDate().getFormattedDate(), getProviderName());
                    }
                }
                else
                {
                    // No-provider variants simply drop the provider argument. The nickname and,
                    // when not today, the date keep their order.
                    if (getAppointmentDate().isToday())
                    {
                        return context.getResources().getQuantityString(R.plurals.wp_alert_upcomingappointment_pt_today_no_provider, count, getPatient().getNickname());

                    }
                    else
                    {
                        return context.getResources().getQuantityString(R.plurals.wp_alert_upcomingappointment_pt_no_provider, count, getPatient().getNickname(), getAppointmentDate().getFormattedDate());
                    }
                }
            }
            else
            {
                // Same provider and today split as above, but without the nickname argument.
                if (!StringUtils.isBlank(getProviderName()))
                {
                    if (getAppointmentDate().isToday())
                    {
                        return context.getResources().getQuantityString(R.plurals.wp_alert_upcomingappointment_today, count, getProviderName());
                    }
                    else
                    {
                        return context.getResources().getQuantityString(R.plurals.wp_alert_upcomingappointment, count, getAppointmentDate().getFormattedDate(), getProviderName());
                    }
                }
                else
                {
                    // Example: name hidden, provider blank, date today. The plural is chosen by
                    // count and gets no format arguments.
                    if (getAppointmentDate().isToday())
                    {
                        return context.getResources().getQuantityString(R.plurals.wp_alert_upcomingappointment_today_no_provider, count);

                    }
                    else
                    {
                        return context.getResources().getQuantityString(R.plurals.wp_alert_upcomingappointment_no_provider, count, getAppointmentDate().getFormattedDate());
                    }
                }
            }
        }
        else
        {
            // Reached with no date or with a count of -1. The count still selects the plural form,
            // and the nickname is added when names are shown.
            if (SessionUtil.shouldShowPatientName(getPatient()))
            {
                return context.getResources().getQuantityString(R.plurals.wp_alert_upcomingappointment_pt_2010, count, getPatient().getNickname());
            }

            return context.getResources().getQuantityString(R.plurals.wp_alert_upcomingappointment_2010, count);
        }
    }

    @Override
    public String getProviderName()
    {
        return providerName;
    }

    @Override
    public boolean isUserInitiatedArrivalAllowed()
    {
        return userInitiatedArrivalAllowed;
    }

    @Override
    public boolean isDismissible()
    {
        return false;
    }

    @Override
    public boolean isActionable()
    {
        return false;
    }

    @Override
    protected boolean isSuppressed()
    {
        return false;
    }
}
