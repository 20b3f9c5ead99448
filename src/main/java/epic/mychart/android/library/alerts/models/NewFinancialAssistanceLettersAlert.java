/*
 * Alert for new financial assistance letters, built from a DummyAlert with no extra fields.
 * createIntent asks WebFinancialAssistanceActivity for an intent for this alert's patient index.
 * getDisplayString passes the patient index and the session user's self-only-access flag to
 * buildDisplayString. buildDisplayString picks between an empty string, a plain plural and a
 * plural with the patient's nickname. isSuppressed hides the alert for proxy logins and when the
 * billing component is disabled.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPNewFinancialAssistanceLettersAlert;
import epic.mychart.android.library.billing.BillingUtils;
import epic.mychart.android.library.billing.WebFinancialAssistanceActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;

/**
 * Data model class for new financial assistance letters alert.
 */
public class NewFinancialAssistanceLettersAlert extends BaseAlert implements IWPNewFinancialAssistanceLettersAlert
{
    public NewFinancialAssistanceLettersAlert(@NonNull DummyAlert alert)
    {
        super(alert);
    }

    @Override
    public Intent createIntent(Context context)
    {
        return WebFinancialAssistanceActivity.newIfAccessibleIntent(context, getPatientIndex());
    }

    @Override
    public Bitmap getFeatureBitmap()
    {
        return BaseFeatureType.BILLING_ACCOUNTS_LIST.getBitmap();
    }

    @Override
    public int getIconResId()
    {
        return R.drawable.branding_springboard_billing;
    }

    @Override
    public String getDisplayString(@NonNull Context context)
    {
        // Self-only access is what allows the plain, unpersonalised wording for index 0.
        return buildDisplayString(context, getPatientIndex(), Session.getUser().hasOnlySelfAccess());
    }

    @Override
    public int getLettersCount()
    {
        // The letter count is the inherited alert count under another name.
        return getCount();
    }

    @Override
    protected boolean isSuppressed()
    {
        // Proxy sessions always suppress it. Otherwise it is hidden exactly when the billing
        // component is disabled.
        return Session.isProxyLoggedIn() ? true : !BillingUtils.isBillingComponentEnabled();
    }

    /**
     * Takes the patient index and personalisation flag as parameters instead of reading them, so
     * callers such as subclasses can pass other values.
     */
    protected String buildDisplayString(Context context, int index, boolean showPersonalisedMessage)
    {
        if (getCount() == 0)
        {
            // A zero count yields an empty string before any resource lookup.
            return "";
        }
        else if (index == 0 && showPersonalisedMessage)
        {
            // Index 0 with self-only access gets the plain form. Example: a count of 3 selects the
            // plural form and is inserted as 3.
            return context.getResources().getQuantityString(R.plurals.wp_alert_newfaletter, getCount(), +getCount());
        }
        else
        {
            // Any other index, or index 0 when the user is not self-only, puts getPatient()'s
            // nickname before the count.
            return context.getResources().getQuantityString(R.plurals.wp_alert_newfaletter_pt, getCount(), getPatient().getNickname(), getCount());
        }
    }

    @Override
    public boolean isDismissible()
    {
        return true;
    }

    @Override
    public boolean isActionable()
    {
        return true;
    }
}
