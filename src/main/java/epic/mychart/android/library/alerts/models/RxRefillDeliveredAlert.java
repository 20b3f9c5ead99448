package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPRxRefillsDeliveredAlert;
import epic.mychart.android.library.medications.MedicationBodyActivity;
import epic.mychart.android.library.medications.MedicationsActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * An alert which is shown when a prescription refill has been delivered.
 */
public class RxRefillDeliveredAlert extends BaseAlert implements IWPRxRefillsDeliveredAlert {

    public RxRefillDeliveredAlert(DummyAlert dummy) {
        super(dummy);
    }

    @Override
    public Intent createIntent(Context context) {
        Intent intent = null;
        int alertCount = getCount();

        // If there's more than one medication alert, show all of the medications that were delivered. Otherwise, if there was only one medication alert, show details for it.
        if (alertCount == 1) {
            intent = MedicationBodyActivity.createIntent(context, null, getPatientIndex());
        }
        if (intent == null) {
            intent = MedicationsActivity.createRefillIntent(context, this);
        }

        return intent;
    }

    @Override
    public Bitmap getFeatureBitmap() {
        return BaseFeatureType.MEDICATIONS_LIST.getBitmap();
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_medications;
    }

    @Override
    public String getDisplayString(Context context) {
        int alertCount = getCount();

        if (SessionUtil.isProxyPatient(getPatient())) {
            return context.getResources().getQuantityString(R.plurals.wp_alert_rxrefilldelivered_pt, alertCount, getPatient().getNickname(), alertCount);
        }

        return context.getResources().getQuantityString(R.plurals.wp_alert_rxrefilldelivered, alertCount, alertCount);
    }

    @Override
    protected boolean isSuppressed() {
        return Session.canShowMedications();
    }

    @Override
    public boolean isDismissible() {
        // This alert is dismissible.
        return true;
    }

    @Override
    public boolean isActionable() {
        // This alert is not actionable.
        return false;
    }
}
