package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountDeviceManager;
import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.alerts.AlertFormattedDate;
import epic.mychart.android.library.api.alerts.IWPFormattedDate;
import epic.mychart.android.library.api.alerts.IWPPasswordExpireAlert;

/**
 * An alert object for password expirations.  It is suppressed when the user can't change the
 * password.
 */
public class PasswordExpireAlert extends BaseAlert implements IWPPasswordExpireAlert {

    private AlertFormattedDate expirationDate;

    /**
     * Marshals a dummy alert into a PasswordExpireAlert.
     *
     * @param context A context object
     * @param dryAlert          A dummy alert to load data from
     */
    public PasswordExpireAlert(Context context, DummyAlert dryAlert) {
        super(dryAlert);

        // May leave expirationDate null; getDisplayString then returns an empty string.
        expirationDate = AlertFormattedDate.create(context, dryAlert);
    }

    @Override
    protected boolean isSuppressed() {
        // Suppressed when the account cannot change its password, since the alert leads to account
        // settings.
        return !AccountDeviceManager.isPasswordChangeAvailable();
    }

    @Override
    public boolean isActionable() {
        return false;
    }

    @Override
    public boolean isDismissible() {
        return true;
    }

    @Override
    public Intent createIntent(Context context) {
        return AccountSettingsActivity.createIntent(context);
    }

    @Override
    public Bitmap getFeatureBitmap() {
        // No feature image; only the icon resource is used for this alert.
        return null;
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_accountsettings;
    }

    @Override
    public String getDisplayString(Context context) {
        // Without a date there is nothing to show, so an empty string is returned instead of a
        // partial sentence.
        if (getExpirationDate() == null) {
            return "";
        }

        return context.getString(R.string.wp_alert_passwordexpire, getExpirationDate().getFormattedDate());
    }

    /**
     * Returns the password's expiration date.
     */
    @Override
    public IWPFormattedDate getExpirationDate() {
        return expirationDate;
    }

}
