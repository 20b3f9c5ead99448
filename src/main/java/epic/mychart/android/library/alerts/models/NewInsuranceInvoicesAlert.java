/*
 * Alert for new insurance invoices, built from a DummyAlert whose AlertInfo supplies an account
 * id. createIntent passes the alert itself to WebPremiumBillingActivity. getDisplayString formats
 * a plural sentence from the account id and the inherited count. The alert is suppressed whenever
 * the server does not support premium billing, and is otherwise dismissible and actionable.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo.AlertInfoKey;
import epic.mychart.android.library.api.alerts.IWPNewInsuranceInvoicesAlert;
import epic.mychart.android.library.premiumbilling.WebPremiumBillingActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;

/**
 * Data model class for new premium supplier statement alert.
 */
public class NewInsuranceInvoicesAlert extends BaseAlert implements IWPNewInsuranceInvoicesAlert
{
    /**
     * Read once from AlertInfo and may be null or blank. getDisplayString checks it only for a
     * single invoice.
     */
    private String accountId;

    public NewInsuranceInvoicesAlert(@NonNull DummyAlert alert)
    {
        super(alert);
        accountId = alert.getAlertInfo().getValue(AlertInfoKey.ACCOUNT);
    }

    @Override
    @Nullable
    public Intent createIntent(@NonNull Context context)
    {
        return WebPremiumBillingActivity.createIntent(context, this);
    }

    @Override
    @Nullable
    public Bitmap getFeatureBitmap()
    {
        return BaseFeatureType.PREMIUM_BILLING.getBitmap();
    }

    @Override
    public int getIconResId()
    {
        return R.drawable.branding_springboard_premium_billing;
    }

    @Override
    public String getAccountId()
    {
        return accountId;
    }

    @Override
    public String getDisplayString(@NonNull Context context)
    {
        int numInvoices = getCount();

        // Only a single invoice with a blank account id yields an empty string. Example: count 2
        // with a null account id still formats the plural text, passing that null id as the first
        // argument.
        if (numInvoices == 1 && StringUtils.isBlank(getAccountId()))
        {
            return "";
        }
        else
        {
            // The invoice count selects the plural form and follows the account id as the second
            // argument.
            return context.getResources().getQuantityString(R.plurals.wp_alert_newinsuranceinvoice, numInvoices, getAccountId(), numInvoices);
        }
    }

    @Override
    protected boolean isSuppressed()
    {
        // Depends only on server support for premium billing. The proxy state and patient index
        // are not considered.
        return !BaseFeatureType.PREMIUM_BILLING.isServerSupported();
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
