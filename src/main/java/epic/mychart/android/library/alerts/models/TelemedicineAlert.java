/*
 * Models an alert for a telemedicine (video visit) appointment. The constructor reads the date,
 * provider, appointment key and remote organization fields from the DummyAlert. It derives two
 * flags from the DESCRIPTION value. Cross-organization alerts follow their own path in both
 * createIntent and getDisplayString. Other alerts open one appointment's details when the count is
 * 1, falling back to the appointments list. Their text depends on on-demand status, whether the
 * date is today and whether the patient's name is shown.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertFormattedDate;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPFormattedDate;
import epic.mychart.android.library.api.alerts.IWPTelemedicineAlert;
import epic.mychart.android.library.appointments.AppointmentsListFragment;
import epic.mychart.android.library.appointments.FutureAppointmentFragment;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtilities;

public class TelemedicineAlert extends BaseAlert implements IWPTelemedicineAlert
{
    private String appointmentId;
    private String providerName;
    /**
     * True only when DESCRIPTION is exactly "ondemand".
     */
    private boolean onDemand;
    /**
     * True only when DESCRIPTION is exactly "xorg". Because both flags compare against one value,
     * at most one of them is ever true.
     */
    private boolean crossOrg;
    private String remoteOrgId;
    private String remoteOrgName;
    private AlertFormattedDate appointmentDateInfo;

    //region Constructor
    public TelemedicineAlert(Context context, DummyAlert dummyAlert)
    {
        super(dummyAlert);
        appointmentDateInfo = AlertFormattedDate.create(context, dummyAlert);
        providerName = dummyAlert.getAlertInfo().getProviderName();
        appointmentId = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.KEY);
        String desc = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.DESCRIPTION);
        // Calling equals on the literal means a missing description leaves both flags false
        // instead of throwing.
        onDemand = "ondemand".equals(desc);
        crossOrg = "xorg".equals(desc);
        remoteOrgName = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.VIDEO_VISIT_REMOTE_ORGANIZATION_NAME);
        remoteOrgId = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.VIDEO_VISIT_REMOTE_ORGANIZATION_ID);
    }
    //endregion

    //region Alert Navigation
    @Override
    public Intent createIntent(Context context)
    {
        Intent intent = null;
        // Cross-organization alerts return from this block in every case and never reach the
        // appointments list fallback. They need both telehealth and future appointment details
        // enabled for this patient, and otherwise return null.
        if (crossOrg)
        {
            if (TelemedicineUtil.isTelehealthEnabled() && FutureAppointmentFragment.isEnabledFor(getPatientIndex()))
            {
                // Only the remote organization id is passed here. The remote organization name
                // read in the constructor is used only for display text.
                OrganizationInfo remoteOrg = new OrganizationInfo(remoteOrgId, null, true);
                return FutureAppointmentFragment.createIntentWithDetails(context, getAppointmentId(), true, remoteOrg, null, null);
            }
            return null;
        }
        else if (getCount() == 1 && FutureAppointmentFragment.isEnabledFor(getPatientIndex()))
        {
            // This path is skipped for counts other than 1, or when future appointments are
            // disabled for the patient, leaving intent null for the fallback below.
            intent = FutureAppointmentFragment.createIntentWithDetails(context, getAppointmentId(), false, null, null, null);
        }
        // If we have no intent at this point, then fall back to the appointment list activity
        if (intent == null && AppointmentsListFragment.isAllowedPatientIndex(getPatientIndex()))
        {
            intent = AppointmentsListFragment.createIntent(context);
        }

        return intent;
    }
    //endregion

    //region Accessors

    @Override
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
        return appointmentDateInfo;
    }

    @Override
    public String getAppointmentId()
    {
        return appointmentId;
    }

    @Override
    public int getCount()
    {
        // Returns the inherited count field directly.
        return count;
    }

    @Override
    public String getDisplayString(Context context)
    {
        // Stays empty for a non-cross-org alert that lacks a date or a provider name.
        String alertMessage = "";
        //CrossOrg
        if (crossOrg)
        {
            String crossOrgMessage;
            String crossOrgMessageNoOrgName;
            //Telemedicine flag on
            if (TelemedicineUtil.isTelehealthEnabled())
            {
                crossOrgMessageNoOrgName = context.getString(R.string.wp_alert_cross_org_telemedicine_no_org_name);
                crossOrgMessage = context.getString(R.string.wp_alert_cross_org_telemedicine, remoteOrgName);
            }
            //Telemedicine flag off
            else
            {
                crossOrgMessageNoOrgName = context.getString(R.string.wp_alert_cross_org_disabled_telemedicine_no_org_name);
                crossOrgMessage = context.getString(R.string.wp_alert_cross_org_disabled_telemedicine, remoteOrgName);
            }

            if (StringUtils.isBlank(remoteOrgName))
            {
                alertMessage = crossOrgMessageNoOrgName;
            }
            else
            {
                alertMessage = crossOrgMessage;
            }
        }
        //No cross org
        else if (getAppointmentDate() != null && !StringUtilities.isEmpty(getProviderName()))
        {
            String message;
            if (SessionUtil.shouldShowPatientName(getPatient()))
            {
                // The order of checks is on-demand, then today, then any other day. So an
                // on-demand alert dated today still gets the on-demand text, and only the
                // future-day texts include the formatted date.
                if (onDemand)
                {
                    message = context.getString(R.string.wp_alert_telemedicine_pt_ondemand, getPatient().getNickname(), getProviderName());
                }
                else if (getAppointmentDate().isToday())
                {
                    message = context.getString(R.string.wp_alert_telemedicine_pt_today, getPatient().getNickname(), getAppointmentDate().getFormattedTime(), getProviderName());
                }
                else
                {
                    message = context.getString(R.string.wp_alert_telemedicine_pt, getPatient().getNickname(), getAppointmentDate().getFormattedDate(), getAppointmentDate().getFormattedTime(), getProviderName());
                }
            }
            else if (onDemand)
            {
                message = context.getString(R.string.wp_alert_telemedicine_ondemand, getProviderName());
            }
            else if (getAppointmentDate().isToday())
            {
                message = context.getString(R.string.wp_alert_telemedicine_today, getAppointmentDate().getFormattedTime(), getProviderName());
            }
            else
            {
                message = context.getString(R.string.wp_alert_telemedicine, getAppointmentDate().getFormattedDate(), getAppointmentDate().getFormattedTime(), getProviderName());
            }
            alertMessage = message;
        }
        return alertMessage;
    }

    @Override
    public String getProviderName()
    {
        return providerName;
    }

    /**
     * Not part of the IWPTelemedicineAlert overrides here. It exposes the flag that decides the
     * cross-org paths above.
     */
    public boolean isCrossOrg()
    {
        return crossOrg;
    }

    @Override
    public boolean isDismissible()
    {
        return true;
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
    //endregion
}
