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
    private boolean a;
    @SerializedName("Medications")
    private ArrayList<Medication2> b;
    @SerializedName("LinkedMedications")
    private ArrayList<LinkedMedicationsInfo> c;
    @SerializedName("PRNMedications")
    private ArrayList<Medication2> d;
    @SerializedName("LinkedPRNMedications")
    private ArrayList<LinkedMedicationsInfo> e;
    @SerializedName("HighlightConfMeds")
    private boolean f;
    @SerializedName("ProxiesWhoCantAccessConfMeds")
    private List<String> g;

    /**
     * Gson with no instance creator calls this no-arg constructor first, so these defaults survive
     * for any key that is absent from the JSON.
     */
    public EncounterSpecificMedications(){
        a = false;
        b = new ArrayList<>();
        c = new ArrayList<>();
        d = new ArrayList<>();
        e = new ArrayList<>();
        f = false;
        g = new ArrayList<>();
    }

    /**
     *
     * @return Whether confidential medications should be highlighted.
     */
    public boolean a(){
        return f;
    }

    /**
     *
     * @return A list of the linked group medications from the regular section.
     */
    public ArrayList<LinkedMedicationsInfo> b(){
        return c;
    }

    /**
     *
     * @return A list of the linked group medications from the PRN section.
     */
    public ArrayList<LinkedMedicationsInfo> c(){
        return e;
    }

    /**
     *
     * @return A list of standalone medications from the regular section.
     */
    public ArrayList<Medication2> d(){
        return b;
    }

    /**
     *
     * @return A list of standalone medications from the PRN section.
     */
    public ArrayList<Medication2> e(){
        return d;
    }

    /**
     *
     * @return A list of proxies who can't access the patient's confidential medications.
     */
    public List<String> f(){
        return g;
    }

    /**
     *
     * @return True if any regular, linked, PRN or linked PRN medication is present.
     */
    public boolean g(){
        // Only the four medication lists count. The flags and the proxy list do not, so a payload
        // with nothing but a proxy list still reports false.
        return !b.isEmpty() || !c.isEmpty() || !d.isEmpty() || !e.isEmpty();
    }

    /**
     *
     * @return Whether a filter is possible.
     */
    public boolean h(){ return a; }
}
