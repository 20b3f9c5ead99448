/*
 * Alert about proxy access expiring on a given date. Unlike the DummyAlert-based alerts, it is
 * built from a patient index and a date string and fills the inherited fields itself. It opens no
 * screen and has no feature bitmap. Its text names the patient's nickname and the expiration date.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertFormattedDate;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.api.alerts.IWPFormattedDate;
import epic.mychart.android.library.api.alerts.IWPProxyAccessExpirationAlert;

public class ProxyAccessExpirationAlert extends BaseAlert implements IWPProxyAccessExpirationAlert {

    private AlertFormattedDate expirationDate;


    public ProxyAccessExpirationAlert(int patientIndex, String date) {
        // Null goes to the base constructor, and the patient index, count and type are assigned
        // directly afterwards.
        super(null);

        // Set other values
        this.patientIndex = patientIndex;
        this.count = 1;
        this.alertType = AlertType.PROXY_ACCESS_EXPIRATION;
        // The date string is wrapped as given, and getDisplayString shows its formatted text.
        this.expirationDate = AlertFormattedDate.fromFormattedDate(date);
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
        return null;
    }

    @Override
    public Bitmap getFeatureBitmap() {
        return null;
    }

    @Override
    public int getIconResId() {
        return R.drawable.wp_alert_access_expiry;
    }

    @Override
    public String getDisplayString(Context context) {
        // The nickname comes first in the format arguments, then the expiration date.
        return context.getString(R.string.wp_alert_proxyaccessexpiration, getPatient().getNickname(), getExpirationDate().getFormattedDate());
    }

    /**
     * Returns the date the proxy access expires.
     */
    @Override
    public IWPFormattedDate getExpirationDate() {
        return expirationDate;
    }
}
