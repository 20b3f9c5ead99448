/*
 * Checks whether Google Pay can be offered on this device and reports a single yes or no to a
 * listener. checkReadyToPay first builds an isReadyToPay JSON request from the base version fields
 * and one card payment method. It reports false straight away when that request can't be built, no
 * app offers Custom Tabs, or activities are always finished. Otherwise it asks a Wallet
 * PaymentsClient and forwards the asynchronous answer. GooglePayAvailabilityCallback lets callers
 * implement one method instead of the listener's.
 */
package com.brivitra.patientengagement.core.utilities;

import android.app.Activity;

import com.brivitra.patientengagement.core.mychartweb.IGooglePayListener;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for GooglePay related stuff
 */
public class GooglePayUtil {

    /**
     * Checks to see if Google Pay is setup and ready to use
     * @param activity The current activity
     * @param listener The listener to notify if the user can use Google Pay
     */
    public static void checkReadyToPay(final Activity activity, final IGooglePayListener listener) {
        // With no listener there is nobody to tell, so the call does nothing and makes no request.
        if (listener == null) {
            return;
        }
        JSONObject req = getIsReadyToPayRequestJson();
        // Any of these four conditions gives a synchronous false, and the payments client is never
        // created.
        if (req == null || StringUtils.isBlank(req.toString()) || !DeviceUtil.hasCustomTabsSupport(activity) || DeviceUtil.isAlwaysFinishActivitiesEnabled(activity)) {
            listener.onGooglePaySupportChanged(false);
            return;
        }
        IsReadyToPayRequest isReadyToPayRequest = IsReadyToPayRequest.fromJson(req.toString());
        if (isReadyToPayRequest != null) {
            PaymentsClient paymentsClient = createPaymentsClient(activity);
            // The answer arrives later through the task. Registering with the activity ties the
            // completion listener to that activity's lifecycle. getResult() rethrows if the task
            // itself failed.
            paymentsClient.isReadyToPay(isReadyToPayRequest)
                    .addOnCompleteListener(activity, task -> listener.onGooglePaySupportChanged(task.getResult()));
        }
        else {
            listener.onGooglePaySupportChanged(false);
        }
    }

    private static PaymentsClient createPaymentsClient(Activity activity) {
        Wallet.WalletOptions.Builder builder = new Wallet.WalletOptions.Builder();
        builder.setEnvironment(1);
        return Wallet.getPaymentsClient(activity, builder.build());
    }

    /**
     * Both authentication methods are accepted: plain card numbers and 3DS cryptograms.
     */
    private static JSONArray getAllowedAuthMethods() {
        return new JSONArray()
                .put("PAN_ONLY")
                .put("CRYPTOGRAM_3DS");
    }

    private static JSONArray getAllowedCardNetworks() {
        return new JSONArray()
                .put("AMEX")
                .put("DISCOVER")
                .put("INTERAC")
                .put("JCB")
                .put("MASTERCARD")
                .put("VISA");
    }

    /**
     * Yields
     * {"type":"CARD","parameters":{"allowedAuthMethods":[...],"allowedCardNetworks":[...]}}.
     */
    private static JSONObject getCardPaymentMethod() throws JSONException {
        JSONObject cardPaymentMethod = new JSONObject();
        cardPaymentMethod.put("type", "CARD");

        JSONObject parameters = new JSONObject();
        parameters.put("allowedAuthMethods", getAllowedAuthMethods());
        parameters.put("allowedCardNetworks", getAllowedCardNetworks());

        cardPaymentMethod.put("parameters", parameters);

        return cardPaymentMethod;
    }

    /**
     * Every request starts from API version 2.0.
     */
    private static JSONObject getBaseRequest() throws JSONException {
        return new JSONObject()
                .put("apiVersion", 2)
                .put("apiVersionMinor", 0);
    }

    /**
     * Returns the full request: version fields plus an allowedPaymentMethods array holding the one
     * card method. It returns null when building the JSON fails, and checkReadyToPay treats null
     * as not supported.
     */
    private static JSONObject getIsReadyToPayRequestJson() {
        try {
            JSONObject isReadyToPayRequest = getBaseRequest();
            isReadyToPayRequest.put("allowedPaymentMethods",
                    new JSONArray().put(getCardPaymentMethod()));

            return isReadyToPayRequest;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Told once whether Google Pay is ready on this device.
     */
    public interface GooglePayAvailabilityCallback extends IGooglePayListener {
        void onAvailabilityCheckComplete(boolean googlePayIsReady);

        /**
         * Passes the generic listener call through to onAvailabilityCheckComplete with the same
         * boolean, so an implementer only writes that one method.
         */
        @Override
        default void onGooglePaySupportChanged(boolean shouldEnable) {
            onAvailabilityCheckComplete(shouldEnable);
        }
    }
}
