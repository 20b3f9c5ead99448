package epic.mychart.android.library.medications;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.AndroidCompat;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * General methods used to bind text to a view
 */
public final class MedicationText {
    /**
     * Get the name of the delivery method.
     * @param context The context to use
     * @param method The method to get the string for
     * @return The string name for that delivery method.
     */
    public static String getDeliveryMethodName(Context context, DeliveryMethod.DeliveryMethodType method) {
        // Any type other than Pickup, Mail or Courier gives an empty name.
        String deliveryMethodName;

        switch (method) {
            case Pickup:
                deliveryMethodName = context.getResources().getString(R.string.wp_medicationrefill_deliveryMethodPickUp);
                break;
            case Mail:
                deliveryMethodName = context.getResources().getString(R.string.wp_medicationrefill_deliveryMethodMailOrder);
                break;
            case Courier:
                deliveryMethodName = context.getResources().getString(R.string.wp_medicationrefill_deliveryMethodCourier);
                break;
            default:
                deliveryMethodName = "";
                break;
        }

        return deliveryMethodName;
    }

    /**
     * Format the display name of a medication
     *
     * @param m The medication
     * @return The patient friendly name if it exists, otherwise the product name, otherwise the name
     */
    public static String getDisplayName(Medication m, Context context) {
        String medName = "";

        // The friendly name is used only when the list has at least one entry, and only its first
        // entry; an empty result falls back to the product name, then the plain name.
        if (Session.hasFeature2016(AuthenticateResponse.Available2016Features.PATIENT_FRIENDLY_NAME)
                && m.getPatientFriendlyNames().size() > 0) {
            medName = getFriendlyName(m.getPatientFriendlyNames(), 0, context);
        }

        if (StringUtils.isBlank(medName)) {
            medName = m.getProductName();
        }

        if (StringUtils.isBlank(medName)) {
            medName = m.getName();
        }

        return medName;
    }

    /**
     * Format the order instructions depending on if the medication order is an anticoagulation order or not
     * @param m The medication
     * @return The medication order instructions in the correct format based on if it is an anticoag order or not
     */
    public static String getOrderInstructions(Medication m, Context context) {
        // A null medication or empty instructions gives "", so the anticoagulation wrapper never
        // shows with no text.
        if (m == null || StringUtilities.isEmpty(m.getInstructions())) {
            return "";
        }

        String instruction;

        if (m.isAnticoagOrder()) {
            instruction = context.getString(R.string.wp_medications_anticoagulation_order_instructions, m.getInstructions());
        } else {
            instruction = m.getInstructions();
        }

        return instruction;
    }

    /**
     * Format the text for the subtext field for a medication
     *
     * @param m The medication
     * @param context The context
     * @return Either the patient friendly name, or the common brand name (with dosage if present), or the dosage alone.
     */
    public static String getSubtext(Medication m, Context context) {
        String subText = "";

        if (m == null || context == null) {
            return subText;
        }

        // Entry 1 of the friendly names is the subtext; getFriendlyName returns null when there is
        // no such entry, which isBlank treats as empty.
        if (Session.hasFeature2016(AuthenticateResponse.Available2016Features.PATIENT_FRIENDLY_NAME)) {
            subText = getFriendlyName(m.getPatientFriendlyNames(), 1, context);
        }

        if (StringUtils.isBlank(subText)) {
            String commonName = m.getCommonBrandName();
            String dosage = m.getDosageInfo();

            if (!StringUtils.isBlank(commonName)) {
                if (!StringUtils.isBlank(dosage)) {
                    // For example brand "X" and dosage "10 mg" fill both slots of the
                    // common-name-with-dosage string.
                    subText = String.format(context.getString(R.string.wp_medications_subtext_commonnamewithdosage), commonName, dosage);
                } else {
                    subText = String.format(context.getString(R.string.wp_medications_subtext_commonname), commonName);
                }
            } else if (!StringUtils.isBlank(dosage)) {
                subText = dosage;
            }
        }

        return subText;
    }

