/*
 * Alert asking the user to register for push notifications. Like the proxy expiration alert, it is
 * built from a patient index alone rather than from a DummyAlert. It is never suppressed, can be
 * dismissed and opens account settings when tapped. It shows one fixed string with no count,
 * nickname or bitmap.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.api.alerts.IWPAlert;

public class PushNotificationRegistrationAlert extends BaseAlert implements IWPAlert {

    /**
     * Create a default instance of the notification alert
     */
    public PushNotificationRegistrationAlert(int patientIndex) {
        // Null goes to the base constructor. The count, type and patient index are then set here,
        // with the count fixed at 1.
        super(null);

        this.count = 1;
        this.alertType = AlertType.PUSH_NOTIFICATION_REGISTRATION;
        this.patientIndex = patientIndex;
    }

    @Override
    protected boolean isSuppressed() {
        return false;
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
        return null;
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_accountsettings;
    }

    @Override
    public String getDisplayString(Context context) {
        return context.getString(R.string.wp_alert_pushnotifications);
    }
}
