package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPNoEmailOnFileAlert;

/**
 * An alert object for letting users add emails to their accounts.
 */
public class NoEmailOnFileAlert extends BaseAlert implements IWPNoEmailOnFileAlert {

    /**
     * Marshals a dummy alert into a NoEmailOnFileAlert.
     *
     * @param dryAlert          A dummy alert to load data from
     */
    public NoEmailOnFileAlert(DummyAlert dryAlert) {
        super(dryAlert);
    }

    @Override
    protected boolean isSuppressed() {
        // Always suppressed, so the actions below are never reached through normal display.
        return true;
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
        // No destination exists for this alert; callers must handle a null intent.
        return null;
    }

    @Override
    public Bitmap getFeatureBitmap() {
        return null;
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_messages;
    }

    @Override
    public String getDisplayString(Context context) {
        return context.getString(R.string.wp_alert_noemail);
    }
}
