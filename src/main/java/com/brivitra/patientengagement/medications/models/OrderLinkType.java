/*
 * Link kinds decoded by Gson from the string codes "0", "1", "2" and "4"; only OR and AND produce
 * a visible label.
 */
package com.brivitra.patientengagement.medications.models;

import com.google.gson.annotations.SerializedName;

public enum OrderLinkType {
    @SerializedName("0")BLANK,
    @SerializedName("1")FOLLOWED_BY,
    @SerializedName("2")OR,
    @SerializedName("4")AND
}
