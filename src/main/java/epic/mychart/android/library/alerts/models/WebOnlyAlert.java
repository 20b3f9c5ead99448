/*
 * Models an alert for content that can only be viewed on the web. Unlike the other alerts, it is
 * built from a key, a count and a patient index rather than from a DummyAlert. It has no
 * navigation target. Its text depends on whether the session has the WEB_ONLY_ALERT_JUMP feature
 * and whether the user sees more than one patient or is a proxy.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.api.alerts.IWPAlert;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.Session;

public class WebOnlyAlert extends BaseAlert implements IWPAlert
{
    //region Constructor
    public WebOnlyAlert(String webOnlyKey, int webOnlyCount, int patientIndex)
    {
        // No DummyAlert exists for this type, so the inherited fields are set directly after the
        // super call. The displayed count is fixed at 1, and the real number is kept separately in
        // webOnlyCount.
        super(null);
        this.patientIndex = patientIndex;
        this.count = 1;
        this.alertType = AlertType.WEB_ONLY;
        this.webOnlyKey = webOnlyKey;
        this.webOnlyCount = webOnlyCount;
    }
    //endregion

    //region Alert Navigation
    @Override
    public Intent createIntent(Context context)
    {
        return null;
    }
    //endregion

    //region Accessors
    @Override
    public Bitmap getFeatureBitmap()
    {
        return null;
    }

    @Override
    public int getIconResId()
    {
        return R.drawable.wp_alert_jump;
    }

    @Override
    public String getDisplayString(Context context)
    {
        String alertMessage;
        // Selects the _jump variant of whichever resource is used below.
        boolean introducedAlertJump = Session.hasFeature2018(AuthenticateResponse.Available2018Features.WEB_ONLY_ALERT_JUMP);
        // With several patient accesses, or a proxy login, the message is formatted with the
        // web-only key. A single self-access user gets a fixed string with no arguments.
        if (Session.getPatientAccessCount() > 1 || Session.isProxyLoggedIn())
        {
            // webOnlyCount only picks the plural form. webOnlyKey is the sole format argument, so
            // the count itself is never printed.
            alertMessage = context.getResources().getQuantityString(introducedAlertJump ? R.plurals.wp_alert_webonly_pt_jump : R.plurals.wp_alert_webonly_pt, getWebOnlyCount(), getWebOnlyKey());
        }
        else
        {
            alertMessage = context.getResources().getString(introducedAlertJump ? R.string.wp_alert_webonly_jump : R.string.wp_alert_webonly);
        }
        return alertMessage;
    }

    public String getWebOnlyKey()
    {
        return webOnlyKey;
    }

    public int getWebOnlyCount()
    {
        return webOnlyCount;
    }

    @Override
    public boolean isDismissible()
    {
        return true;
    }

    @Override
    public boolean isActionable()
    {
        return false;
    }

    @Override
    protected boolean isSuppressed()
    {
        return false;
    }
    //endregion

    //region Members
    private String webOnlyKey;
    /**
     * Drives plural selection in getDisplayString. It is independent of the inherited count, which
     * this class always sets to 1.
     */
    private int webOnlyCount;
    //endregion
}
