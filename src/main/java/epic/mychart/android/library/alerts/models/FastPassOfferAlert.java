/*
 * Models an appointments alert whose appointment type comes from the alert's NAME option. The
 * display text is one of four strings, chosen by whether the type is present and whether the
 * alert's patient is a proxy patient; the proxy strings add the patient's nickname. Tapping opens
 * the appointments list only when that list allows this patient index. The alert is never
 * suppressed, dismissible or actionable.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPFastPassOfferAlert;
import epic.mychart.android.library.appointments.AppointmentsListFragment;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtilities;

public class FastPassOfferAlert extends BaseAlert implements IWPFastPassOfferAlert {

    private String appointmentType;
    @Override
    public String getAppointmentType() {
        return appointmentType;
    }

    ///
    /// Constructors
    ///
    public FastPassOfferAlert(DummyAlert dummy) {
        super(dummy);

        appointmentType = dummy.getAlertInfo().getValue(AlertInfo.AlertInfoKey.NAME);
        dummy.getAlertInfo().getValue(AlertInfo.AlertInfoKey.KEY);
    }

    @Override
    public Intent createIntent(Context context) {
        // Returns null when the appointments list does not allow this patient index.
        return AppointmentsListFragment.isAllowedPatientIndex(getPatientIndex()) ? AppointmentsListFragment.createIntent(context) : null;
    }

    @Override
    public Bitmap getFeatureBitmap() {
        return BaseFeatureType.APPOINTMENTS_LIST.getBitmap();
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_appointments;
    }

    @Override
    public String getDisplayString(Context context) {
        // Example: a type of "Physical" for a proxy patient uses the proxy visit-type string,
        // filled with the nickname and then "Physical".
        if(!StringUtilities.isEmpty(appointmentType)) {
            if (SessionUtil.isProxyPatient(getPatient())) {
                return context.getResources().getString(R.string.wp_alert_autowaitlist_pt_visittype, getPatient().getNickname(), appointmentType);
            }
            return context.getResources().getString(R.string.wp_alert_autowaitlist_visittype, appointmentType);
        } else {
            if (SessionUtil.isProxyPatient(getPatient())) {
                return context.getResources().getString(R.string.wp_alert_autowaitlist_pt, getPatient().getNickname());
            }
            return context.getResources().getString(R.string.wp_alert_autowaitlist);
        }
    }

    @Override
    public boolean isDismissible() {
        // This alert is not dismissible.
        return false;
    }

    @Override
    public boolean isActionable() {
        // This alert is not actionable.
        return false;
    }

    @Override
    protected boolean isSuppressed() {
        // Never suppressed, so BaseAlert.isHidden hides it only when the count is 0.
        return false;
    }
}
