package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPSchedulingTicketAlert;
import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.webapp.WebLoginTokens;

/**
 * An alert which triggers the web scheduling activity.
 */
public class SchedulingTicketAlert extends BaseAlert implements IWPSchedulingTicketAlert {

    public SchedulingTicketAlert(DummyAlert dummy) {
        super(dummy);
    }

    /**
     * Checks if the only scheduling mode available is web scheduling.
     * @return True if the only scheduling mode is web scheduling
     */
    private boolean isWebSchedulingOnly() {
        return WebLoginTokens.isMobileOptimizedWebAvailable() && !Session.hasAccessAt("MOBSCHED", getPatientIndex()) && Session.hasAccessAt("TKTSCHED", getPatientIndex());
    }

    /**
     * Creates an intent for launching the WebSchedulingActivity.
     * @param context The context to create the Intent with.
     * @return The intent to start the Web Scheduling activity.
     */
    @Override
    public Intent createIntent(Context context) {
        // Uses the default intent when the 2017 ticket scheduling feature is present; otherwise it
        // falls back to a bare intent for the activity.
        if(Session.hasFeature2017(AuthenticateResponse.Available2017Features.TICKET_SCHEDULING)) {
            return WebSchedulingActivity.createDefaultIntent(context);
        }
        return new Intent(context, WebSchedulingActivity.class);
    }

    @Override
    public Bitmap getFeatureBitmap() {
        return BaseFeatureType.SCHEDULE_APPOINTMENT.getBitmap();
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_appointments;
    }

    @Override
    public String getDisplayString(Context context) {
        // Proxy patients get the variant that includes their nickname.
        if (SessionUtil.isProxyPatient(getPatient()))
            return context.getString(R.string.wp_alert_schedulingticket_pt, getPatient().getNickname());
        return context.getString(R.string.wp_alert_schedulingticket);
    }

    @Override
    protected boolean isSuppressed() {
        // Only show this alert when web scheduling is the only scheduling option.
        return !isWebSchedulingOnly();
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
}
