/*
 * Gson model of a user's two-factor settings. It holds contact details, opt-in flags, the delivery
 * methods offered by the system and those set by the user, and whether the device may be trusted.
 * The lists are null and the flags are false when their keys are absent.
 */
package com.brivitra.patientengagement.authentication.models;

import com.brivitra.patientengagement.authentication.enums.TwoFactorDeliveryMethod;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TwoFactorInformation implements IAuthenticationComponentAPI.ITwoFactorInformation {
    @SerializedName("Phone")
    private String phone;
    @SerializedName("Email")
    private String email;
    @SerializedName("IsOptedIn")
    private boolean optedIn;
    @SerializedName("AllowOptIn")
    private boolean allowOptIn;
    @SerializedName("SystemDeliveryMethods")
    private ArrayList<TwoFactorDeliveryMethod> systemDeliveryMethods;
    @SerializedName("UserDeliveryMethods")
    private ArrayList<TwoFactorDeliveryMethod> userDeliveryMethods;
    @SerializedName("CanTrustDevice")
    private boolean canTrustDevice;

    public boolean getCanTrustDevice(){
        return canTrustDevice;
    }
    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public ArrayList<TwoFactorDeliveryMethod> getSystemDeliveryMethods() {
        return systemDeliveryMethods;
    }

    public ArrayList<TwoFactorDeliveryMethod> getUserDeliveryMethods() {
        return userDeliveryMethods;
    }

    @Override
    public boolean isTwoFactorRequired() {
        // Whether two-factor is required is read from the IsOptedIn flag.
        return optedIn;
    }

    @Override
    public boolean isEmailEnabled() {
        // Returns the AllowOptIn flag as the email-enabled answer.
        return allowOptIn;
    }
}
