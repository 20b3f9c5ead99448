package com.brivitra.patientengagement.core.mychartweb;

import android.webkit.ValueCallback;

/**
 * Disables the close button when the result is true, otherwise logs out of the fragment.
 */
class DisableCloseButtonOrLogoutCallback implements ValueCallback<Boolean> {
    /**
     * Must be set before a value arrives, or onReceiveValue throws.
     */
    MyChartWebViewFragment fragment;
    @Override
    public void onReceiveValue(Boolean exists) {
        // Unboxing means a null value throws NullPointerException instead of taking either branch.
        if (exists) {
            fragment.javascriptInterface.disableCloseButton();
        } else {
            fragment.onLogout();
        }
    }
}
