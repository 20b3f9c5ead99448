/*
 * Holds the instruction details of an inpatient event as Gson deserializes them: instructions in
 * plain and HTML form, patient notes, procedures, providers and visit type names. The has* checks
 * treat null, blank or empty values as absent. getUniqueProviders removes repeated providers by
 * their trimmed provider ID.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashSet;

public class InstructionDetails {

    @SerializedName("InstructionsPlainText")
    private String plainTextInstructions;

    @SerializedName("InstructionsHTML")
    private String htmlInstructions;

    @SerializedName("PatientNotes")
    private String patientNotes;

    @SerializedName("Procedures")
    private ArrayList<Procedure> procedures;

    @SerializedName("Providers")
    private ArrayList<Provider2> providers;

    @SerializedName("VisitTypeNames")
    private ArrayList<String> visitTypeNames;

    public String getInstructionsPlainText() {
        return this.plainTextInstructions;
    }

    public String getInstructionsHtml() {
        return this.htmlInstructions;
    }

    public String getPatientNotes() {
        return this.patientNotes;
    }

    public ArrayList<Procedure> getProcedures() {
        return this.procedures;
    }

    /**
     * Keeps the first provider for each trimmed provider ID, in list order. For example, IDs "A",
     * " A" and "B" give two providers: the first "A" and "B".
     */
    public ArrayList<Provider2> getUniqueProviders() {
        ArrayList<Provider2> uniqueProviders = new ArrayList<>();
        HashSet<String> seenIds = new HashSet<>();
        for (Provider2 provider : this.providers) {
            if (!seenIds.contains(provider.getProviderID())) {
                uniqueProviders.add(provider);
                seenIds.add(provider.getProviderID());
            }
        }

        return uniqueProviders;
    }

    public ArrayList<String> getVisitTypeNames() {
        return this.visitTypeNames;
    }

    /**
     * True if either form of the instructions is non-blank.
     */
    public boolean hasInstructions() {
        return !StringUtils.isBlank(plainTextInstructions) || !StringUtils.isBlank(htmlInstructions);
    }

    public boolean hasPatientNotes() {
        return !StringUtils.isBlank(this.patientNotes);
    }

    /**
     * Null and empty lists both count as absent here and in the two checks below.
     */
    public Boolean hasProcedures() {
        return this.procedures != null && this.procedures.size() > 0;
    }

    public Boolean hasProviders() {
        return this.providers != null && this.providers.size() > 0;
    }

    public Boolean hasVisitTypes() {
        return this.visitTypeNames != null && this.visitTypeNames.size() > 0;
    }
}
