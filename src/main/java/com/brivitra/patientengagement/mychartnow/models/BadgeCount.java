package com.brivitra.patientengagement.mychartnow.models;

import com.google.gson.annotations.SerializedName;

/**
 * The response of Now/GetBadgeCount: the number to show on an activity's badge.
 */
public class BadgeCount {
    /**
     * If "BadgeCount" is missing from the response, the count stays 0.
     */
    @SerializedName("BadgeCount")
    private int badgeCount;

    public int getBadgeCount() {
        return badgeCount;
    }
}
