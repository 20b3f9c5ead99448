/*
 * Builds a billing-letters alert from a DummyAlert, reading the account id and the guarantor count
 * out of its AlertInfo once, in the constructor. getDisplayString combines those fields with the
 * inherited count. It chooses either a multi-guarantor sentence or a plural sentence that names
 * the account. createIntent returns null, getIconResId returns 0, and isSuppressed returns true.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo.AlertInfoKey;
import epic.mychart.android.library.api.alerts.IWPNewBillingLettersAlert;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.StringUtilities;

/**
 * Data model class for new billing letters alert.
 */
public class NewBillingLettersAlert extends BaseAlert implements IWPNewBillingLettersAlert
{
    private String accountId;
    /**
     * Boxed so that getDisplayString can test it for null, though the constructor assigns it on
     * every path and defaults it to 1.
     */
    private Integer guarantorCount;

    public NewBillingLettersAlert(@NonNull DummyAlert alert)
    {
        super(alert);

        accountId = alert.getAlertInfo().getValue(AlertInfoKey.ACCOUNT);

        if (alert.getAlertInfo().getValue(AlertInfoKey.GUARANTOR_COUNT) != null)
        {
            // Integer.valueOf throws NumberFormatException when the value is not a decimal
            // integer, so a malformed count aborts construction.
            guarantorCount = Integer.valueOf(alert.getAlertInfo().getValue(AlertInfoKey.GUARANTOR_COUNT));
        }
        else
        {
            // A missing count is treated as a single guarantor, which sends getDisplayString to
            // the per-account wording.
            guarantorCount = 1;
        }
    }

    @Override
    @Nullable
    public Bitmap getFeatureBitmap()
    {
        return BaseFeatureType.BILLING_ACCOUNTS_LIST.getBitmap();
    }

    @Override
    @Nullable
    public Intent createIntent(@NonNull Context context)
    {
        return null;
    }

    @Override
    public int getIconResId()
    {
        return 0;
    }

    @Override
    public String getAccountId()
    {
        return accountId;
    }

    @Override
    public String getDisplayString(@NonNull Context context)
    {

        int numLetters = getCount();

        // An empty account id yields an empty string before the guarantor count is looked at, even
        // when there are several guarantors.
        if (StringUtilities.isEmpty(getAccountId()) || getGuarantorCount() == null)
        {
            return "";
        }
        else if (getGuarantorCount() > 1)
        {
            // Example: 3 guarantors and 5 letters pass "3" and "5" as string arguments. The letter
            // count does not pick a plural form in this branch.
            return context.getResources().getString(R.string.wp_alert_newbillingletter_multiguarantor, Integer.toString(getGuarantorCount()), Integer.toString(numLetters));
        }
        else
        {
            // The letter count both selects the plural form and is the last format argument, after
            // the account id.
            return context.getResources().getQuantityString(R.plurals.wp_alert_newbillingletter, numLetters, getAccountId(), numLetters);

        }
    }

    @Override
    public Integer getGuarantorCount()
    {
        return guarantorCount;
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

    @Override
    protected boolean isSuppressed()
    {
        return true;
    }
}
