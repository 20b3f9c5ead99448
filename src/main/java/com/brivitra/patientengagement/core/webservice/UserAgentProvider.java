/*
 * Builds one cached User-Agent string from the product name, app version, device model and OS
 * release; the first getInstance() call fixes every part except the product name.
 */
package com.brivitra.patientengagement.core.webservice;

import android.os.Build;

/**
 * Caches user agent information for the current client~device~service combo
 */
public class UserAgentProvider {
    private static UserAgentProvider instance = null;
    private final String appVersion, deviceModel, osVersion;
    private String productName;

    private UserAgentProvider(String appVersion, String deviceModel, String osVersion) {
        this.appVersion = appVersion;
        this.deviceModel = deviceModel;
        this.osVersion = osVersion;
        this.productName = "PatientApp";
    }

    public static UserAgentProvider getInstance() {
        if (instance == null) {
            // Whitespace becomes underscores so each value stays one token, e.g. model "Phone 3"
            // gives "Phone_3"; a null value gives an empty string.
            String model = Build.MODEL != null ? Build.MODEL.replaceAll("\\s", "_") : "";
            String osVersion = Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE.replaceAll("\\s", "_") : "";

            instance = new UserAgentProvider("9.9.5",model, osVersion);
        }
        return instance;
    }

    public String getAppVersion() {
        return this.appVersion;
    }

    public String getUserAgent() {
        // Joins the four parts with fixed labels, e.g. model "Phone_3" and release "14" end the
        // string with " model/Phone_3 OS/14".
        return productName + "/" + appVersion + " model/" + deviceModel + " OS/" + osVersion;
    }

    /**
     * The instance is shared, so a new name changes every user agent built afterwards.
     */
    public void setProductName(String productName) {
        this.productName = productName;
    }
}
