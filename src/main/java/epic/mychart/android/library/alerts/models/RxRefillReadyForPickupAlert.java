/*
 * Models a refill-ready-for-pickup alert with no fields beyond those BaseAlert copies. Tapping
 * opens a single medication's detail when the count is one, and the refill list otherwise. The
 * text is a plural string chosen by the count, with the patient's nickname added for a proxy
 * patient. It is dismissible but not actionable, so isWarning returns false.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPRxRefillsReadyForPickupAlert;
import epic.mychart.android.library.medications.MedicationBodyActivity;
import epic.mychart.android.library.medications.MedicationsActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;

public class RxRefillReadyForPickupAlert extends BaseAlert implements IWPRxRefillsReadyForPickupAlert {

    ///
    /// Constructors
    ///
    public RxRefillReadyForPickupAlert(DummyAlert dummy) {
        super(dummy);
    }

    @Override
    public Intent createIntent(Context context) {
        Intent intent = null;
        int alertCount = getCount();

        // For a count of 1 the detail screen is tried first. If MedicationBodyActivity returns
        // null, or the count is anything other than 1, the refill-list intent from
        // MedicationsActivity is used.
        if(alertCount == 1) {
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
            // The count is passed twice, once to choose the plural form and again as a format
            // argument after the nickname.
            return context.getResources().getQuantityString(R.plurals.wp_alert_rxrefillpickup_pt, alertCount, getPatient().getNickname(), alertCount);
        }

        return context.getResources().getQuantityString(R.plurals.wp_alert_rxrefillpickup, alertCount, alertCount);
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
