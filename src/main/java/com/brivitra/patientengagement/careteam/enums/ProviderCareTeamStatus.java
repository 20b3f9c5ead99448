package com.brivitra.patientengagement.careteam.enums;

import com.google.gson.annotations.SerializedName;

public enum ProviderCareTeamStatus {
    /**
     * Gson maps the JSON strings "0" and "1" to these constants through SerializedName.
     */
    @SerializedName("0")
    NoStatus(0),
    @SerializedName("1")
    Hidden(1);

    private int _value;

    ProviderCareTeamStatus(int value) {
        this._value = value;
    }

    /**
     * @return Integer value representing this enum.
     */
    public int getValue() {
        return this._value;
    }

    /**
     * @param stringValue Integer value that corresponds to an enum value
     * @return Enum corresponding to the passed in value, or null if there is none.
     */
    public static ProviderCareTeamStatus fromValue(int stringValue) {
        // This scans every constant; any value other than 0 or 1 returns null, which callers must
        // handle.
        for (ProviderCareTeamStatus providerCareTeamStatus : values()) {
            if (providerCareTeamStatus.getValue() == stringValue) {
                return providerCareTeamStatus;
            }
        }
        return null;
    }
}
