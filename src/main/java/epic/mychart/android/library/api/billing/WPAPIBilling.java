package epic.mychart.android.library.api.billing;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.ContextProvider;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;

/**
 * Access checks and intents for the Billing Accounts List and Billing Estimates features.
 */
public final class WPAPIBilling {
    /**
     * Static-only facade; the private constructor keeps it from being instantiated.
     */
    private WPAPIBilling(){}

    /// Billing Accounts List

    /**
     * Determine whether the user can access the Billing Accounts List.
     *
     * @return The result of the check
     */
    @Deprecated
    public static WPAccessResult accessResultForBillingAccountList() {
        // Checks run in a fixed order and the first failure wins, so an unauthenticated user gets
        // NOT_AUTHENTICATED even when the server also lacks support.
        if (Session.getUser() == null || !Session.getUser().isAuthenticated())
            return WPAccessResult.NOT_AUTHENTICATED;
        else if (!BaseFeatureType.BILLING_ACCOUNTS_LIST.isServerSupported())
            return WPAccessResult.MISSING_SERVER_UPDATE;
        else if (!BaseFeatureType.BILLING_ACCOUNTS_LIST.isSecurityEnabled())
            return WPAccessResult.MISSING_SECURITY;
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Make the Billing Accounts feature.
     *
     * @param context The context
     *
     * @return An Intent to open the Billing Accounts List, or null if the user has no access
     */
    @Deprecated
    public static Intent makeBillingAccountListIntent(Context context) {
        // Any result other than ACCESS_ALLOWED yields null, so callers must null-check the
        // returned Intent.
        if (accessResultForBillingAccountList() != WPAccessResult.ACCESS_ALLOWED)
            return null;

        // The intent carries a patient context built from the current server, user and patient
        // access, so it reflects whichever patient is selected at call time.
        return BaseFeatureType.BILLING_ACCOUNTS_LIST.getComponentIntent(context, ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess()));
    }

    /// Billing Estimates

    /**
     * Determine whether the user can access Billing Estimates.
     *
     * @return The result of the check
     */
    @Deprecated
    public static WPAccessResult accessResultForBillingEstimates() {
        // Same ordered checks as the accounts list, but against the PATIENT_ESTIMATES feature
        // type.
        if (Session.getUser() == null || !Session.getUser().isAuthenticated())
            return WPAccessResult.NOT_AUTHENTICATED;
        else if (!BaseFeatureType.PATIENT_ESTIMATES.isServerSupported())
            return WPAccessResult.MISSING_SERVER_UPDATE;
        else if (!BaseFeatureType.PATIENT_ESTIMATES.isSecurityEnabled())
            return WPAccessResult.MISSING_SECURITY;
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Make Billing Estimates.
     *
     * @param context The context
     *
     * @return An Intent to open Billing Estimates
     */
    @Deprecated
    public static Intent makeBillingEstimatesIntent(Context context) {
        if (accessResultForBillingEstimates() != WPAccessResult.ACCESS_ALLOWED)
            return null;

        // Unlike the accounts list, this opens the activity class directly and passes no patient
        // context.
        return new Intent(context, BaseFeatureType.PATIENT_ESTIMATES.getActivityClass());
    }
}