    /**
     * @param m The medication to fetch refill information for
     * @param context The context
     * @return The refills remaining as text, or a note that the prescription has expired.
     */
    public static String getRefillText(Medication m, Context context) {
        String refillString = "";

        if (m == null || context == null) {
            return refillString;
        }

        refillString = m.getRefillsRemaining();

        // An expired prescription with a known date shows the expiry message instead of any refill
        // count.
        if (m.isExpired() && m.getExpirationDate() != null) {
            String expirationDate = DateUtil.formatDateOfType(context, m.getExpirationDate(), DateUtil.DateFormatType.LONG);
            refillString = context.getString(R.string.wp_medicationbody_prescription_expired, expirationDate);
        } else if (StringUtils.isBlank(refillString)) {
            refillString = "";
        } else if (TextUtils.isDigitsOnly(refillString)) {
            try {
                int refills = Integer.parseInt(refillString);

                // 0 and 1 have their own custom strings; any other count fills NumberOfRefills,
                // for example "3".
                if (refills == 0) {
                    refillString = CustomStrings.lookupString(context,
                            CustomStrings.StringType.RX_REFILL_BODY_NO_REFILLS_REMAINING);
                } else if (refills == 1) {
                    refillString = CustomStrings.lookupString(context,
                            CustomStrings.StringType.RX_REFILL_BODY_ONE_REFILL_REMAINING);
                } else {
                    Map<String, String> params = new HashMap<>();
                    params.put("NumberOfRefills", String.valueOf(refills));
                    refillString = CustomStrings.getFormattedString(context,
                            CustomStrings.StringType.RX_REFILL_BODY_MULTIPLE_REFILL_REMAINING, params);
                }
            } catch (NumberFormatException n) {
                Map<String, String> params = new HashMap<>();
                params.put("RefillText", refillString);
                // free text containing a number
                if (refillString.matches(".*\\d+.*")) {
                    refillString = context.getString(R.string.wp_medicationbody_freetext_refills, refillString);
                } else {
                    // free text without numbers gets the customizable prefix
                    refillString = StringUtilities.getCustomString(context,
                            CustomStrings.StringType.RX_REFILL_BODY_REFILL_PREFIX, params);
                }
            }
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("RefillText", refillString);
            refillString = StringUtilities.getCustomString(context,
                    CustomStrings.StringType.RX_REFILL_BODY_REFILL_PREFIX, params);
        }

        return refillString;
    }

    /**
     * Caption type "1" wraps the text as a common name and "2" as a generic name; any other type
     * shows the text as is. Returns null when index is past the end. names must not be null.
     */
    public static String getFriendlyName(ArrayList<PatientFriendlyName> names, int index, Context context) {
        if (index < names.size()) {
            PatientFriendlyName patientFriendlyName = names.get(index);
            String type = patientFriendlyName.getCaptionType();

            if (type.equals("1")) { // Common name
                return context.getString(R.string.wp_medications_common_name, patientFriendlyName.getText());
            } else if (type.equals("2")) { // Generic name
                return context.getString(R.string.wp_medications_generic_name, patientFriendlyName.getText());
            } else {
                return patientFriendlyName.getText(); // Patient-friendly name
            }
        }

        return null;
    }

    private static int getRefillTextColor(Medication med) {
        switch (med.getRefillStatus()) {
            case kWPMedRefillDispensed:
            case kWPMedRefillReadyForDispense:
                return R.color.wp_refilltextcolor;
            default:
                return R.color.wp_general_dark_text_color;
        }
    }

    private static int getRefillInfoText(Medication med) {
        switch (med.getRefillStatus()) {
            case kWPMedRefillSent:
                return R.string.wp_medicationrefill_refillInfoTextWaitForApproval;
            case kWPMedRefillReadyForDispense:
            case kWPMedRefillDispensed:
                return R.string.wp_medicationrefill_refillInfoTextReadyForPickup;
            default:
                return R.string.wp_medicationrefill_refillInfoTextFillInProgress;
        }
    }

    /**
     * True when the refill text is a warning: the prescription has expired or has no refills left.
     */
    public static boolean isRefillAlert(Medication med) {
        return (med.isExpired() && med.getExpirationDate() != null) || hasNoRefillsRemaining(med);
    }

