package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPNewLettersAlert;
import epic.mychart.android.library.letters.WebLettersActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;

/**
 * An alert object for new letters.
 */
public class LettersAlert extends BaseAlert implements IWPNewLettersAlert {

    /**
     * Marshals a dummy alert into a LettersAlert.
     *
     * @param dryAlert          A dummy alert to load data from
     */
    public LettersAlert(DummyAlert dryAlert) {
        super(dryAlert);
    }

    @Override
    protected boolean isSuppressed() {
        // Suppressed whenever the server does not support the letters feature, so the alert
        // follows server capability rather than alert data.
        return !BaseFeatureType.LETTERS.isServerSupported();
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
        return WebLettersActivity.createIntent(context, this);
    }

    @Override
    public Bitmap getFeatureBitmap() {
        return BaseFeatureType.LETTERS.getBitmap();
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_letters;
    }

    /**
     * Adapts the alert into a readable string.  The patient's nickname is left out for the main
     * user's own record.
     */
    @Override
    public String getDisplayString(Context context) {

        // Patient index 0 with an own record is the main user, so the plain wording is used; every
        // other case names the patient by nickname.
        if (getPatientIndex() == 0 && Session.getUser().hasOwnRecord()) {
            // The count is passed twice: once to pick the plural form and once as the format
            // argument.
            return context.getResources().getQuantityString(R.plurals.wp_alert_newletter, getCount(), getCount());
        }

        return context.getResources().getQuantityString(R.plurals.wp_alert_newletter_pt, getCount(),
                getPatient().getNickname(), getCount());
    }

}
