/*
 * Alert for new billing estimates, built from a DummyAlert with no extra fields of its own.
 * createIntent returns the billing estimates intent from the billing API. getDisplayString picks a
 * plural sentence from the inherited count, adding the patient's nickname when the session says
 * names should be shown. It is dismissible, not actionable and never suppressed.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPNewEstimatesAlert;
import epic.mychart.android.library.api.billing.WPAPIBilling;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * Data model class for new estimates alert.
 */
public class NewEstimatesAlert extends BaseAlert implements IWPNewEstimatesAlert
{
    public NewEstimatesAlert(@NonNull DummyAlert alert)
    {
        super(alert);
    }

    @Override
    @Nullable
    public Intent createIntent(@NonNull Context context)
    {
        return WPAPIBilling.makeBillingEstimatesIntent(context);
    }

    @Override
    @Nullable
    public Bitmap getFeatureBitmap()
    {
        return BaseFeatureType.PATIENT_ESTIMATES.getBitmap();
    }

    @Override
    public int getIconResId()
    {
        return R.drawable.branding_springboard_estimates;
    }

    @Override
    public String getDisplayString(@NonNull Context context)
    {
        int numEstimates = getCount();
        // shouldShowPatientName decides whether the patient's nickname is added as the first
        // format argument.
        if (SessionUtil.shouldShowPatientName(getPatient()))
        {
            // The estimate count both selects the plural form and fills the last argument. Under
            // English plural rules, 1 picks the "one" form and 2 picks "other".
            return context.getResources().getQuantityString(R.plurals.wp_alerts_estimates_pt, numEstimates, getPatient().getNickname(), numEstimates);
        }
        // Same count-driven plural without a patient name, so the count is the only format
        // argument.
        return context.getResources().getQuantityString(R.plurals.wp_alerts_estimates, numEstimates, numEstimates);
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
}
