package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPRxRefillsReadyAlert;
import epic.mychart.android.library.medications.MedicationBodyActivity;
import epic.mychart.android.library.medications.MedicationsActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * An alert which is created when prescription refills are ready.
 */
public class RxRefillReadyAlert extends BaseAlert implements IWPRxRefillsReadyAlert {

    /**
     * A constructor for creating a new instance of an alert.
     * @param dummy The dummy alert which represents the incoming information from the server.
     */
    public RxRefillReadyAlert(DummyAlert dummy) {
        super(dummy);
    }

    /**
     * A function which is called when the alert is clicked. It creates a new intent for either the medications list or the medication body, depending on how many medication alerts there are.
     * @param context The context to create the intent with.
     * @return The intent to start when the alert is clicked. If there is only one medication alert, the MedicationBodyActivity will be opened, otherwise, the MedicationsActivity will be opened.
     */
    @Override
    public Intent createIntent(Context context) {
        Intent intent = null;
        int alertCount = getCount();

        // If there's more than one medication alert, show all of the medications. Otherwise, if there was only one medication alert, show details for it.
        if (alertCount == 1) {
            intent = MedicationBodyActivity.createIntent(context, null, getPatientIndex());
        }
        if (intent == null) {
            intent = MedicationsActivity.createRefillIntent(context, this);
        }

        return intent;
    }

    /**
     * Gets the feature bitmap used in the alert cell.
     * @return A bitmap object which represents the feature bitmap used in this alert.
     */
    @Override
    public Bitmap getFeatureBitmap() {
        return BaseFeatureType.MEDICATIONS_LIST.getBitmap();
    }

    /**
     * Gets the icon resource identifier.
     * @return An integer representing the resource identifier of the icon.
     */
    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_medications;
    }

    /**
     * Gets the text of the alert.
     * @param context A context for localization.
     * @return A string value representing the text of this alert.
     */
    @Override
    public String getDisplayString(Context context) {
        // Proxy patients get the variant that includes their nickname.
        if (SessionUtil.isProxyPatient(getPatient()))
            return context.getString(R.string.wp_alert_rxrrefill_pt, getPatient().getNickname());
        return context.getString(R.string.wp_alert_rxrefill);
    }

    /**
     * Checks if the alert should be suppressed.
     * @return Whether the alert should be suppressed.
     */
    @Override
    protected boolean isSuppressed() {
        return Session.canShowMedications();
    }

    /**
     * Checks whether or not this alert can be dismissed.
     * @return True, as this alert can be dismissed.
     */
    @Override
    public boolean isDismissible() {
        // This alert is dismissible.
        return true;
    }

    /**
     * Checks whether or not this alert can be acted upon or not.
     * @return False as this alert cannot be acted upon.
     */
    @Override
    public boolean isActionable() {
        // This alert is not actionable.
        return false;
    }
}
