/*
 * Names which health card banner to show. Gson maps the JSON strings "0" to "5" by SerializedName,
 * and getValue and fromValue use the ordinal. PatientCovidStatus returns NoBanner when a banner
 * field is null, so callers always get a constant.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

/**
 * Used for specifying the context of the patient health card unavailable banner.
 */
public enum HealthCardUnavailableBannerType
{
    @SerializedName("0")
    NoBanner,
    @SerializedName("1")
    OrgUnsupportedBanner,
    @SerializedName("2")
    AllUnavailableBanner,
    @SerializedName("3")
    SomeUnavailableBanner,
    @SerializedName("4")
    AllUnreconciledBanner,
    @SerializedName("5")
    SomeUnreconciledBanner;


    private int _value;
    HealthCardUnavailableBannerType()
    {
        _value = ordinal();
    }

    public static HealthCardUnavailableBannerType fromValue(int value) {
        for (HealthCardUnavailableBannerType type : HealthCardUnavailableBannerType.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }

        return null;
    }

    public int getValue() { return _value; }

    /**
     * True only for the two "Some" banners, where part of the data is missing or unreconciled;
     * NoBanner, OrgUnsupportedBanner and the two "All" banners return false.
     */
    public boolean isPartialGeneration()
    {
        return this == SomeUnavailableBanner || this == SomeUnreconciledBanner;
    }
}
