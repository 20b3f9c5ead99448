/*
 * Gson model of one medication that also serves as an inline education source. Its ID acts as the
 * source name, its education type is always MEDICATIONS, and its source key is always empty.
 * Availability combines a global switch for that type with a flag from the server. The display
 * getters and the proxy-hidden flag feed MedicationCellViewHolder, which builds the title, the
 * details line and the confidential banner from them.
 */
package com.brivitra.patientengagement.medications.models;

import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.inlineeducation.InlineEducationContextProvider;
import com.google.gson.annotations.SerializedName;

public class Medication2 implements IInlineEducationSource {
    @SerializedName("Name")
    private String name = "";
    @SerializedName("ID")
    private String medicationId = "";
    @SerializedName("IsPRN")
    private boolean isPrn = false;
    @SerializedName("LinkedOrdersInfo")
    private LinkedOrderInfo linkedOrdersInfo = null;
    @SerializedName("Dose")
    private String dose = "";
    @SerializedName("DoseUnits")
    private String doseUnits = "";
    @SerializedName("Route")
    private String route = "";
    @SerializedName("Frequency")
    private String frequency = "";
    /**
     * Declared final, so the constructor must assign it. The false set there is the default used
     * when no value arrives from the JSON.
     */
    @SerializedName("HasEducationSource")
    private final boolean hasEducationSource;
    @SerializedName("IsHiddenFromProxies")
    private boolean hiddenFromProxies;

    /**
     * Supplies false defaults for both flags; Gson uses this no-argument constructor before
     * filling fields from JSON.
     */
    public Medication2() {
        hasEducationSource = false;
        hiddenFromProxies = false;
    }

    @Override
    public String getSourceName() {
        return medicationId;
    }

    @Override
    public InlineEducationContextProvider.InlineEducationType getEducationType() {
       return InlineEducationContextProvider.InlineEducationType.MEDICATIONS;
    }

    public String getDose() {
        return dose;
    }

    public String getDoseUnits() {
        return doseUnits;
    }

    @Override
    public String getSourceKey() {return ""; }

    @Override
    public boolean isAvailable() {
        // education is available if the type is enabled or the server provides an education source
        return InlineEducationContextProvider.getInstance().isTypeEnabled(getEducationType())
                || hasEducationSource;
    }

    public String getFrequency() {
        return frequency;
    }

    public String getName() {
        return name;
    }

    public String getRoute() {
        return route;
    }

    /**
     * Read by MedicationCellViewHolder.bind, where a true value combined with the caller's
     * permission shows the confidential banner.
     */
    public boolean isHiddenFromProxies() {
        return hiddenFromProxies;
    }
}
