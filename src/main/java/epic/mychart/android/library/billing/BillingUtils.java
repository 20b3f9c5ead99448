package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IBillingComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.models.Alert;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.AndroidCompat;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.webapp.WebAppUtil;

/**
 * A class that represents the utility methods of Billing and is meant to be used by different
 * parts of Billing.
 *
 */
public final class BillingUtils {

    /**
     * Get the account number text for the given account.
     *
     * @param context Context
     * @param account The account to retrieve the number for.
     * @return The account number text, or null if the account is null.
     */
    public static String getAccountNumberText(Context context, Account account) {
        // A null account yields null rather than an empty string, so callers must check before
        // displaying.
        if (account == null) {
            return null;
        }
        return context.getResources().getString(R.string.wp_billing_accountnumber, account.getId());
    }

    /**
     * Get the Type description for the given {@link BillSummary.BillingAccountType} if we have one.
     *
     * @param type The BillingAccountType to retrieve the description for.
     * @return The String resID associated to the given {@link BillSummary.BillingAccountType}, or 0 if
     * that {@link BillSummary.BillingAccountType} is not handled.
     */
    public static int getAccountTypeStringRes(BillSummary.BillingAccountType type) {
        int idRes = 0;
        // A null type throws from the switch; OTHER and any unlisted value return 0, meaning no
        // string resource.
        switch (type) {
            case PB:
                idRes = R.string.wp_billing_accounttype_pb;
                break;
            case HB:
                idRes = R.string.wp_billing_accounttype_hb;
                break;
            case SBO:
                break;
        }
        return idRes;
    }

    /**
     * Get the amount text for the given BillAmount.
     *
     * @param context     A context reference.
     * @param billAmount The BillAmount to provide the text for.
     * @return The text that accompanies the give amount, or null if the BillAmount is null.
     */
    public static String getAccountSummaryText(Context context, BillAmount billAmount) {
        if (billAmount == null) {
            return null;
        }


        String amountText;
        // Order matters: overdue wins over a due date, and a plan with neither falls back to the
        // same text as having no plan.
        if(billAmount.getPaymentPlan() != null) {
            if (billAmount.getPaymentPlan().isOverdue()) {
                amountText = context.getResources().getString(R.string.wp_billing_accountsummaryaccountoverdue);
            } else if (billAmount.getPaymentPlan().hasDueDate()) {
                String dueDate = DateUtil.formatDateOfType(context, billAmount.getPaymentPlan().getNextPaymentDueDate(), DateUtil.DateFormatType.DATE);
                amountText = context.getResources().getString(R.string.wp_billing_accountsummaryamountdueby, dueDate);
            } else {
                amountText = context.getResources().getString(R.string.wp_billing_accountsummaryamountdue);
            }
        } else {
            amountText = context.getResources().getString(R.string.wp_billing_accountsummaryamountdue);
        }

        return amountText;
    }

    /**
     * Get the amount text color for the given BillAmount.
     *
     * @param context     A context reference.
     * @param billAmount The BillAmount to provide the color for.
     * @return The color of the amount text that accompanies the give amount, or the 'black'
     * color if the BillAmount is null.
     */
    public static int getAccountSummaryColor(Context context, BillAmount billAmount) {
        if (billAmount == null) {
            return AndroidCompat.getColorCompat(context, R.color.wp_Black);
        }

        // Without a payment plan the colour comes from a theme attribute, while a null amount uses
        // fixed black.
        if(billAmount.getPaymentPlan() != null) {
            if (billAmount.getPaymentPlan().isOverdue()) {
                return AndroidCompat.getColorCompat(context, R.color.wp_abnormal);
            } else {
                return AndroidCompat.getColorCompat(context, R.color.wp_Black);
            }
        } else {
            return UiUtil.resolveColor(context, R.attr.wpTextColorLightButton);
        }
    }

