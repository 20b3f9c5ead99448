/*
 * Builds a billing-statements alert from a DummyAlert, reading the account id and guarantor count
 * from its AlertInfo and a formatted statement date from the alert. getDisplayString uses those
 * fields and the inherited count to pick a multi-guarantor, per-account or generic sentence.
 * createIntent hands the alert to BillingUtils to build the billing screen intent. isSuppressed
 * combines the proxy login state, whether the billing component is enabled and the alert's patient
 * index. The alert cannot be dismissed.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertFormattedDate;
import epic.mychart.android.library.alerts.AlertInfo.AlertInfoKey;
import epic.mychart.android.library.api.alerts.IWPNewBillingStatementsAlert;
import epic.mychart.android.library.billing.BillingUtils;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;

/**
 * Data model class for new billing statements alert.
 */
public class NewBillingStatementsAlert extends BaseAlert implements IWPNewBillingStatementsAlert
{
    private String accountId;
    private AlertFormattedDate statementDate;
    /**
     * A primitive int, so getGuarantorCount autoboxes it and never returns null. It defaults to 1
     * when the alert carries no count.
     */
    private int guarantorCount;

    public NewBillingStatementsAlert(@NonNull Context context, @NonNull DummyAlert alert)
    {
        super(alert);
        accountId = alert.getAlertInfo().getValue(AlertInfoKey.ACCOUNT);
        // getDisplayString checks this for null before it uses the per-account text.
        statementDate = AlertFormattedDate.create(context, alert);

        if (alert.getAlertInfo().getValue(AlertInfoKey.GUARANTOR_COUNT) != null)
        {
            // Integer.valueOf throws NumberFormatException on a non-numeric value, which aborts
            // construction.
            guarantorCount = Integer.valueOf(alert.getAlertInfo().getValue(AlertInfoKey.GUARANTOR_COUNT));
        }
        else
        {
            guarantorCount = 1;
        }
    }

    @Override
    @Nullable
    public Intent createIntent(@NonNull Context context)
    {
        return BillingUtils.getBillingIntentForAlert(context, this);
    }

    @Override
    @Nullable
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
    public String getAccountId()
    {
        return accountId;
    }

    @Override
    public String getDisplayString(@NonNull Context context)
    {
        int numStatements = getCount();

        // A specific message needs either a complete per-account pair (a non-empty account id and
        // a statement date) or more than one guarantor. Otherwise the fixed generic text is used.
        // Example: guarantorCount 1, account id set but no date, gives the generic text.
        if ((!StringUtilities.isEmpty(getAccountId()) && getStatementDate() != null) || (getGuarantorCount() > 1))
        {
            // The multi-guarantor wording wins even when the account id and date are both present.
            // Example: 2 guarantors and 4 statements pass "2" and "4".
            if (getGuarantorCount() > 1)
            {
                return context.getResources().getString(R.string.wp_alerts_newstatement_multiguarantor, Integer.toString(getGuarantorCount()), Integer.toString(numStatements));
            }
            // Arguments go in the order date, account id, count. The statement count also chooses
            // the plural form.
            return context.getResources().getQuantityString(R.plurals.wp_alerts_newstatement, numStatements, getStatementDate(), getAccountId(), numStatements);
        }
        else
        {
            return context.getResources().getString(R.string.wp_alerts_newstatement_2010);
        }
    }

    @Override
    public Integer getGuarantorCount()
    {
        return guarantorCount;
    }

    @Override
    protected boolean isSuppressed()
    {
        // A logged-in proxy user never sees it. Otherwise an enabled billing component always
        // shows it. Only when that component is off is it hidden, and then only for patient
        // indexes that Session reports as proxy indexes.
        return Session.isProxyLoggedIn() ? true : BillingUtils.isBillingComponentEnabled() ? false : Session.isProxyIndex(getPatientIndex());
    }

    @Override
    public AlertFormattedDate getStatementDate()
    {
        return statementDate;
    }

    @Override
    public boolean isDismissible()
    {
        return false;
    }

    @Override
    public boolean isActionable()
    {
        return true;
    }
}
