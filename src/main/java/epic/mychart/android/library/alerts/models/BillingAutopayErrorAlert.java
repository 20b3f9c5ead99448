package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPBillingAutopayErrorsAlert;
import epic.mychart.android.library.billing.BillingUtils;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;

/**
 * An alert model which is shown when an autopay error occurs with a user's billing account.
 */
public class BillingAutopayErrorAlert extends BaseAlert implements IWPBillingAutopayErrorsAlert {

    /// Properties
    private String accountId;
    @Override
    public String getAccountId() {
        return accountId;
    }

   private Integer guarantorCount;
    @Override
    public Integer getGuarantorCount() {
        return guarantorCount;
    }

    ///
    /// Constructors
    ///
    public BillingAutopayErrorAlert(DummyAlert dummy) {
        super(dummy);

        accountId = dummy.getAlertInfo().getValue(AlertInfo.AlertInfoKey.ACCOUNT);
        String guarantorCountString = dummy.getAlertInfo().getValue(AlertInfo.AlertInfoKey.GUARANTOR_COUNT);
        // A missing or non-numeric guarantor count defaults to 1.
        try {
            guarantorCount = Integer.valueOf(guarantorCountString);
        } catch (NumberFormatException e) {
            guarantorCount = 1;
        }
    }

    @Override
    public Intent createIntent(Context context) {
        if (BillingUtils.isBillingComponentEnabled()) {
            return BillingUtils.getBillingIntentForAlert(context, this);
        }
        return null;
    }

    @Override
    public Bitmap getFeatureBitmap() {
        return BaseFeatureType.BILLING_ACCOUNTS_LIST.getBitmap();
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_billing;
    }

    @Override
    public String getDisplayString(Context context) {
        int alertCount = getCount();

        // If the count is at most 1 and the associated account ID is blank, hide the alert.
        if(alertCount <= 1 && StringUtils.isBlank(getAccountId())){
            return "";
        }

        // Format arguments are the account ID followed by the count.
        return context.getResources().getQuantityString(R.plurals.wp_alert_billingautopayerror, alertCount, getAccountId(), alertCount);
    }

    @Override
    protected boolean isSuppressed() {
        // Don't show the alert when a proxy is logged in.
        if(Session.isProxyLoggedIn()) {
            return true;
        }

        return !BillingUtils.isBillingComponentEnabled();
    }

    @Override
    public boolean isDismissible() {
        // This alert is dismissible.
        return true;
    }

    @Override
    public boolean isActionable() {
        // This alert can be acted upon and will open the billing account list when clicked.
        return true;
    }
}
