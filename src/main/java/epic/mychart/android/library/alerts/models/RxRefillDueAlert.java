/*
 * Models a medication refill-due alert that carries the prescription name, the number of days and
 * a key from the alert's options. Its text comes from a CustomStrings template filled from a token
 * map. One of four templates is chosen by whether the patient is a proxy patient and whether the
 * count is one. Tapping opens the medications screen in "medrefill" mode, with this alert passed
 * along.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPRxRefillsDueAlert;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.medications.MedicationsActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtilities;

import java.util.HashMap;
import java.util.Map;

public class RxRefillDueAlert extends BaseAlert implements IWPRxRefillsDueAlert {
    private String key;
    public String getKey() {
        return key;
    }

    private String rxName;
    @Override
    public String getRxName() {
        return rxName;
    }

    private Integer numberOfDays;
    @Override
    public Integer getNumberOfDays() {
        return numberOfDays;
    }

    ///
    /// Constructors
    ///
    public RxRefillDueAlert(DummyAlert dummy) {
        super(dummy);

        // A present NUMBER_OF_DAY value goes through Integer.valueOf, which throws
        // NumberFormatException on non-numeric text. A missing value leaves numberOfDays null, and
        // the display text is then blank.
        if(dummy.getAlertInfo().getValue(AlertInfo.AlertInfoKey.NUMBER_OF_DAY) != null) {
            numberOfDays = Integer.valueOf(dummy.getAlertInfo().getValue(AlertInfo.AlertInfoKey.NUMBER_OF_DAY));
        }else{
            numberOfDays = null;
        }
        rxName = dummy.getAlertInfo().getValue(AlertInfo.AlertInfoKey.NAME);
        key = dummy.getAlertInfo().getValue(AlertInfo.AlertInfoKey.KEY);
    }

    @Override
    public Intent createIntent(Context context) {
        return MedicationsActivity.createRefillIntentWithMode(context, this, "medrefill");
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
        // && binds tighter than ||, so the text is blank when there is no day count, or when a
        // single alert has an empty name. With 3 alerts and a day count, an empty name still
        // produces text, because the multiple templates do not use the name.
        if (getNumberOfDays() == null || alertCount == 1 && StringUtilities.isEmpty(getRxName())) {
            return "";
        }

        if (SessionUtil.isProxyPatient(getPatient())) {
            // Proxy templates add a PatientNickname token. Single-alert templates take
            // PrescriptionName, while templates for several alerts take NumberOfPrescriptions
            // instead.
            if (alertCount == 1) {
                Map<String, String> tokens = new HashMap<>();
                tokens.put("PatientNickname", (getPatient()).getNickname());
                tokens.put("PrescriptionName", getRxName());
                tokens.put("NumberOfDays", String.valueOf(getNumberOfDays()));
                return CustomStrings.getFormattedString(context, CustomStrings.StringType.RX_REFILL_DUE_ALERT_PROXY_SINGLE, tokens);
            } else {
                Map<String, String> tokens = new HashMap<>();
                tokens.put("PatientNickname", getPatient().getNickname());
                tokens.put("NumberOfPrescriptions", String.valueOf(alertCount));
                tokens.put("NumberOfDays", String.valueOf(getNumberOfDays()));
                return CustomStrings.getFormattedString(context, CustomStrings.StringType.RX_REFILL_DUE_ALERT_PROXY_MULTIPLE, tokens);
            }
        } else {
            if(alertCount == 1) {
                Map<String, String> tokens = new HashMap<>();
                tokens.put("PrescriptionName", getRxName());
                tokens.put("NumberOfDays", String.valueOf(getNumberOfDays()));
                return CustomStrings.getFormattedString(context, CustomStrings.StringType.RX_REFILL_DUE_ALERT_PATIENT_SINGLE, tokens);
            } else {
                // Example: a count of 2 and 5 days for the user themself gives
                // NumberOfPrescriptions=2 and NumberOfDays=5 for
                // RX_REFILL_DUE_ALERT_PATIENT_MULTIPLE.
                Map<String, String> tokens = new HashMap<>();
                tokens.put("NumberOfPrescriptions", String.valueOf(alertCount));
                tokens.put("NumberOfDays", String.valueOf(getNumberOfDays()));
                return CustomStrings.getFormattedString(context, CustomStrings.StringType.RX_REFILL_DUE_ALERT_PATIENT_MULTIPLE, tokens);
            }
        }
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
