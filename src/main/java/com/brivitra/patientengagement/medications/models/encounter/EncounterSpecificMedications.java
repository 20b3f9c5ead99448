package com.brivitra.patientengagement.medications.models.encounter;

import com.brivitra.patientengagement.medications.models.LinkedMedicationsInfo;
import com.brivitra.patientengagement.medications.models.Medication2;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of one encounter's medications. Every list field starts empty, so a payload that
 * omits a key leaves an empty list rather than null.
 */
public class EncounterSpecificMedications {

    @SerializedName("PossibleFilter")
    private boolean possibleFilter;
    @SerializedName("Medications")
    private ArrayList<Medication2> medications;
    @SerializedName("LinkedMedications")
    private ArrayList<LinkedMedicationsInfo> linkedMedications;
    @SerializedName("PRNMedications")
    private ArrayList<Medication2> prnMedications;
    @SerializedName("LinkedPRNMedications")
    private ArrayList<LinkedMedicationsInfo> linkedPrnMedications;
    @SerializedName("HighlightConfMeds")
    private boolean highlightConfMeds;
    @SerializedName("ProxiesWhoCantAccessConfMeds")
    private List<String> proxiesWhoCantAccessConfMeds;

    /**
     * Gson with no instance creator calls this no-arg constructor first, so these defaults survive
     * for any key that is absent from the JSON.
     */
    public EncounterSpecificMedications(){
        possibleFilter = false;
        medications = new ArrayList<>();
        linkedMedications = new ArrayList<>();
        prnMedications = new ArrayList<>();
        linkedPrnMedications = new ArrayList<>();
        highlightConfMeds = false;
        proxiesWhoCantAccessConfMeds = new ArrayList<>();
    }

    /**
     *
     * @return Whether confidential medications should be highlighted.
     */
    public boolean isHighlightConfMeds(){
        return highlightConfMeds;
    }

    /**
     *
     * @return A list of the linked group medications from the regular section.
     */
    public ArrayList<LinkedMedicationsInfo> getLinkedMedications(){
        return linkedMedications;
    }

    /**
     *
     * @return A list of the linked group medications from the PRN section.
     */
    public ArrayList<LinkedMedicationsInfo> getLinkedPrnMedications(){
        return linkedPrnMedications;
    }

    /**
     *
     * @return A list of standalone medications from the regular section.
     */
    public ArrayList<Medication2> getMedications(){
        return medications;
    }

    /**
     *
     * @return A list of standalone medications from the PRN section.
     */
    public ArrayList<Medication2> getPrnMedications(){
        return prnMedications;
    }

    /**
     *
     * @return A list of proxies who can't access the patient's confidential medications.
     */
    public List<String> getProxiesWhoCantAccessConfMeds(){
        return proxiesWhoCantAccessConfMeds;
    }

    /**
     *
     * @return True if any regular, linked, PRN or linked PRN medication is present.
     */
    public boolean hasMedications(){
        // Only the four medication lists count. The flags and the proxy list do not, so a payload
        // with nothing but a proxy list still reports false.
        return !medications.isEmpty() || !linkedMedications.isEmpty() || !prnMedications.isEmpty() || !linkedPrnMedications.isEmpty();
    }

    /**
     *
     * @return Whether a filter is possible.
     */
    public boolean isPossibleFilter(){ return possibleFilter; }
}
