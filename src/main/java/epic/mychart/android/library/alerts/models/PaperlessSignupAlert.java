/*
 * Alert inviting the user to sign up for paperless billing. It is never suppressed, is actionable
 * and can be dismissed, and tapping it opens the paperless signup screen. Its text is one fixed
 * string with no count or nickname.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPPaperlessSignupAlert;
import epic.mychart.android.library.billing.PaperlessSignupActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;

/**
 * An alert object for paperless signups.
 */
public class PaperlessSignupAlert extends BaseAlert implements IWPPaperlessSignupAlert {

    /**
     * Marshals a dummy alert into a PaperlessSignupAlert.
     *
     * @param dryAlert A dummy alert to load data from
     */
    public PaperlessSignupAlert(DummyAlert dryAlert) {
        super(dryAlert);
    }

    @Override
    protected boolean isSuppressed() {
        return false;
    }

    @Override
    public boolean isActionable() {
        return true;
    }

    @Override
    public boolean isDismissible() {
        return true;
    }

    @Override
    public Intent createIntent(final Context context) {
        // Passes this alert along, so the signup screen receives the alert that launched it.
        return PaperlessSignupActivity.createIntent(context, this);
    }

    @Override
    public Bitmap getFeatureBitmap() {
        // Uses the billing accounts feature's bitmap.
        return BaseFeatureType.BILLING_ACCOUNTS_LIST.getBitmap();
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_billing;
    }

    @Override
    public String getDisplayString(final Context context) {
        return context.getString(R.string.wp_alert_paperlesssignup);
    }

}
