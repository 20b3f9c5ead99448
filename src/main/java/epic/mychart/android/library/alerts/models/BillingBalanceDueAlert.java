/*
 * Models an alert for a billing balance that is due, reading the amount, the account and an
 * overdue flag from the alert's options. The text uses one of two plural strings from
 * StringUtilities.getPluralStringRtl, chosen by the overdue flag. Tapping passes this alert to
 * BillingUtils to build the billing intent. It is dismissible and actionable, and whether it is
 * suppressed depends on the proxy login state, whether billing is enabled and whether the patient
 * index is a proxy index.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPBillingBalanceDueAlert;
import epic.mychart.android.library.billing.BillingUtils;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;

/**
 * An alert class representing the presence of a balance that is due.
 */
public class BillingBalanceDueAlert extends BaseAlert implements IWPBillingBalanceDueAlert {

    /// Properties
    private String account;

    @Override
    public String getAccountId() {
        return account;
    }

    private String amountDue;

    @Override
    public String getBalanceDue() {
        return amountDue;
    }

    private Boolean isOverdue;

    @Override
    public boolean getIsOverdue() {
        // Unboxes the Boolean; the constructor always assigns it, so it holds a value once
        // construction finishes.
        return isOverdue;
    }

    ///
    /// Constructors
    ///
    public BillingBalanceDueAlert(DummyAlert dummy) {
        super(dummy);

        amountDue = dummy.getAlertInfo().getValue(AlertInfo.AlertInfoKey.AMOUNT_DUE);
        account = dummy.getAlertInfo().getValue(AlertInfo.AlertInfoKey.ACCOUNT);
        // Any non-empty overdue value other than "false" counts as overdue.
        String overdueValue = dummy.getAlertInfo().getValue(AlertInfo.AlertInfoKey.IS_OVERDUE);
        // Examples: "TRUE" gives true, " false " gives false after the trim, a null or empty value
        // gives false, and "0" gives true.
        isOverdue = !StringUtilities.isEmpty(overdueValue) && !"false".equalsIgnoreCase(overdueValue.trim());
    }

    @Override
    public Intent createIntent(Context context) {
        return BillingUtils.getBillingIntentForAlert(context, this);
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
        // Only a single alert needs both the account and the balance; with a count of 2 the text
        // is built even if one of them is empty.
        if (alertCount == 1 && (StringUtilities.isEmpty(getAccountId()) || StringUtilities.isEmpty(getBalanceDue()))) {
            return "";
        }

        // The arguments are the balance, then the account, then the count; the count also chooses
        // the plural form.
        if (getIsOverdue()) {
            return StringUtilities.getPluralStringRtl(context, R.plurals.wp_alert_billingbalancedue_overdue, alertCount, getBalanceDue(), getAccountId(), alertCount);
        }

        return StringUtilities.getPluralStringRtl(context, R.plurals.wp_alert_billingbalancedue, alertCount, getBalanceDue(), getAccountId(), alertCount);
    }

    @Override
    protected boolean isSuppressed() {
        // A logged-in proxy suppresses the alert before billing is checked at all.
        if(Session.isProxyLoggedIn()) {
            return true;
        }

        // Otherwise the alert is suppressed only when billing is off and this index is a proxy
        // index; with billing off, the user's own index still shows it.
        if(BillingUtils.isBillingComponentEnabled() || !Session.isProxyIndex(getPatientIndex())) {
            return false;
        } else {
            return true;
        }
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