    /**
     * True only for text that parses to exactly 0; blank, non-numeric or overflowing text counts
     * as not exhausted.
     */
    public static boolean hasNoRefillsRemaining(Medication med) {
        String refillsRemainingText = med.getRefillsRemaining();

        if (StringUtils.isBlank(refillsRemainingText)) {
            return false;
        } else if (TextUtils.isDigitsOnly(refillsRemainingText)) {
            try {
                int numberOfRemainingRefills = Integer.parseInt(refillsRemainingText);

                if (numberOfRemainingRefills == 0) return true;
            } catch (NumberFormatException n) {
                return false;
            }
        }

        return false;
    }

    /***
     * Bind the refill status text to a view
     *
     * @param actionView The view the text will be bound to
     * @param med The medication for which the text will be presented
     * @param selectMed true to show the refill button text
     * @param context The context
     * @param force true to treat the patient as admitted
     * @return True if text was bound to the view.
     */
    public static boolean bindRefillButton(TextView actionView, Medication med, boolean selectMed, Context context, boolean force) {
        boolean isAdmitted = false;
        int textColor = R.color.wp_general_dark_text_color;
        String actionText = "";

        // Remove the text compound drawable bounds
        actionView.setText("");
        actionView.setCompoundDrawablePadding(0);
        actionView.setCompoundDrawablesRelative(null, null, null, null);

        PatientAccess activePatientAccess = Session.getCurrentPatientAccess();
        // force marks the patient as admitted even when no session patient is admitted or none
        // exists.
        if (activePatientAccess != null && activePatientAccess.isAdmitted() || force) {
            isAdmitted = true;
        }

        if (isAdmitted && !med.getOrganization().getExternal()) {
            actionText = CustomStrings.lookupString(context,
                    CustomStrings.StringType.RX_REFILL_ERROR_ADMITTED);
            textColor = R.color.wp_DisabledButtonColor;
        } else if (med.isWaitingForInsuranceAuthorization()) {
            actionText = context.getString(R.string.wp_medicationbody_pendAuthorizationStatus);
        } else if (med.isPendingRefill()) {
            if (med.getRefillStatus() == Medication.WPMedicationRefillStatus.kWPMedRefillReadyForDispense
                    || med.getRefillStatus() == Medication.WPMedicationRefillStatus.kWPMedRefillDispensed) {
                int imageSize = Math.round(context.getResources().getDimension(R.dimen.wp_med_pickup_checkmark_size));
                Drawable checkmark = AndroidCompat.getDrawableCompat(context, R.drawable.wp_messagetask_complete);
                // Bounds are set to a square of the dimension size, for example 24px gives
                // 0,0,24,24.
                checkmark.setBounds(0, 0, imageSize, imageSize);

                actionView.setCompoundDrawablePadding(Math.round(
                        context.getResources().getDimension(R.dimen.wp_general_padding_half)));
                actionView.setCompoundDrawablesRelativeWithIntrinsicBounds(checkmark, null, null, null);
            }

            actionText = context.getString(getRefillInfoText(med));
            textColor = getRefillTextColor(med);
        } else if (selectMed && med.isCanRefill()
                && !med.getOrganization().getExternal()) {
            actionText = CustomStrings.lookupString(context,
                    CustomStrings.StringType.RX_REFILL_BUTTON_TEXT_ENABLED);
        }

        // Show the disabled text when there is nothing else to show or the medication is pending an update.
        if (selectMed
                && (StringUtils.isBlank(actionText) || med.isPendingUpdate())) {
            actionText = CustomStrings.lookupString(context,
                    CustomStrings.StringType.RX_REFILL_BUTTON_TEXT_DISABLED);
            textColor = R.color.wp_DisabledButtonColor;
        }

        if (!StringUtils.isBlank(actionText)) {
            actionView.setText(actionText);
            actionView.setTextColor(AndroidCompat.getColorCompat(context, textColor));
        }

        // False means nothing was bound and the caller is expected to show other text in this
        // view.
        return !StringUtils.isBlank(actionText);
    }
}
