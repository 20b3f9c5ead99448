package com.brivitra.patientengagement.authentication.login.models;

/**
 * The information banner shown on an organization's login page.
 */
public class Banner {

    /**
     * A warning banner uses the organization's warning color, an informational one its
     * information color.
     */
    public enum BannerType {
        /**
         * Used whenever the configuration's banner is not marked as a warning.
         */
        INFORMATIONAL,
        WARNING
    }
}
