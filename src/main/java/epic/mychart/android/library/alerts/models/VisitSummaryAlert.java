/*
 * Alert for new after-visit summaries, built from a DummyAlert that supplies a visit key, a visit
 * type, a provider name and a date kept only when valid. createIntent tries the after-visit
 * summary screen for a single visit with a key and otherwise falls back to the appointments list.
 * getDisplayString uses single-visit wording chosen by patient name and provider presence, and
 * count wording for any other count. The alert is dismissible, not actionable and never
 * suppressed.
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
import epic.mychart.android.library.api.alerts.IWPVisitSummaryAlert;
import epic.mychart.android.library.appointments.AppointmentAfterVisitSummaryActivity;
import epic.mychart.android.library.appointments.AppointmentsListFragment;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtilities;

/**
 * Data model class for new visit summary alert.
 */
public class VisitSummaryAlert extends BaseAlert implements IWPVisitSummaryAlert
{
    private String providerName;
    private AlertFormattedDate visitDate;
    /**
     * Exposed through getVisitDAT and used as the identifier when opening a single summary.
     */
    private String visitKey;
    private String visitType;

    public VisitSummaryAlert(@NonNull Context context, @NonNull DummyAlert alert)
    {
        super(alert);
        visitKey = alert.getAlertInfo().getValue(AlertInfoKey.KEY);
        visitType = alert.getAlertInfo().getValue(AlertInfoKey.VISIT_TYPE);
        // getDisplayString and getVisitDate treat this as possibly null. A null date turns the
        // single-visit text into an empty string.
        visitDate = AlertFormattedDate.createIfValid(context, alert, true);
        providerName = alert.getAlertInfo().getProviderName();
    }

    @Override
    @Nullable
    public Intent createIntent(@NonNull Context context)
    {
        Intent intent = null;
        // Only a single visit with a non-empty key tries the summary activity. If that factory
        // returns null, the list branch below is tried.
        if (getCount() == 1 && !StringUtilities.isEmpty(getVisitDAT()))
        {
            intent = AppointmentAfterVisitSummaryActivity.createIntentIfSecurityEnabled(context, getVisitDAT(), getPatientIndex());
        }

        // Returns null when the list is not allowed for this patient index either.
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

    @NonNull
    @Override
    public String getDisplayString(@NonNull Context context)
    {
        // Exactly one visit needs a date. Without one, an empty string is returned.
        if (getCount() == 1)
        {
            if (getVisitDate() != null)
            {
                // Nested choice: patient name shown or not, then provider blank or not. Example:
                // name hidden, provider present gives wp_alert_visitsummary with the provider
                // first and the date second.
                return SessionUtil.shouldShowPatientName(getPatient()) ?
                        StringUtils.isBlank(getProviderName()) ?
                                context.getString(R.string.wp_alert_visitsummary_pt_no_provider, getPatient().getNickname(), getVisitDate()) :
                                context.getString(R.string.wp_alert_visitsummary_pt, getPatient().getNickname(), getProviderName(), getVisitDate()) :
                        StringUtils.isBlank(getProviderName()) ?
                                context.getString(R.string.wp_alert_visitsummary_no_provider, getVisitDate()) :
                                context.getString(R.string.wp_alert_visitsummary, getProviderName(), getVisitDate());
            }
            return "";
        }
        // Any count other than 1, including 0, uses the multiple wording, with the count passed as
        // a decimal string.
        return SessionUtil.shouldShowPatientName(getPatient()) ?
                context.getString(R.string.wp_alert_visitsummary_pt_multiple, getPatient().getNickname(), String.valueOf(getCount())) :
                context.getString(R.string.wp_alert_visitsummary_multiple, String.valueOf(getCount()));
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

    @Override
    @Nullable
    public String getProviderName()
    {
        return providerName;
    }

    @Override
    @Nullable
    public IWPFormattedDate getVisitDate()
    {
        return visitDate;
    }

    @Override
    public String getVisitType()
    {
        return visitType;
    }

    @Override
    @Nullable
    public String getVisitDAT()
    {
        // Returns the KEY value read in the constructor, not a separately parsed field.
        return visitKey;
    }
}
