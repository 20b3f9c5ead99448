package com.brivitra.patientengagement.authentication.login.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The feature information of a login or of a patient access: the features (security points and
 * feature names) enabled and disabled for that person, and whether refills may be requested.
 */
public class AccessInformation {
    /**
     * Gson uses the no-argument constructor, so these defaults survive when the JSON omits a list.
     * An explicit JSON null still sets the field to null.
     */
    @SerializedName("EnabledFeatures") private List<String> _enabledFeatures = new ArrayList<>();
    @SerializedName("DisabledFeatures") private List<String> _disabledFeatures = new ArrayList<>();
    @SerializedName("AllowRxRefill") private boolean _allowRxRefill;

    public AccessInformation() {

    }

    /**
     * Never null: a missing list in the JSON reads as an empty list.
     */
    public List<String> getEnabledFeatures() {
        // Covers an explicit null in the JSON, which Gson writes over the default empty list.
        if (_enabledFeatures == null) {
            _enabledFeatures = new ArrayList<>();
        }
        return _enabledFeatures;
    }

    /**
     * Never null, for the same reason as getEnabledFeatures.
     */
    public List<String> getDisabledFeatures() {
        if (_disabledFeatures == null) {
            _disabledFeatures = new ArrayList<>();
        }
        return _disabledFeatures;
    }

    public boolean isAllowRxRefill() {
        return _allowRxRefill;
    }
}
