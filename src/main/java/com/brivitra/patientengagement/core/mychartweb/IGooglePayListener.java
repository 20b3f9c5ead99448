package com.brivitra.patientengagement.core.mychartweb;

/**
 * Told whether Google Pay should be offered, once GooglePayUtil has checked that the device is
 * ready to pay.
 */
public interface IGooglePayListener {
    /**
     * May report false, in which case Google Pay is not to be offered.
     */
    void onGooglePaySupportChanged(boolean shouldEnable);
}
