/*
 * Holds a share token string and its expiration time, filled by Gson from JSON fields named
 * ShareEverywhereToken and Expiration, and exposes both read-only.
 */
package com.brivitra.patientengagement.shareeverywhere;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A Share Everywhere token and its expiration.
 */
public class ShareEverywhereToken {
    @SerializedName("ShareEverywhereToken")
    private String shareToken;

    @SerializedName("Expiration")
    private Date expiration;

    public Date getExpiration() {
        return expiration;
    }

    public String getShareToken() {
        return shareToken;
    }
}