    /**
     * Get the Card Brand description for the given String input string if we have one.
     *
     * @param brand The String to retrieve the description for.
     * @return The String resID associated to the given card brand id value, or 0 if
     * that card brand is not handled.
     */
    public static int getCardBrandStringRes(String brand) {
        int idRes;
        // The brand must be a decimal integer string; anything else, including null, throws
        // NumberFormatException here. Unknown ids return 0.
        int brandId = Integer.parseInt(brand);
        switch (brandId) {
            case 1:
                idRes = R.string.wp_billing_cardbrandvisa;
                break;
            case 2:
                idRes = R.string.wp_billing_cardbrandmastercard;
                break;
            case 3:
                idRes = R.string.wp_billing_cardbrandamex;
                break;
            case 4:
                idRes = R.string.wp_billing_cardbranddiscover;
                break;
            case 5:
                idRes = R.string.wp_billing_cardbranddinersclub;
                break;
            default:
                idRes = 0;
                break;
        }
        return idRes;
    }

    /**
     * Get the Card Brand drawable for the given Int input id id if we have one.
     *
     * @param brandId The int to retrieve the drawable for.
     * @return The Int resID associated to the given card brand id value, or 0 if
     * that card brand is not handled.
     */
    public static int getCardBrandDrawableRes(int brandId){
        int imageId;
        // Uses the same brand ids 1 to 5 as getCardBrandStringRes; unknown ids return 0, meaning
        // no drawable.
        switch (brandId){
            case 1:
                imageId = R.drawable.wp_card_type_visa;
                break;
            case 2:
                imageId = R.drawable.wp_card_type_master_card;
                break;
            case 3:
                imageId = R.drawable.wp_card_type_american_express;
                break;
            case 4:
                imageId = R.drawable.wp_card_type_discover;
                break;
            case 5:
                imageId = R.drawable.wp_card_type_diners_club;
                break;
            default:
                imageId = 0;
                break;
        }
        return imageId;
    }


    /**
     * Requires both the MO_BILLING feature and permission from WebAppUtil for the current proxy
     * login state.
     */
    public static boolean isBillingComponentEnabled() {
        return Session.hasFeature2018(AuthenticateResponse.Available2018Features.MO_BILLING)
                && WebAppUtil.isBillingComponentAllowed(Session.isProxyLoggedIn());
    }

    public static Intent getBillingIntent(Context context, int patientIndex) {
        // When the component path is enabled but the API is absent or denies access, null is
        // returned instead of falling back to BillingActivity, so callers must handle null.
        if (isBillingComponentEnabled()) {
            IBillingComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Billing, IBillingComponentAPI.class);
            PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(),
                    Session.getUser(), Session.getPatientAccess(patientIndex));
            if (api != null && api.checkBillingAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED) {
                return ComponentActivity.createIntent(context, api.getBillingWebFragment(context, patientContext));
            }
            return null;
        } else {
            return BillingActivity.newIntent(context, patientIndex);
        }
    }

    public static Intent getBillingIntentForAlert(Context context, Alert alert) {
        // A null alert throws here.
        return getBillingIntent(context, alert.getPatientIndex());
    }

    public static boolean isMoBillingAvailable() {
        // Unlike isBillingComponentEnabled, this checks only that native billing is not disabled,
        // not the proxy state.
        return Session.hasFeature2018(AuthenticateResponse.Available2018Features.MO_BILLING) && !WebAppUtil.isNativeBillingDisabled();
    }

    /**
     * Type of payment context, Bill payment, Visit payment, Rx refill payment
     */
    public enum PaymentContext {
        /**
         * The int values are what valueOf(int) matches on, so they must stay unique.
         */
        BILL_PAYMENT(0),
        VISIT_PAYMENT(1),
        RX_REFILL(2);

        int value;

        PaymentContext(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        // Get web mode string for payment context
        public String getWebMode() {
            // The lookup goes through valueOf(int), which falls back to BILL_PAYMENT, so a null
            // return is reached only if a new constant lacks a case.
            switch (PaymentContext.valueOf(value)) {
                // Bill Payment
                case BILL_PAYMENT:
                    return "makepayment";
                case VISIT_PAYMENT:
                    return "visitpayment";
                // Rx Refill
                case RX_REFILL:
                    return "rxrefillpayment";
                default:
                    break;
            }
            return null;
        }

        public static PaymentContext valueOf(int value) {
            PaymentContext[] allContext = PaymentContext.values();
            for (PaymentContext context: allContext) {
                if (context.getValue() == value) {
                    return context;
                }
            }
            // An unknown value maps to BILL_PAYMENT rather than null.
            return BILL_PAYMENT;
        }
    }
}
