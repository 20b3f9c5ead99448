/*
 * Models instructions that Gson fills from JSON: plain-text and HTML instructions, procedures and
 * providers. Callers use hasInstructions, hasProcedures and hasProviders to decide what to show,
 * and getUniqueProviders drops repeated providers by ID while keeping first-seen order.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashSet;

public class InpatientInstructions
{
    @SerializedName("InstructionsPlainText")
    private String instructionsPlainText;

    @SerializedName("InstructionsHTML")
    private String instructionsHtml;

    @SerializedName("Procedures")
    private ArrayList<Procedure> procedures;

    @SerializedName("Providers")
    private ArrayList<Provider2> providers;

    public String getInstructionsPlainText()
    {
        return this.instructionsPlainText;
    }

    public String getInstructionsHtml()
    {
        return this.instructionsHtml;
    }

    public ArrayList<Procedure> getProcedures()
    {
        return this.procedures;
    }

    /**
     * Keeps the first provider for each ID and skips later ones, in input order. For IDs A, B, A
     * it returns the first A entry and the B entry. A null ID counts as one ID, since a HashSet
     * holds a single null.
     */
    public ArrayList<Provider2> getUniqueProviders()
    {
        ArrayList<Provider2> adapterList = new ArrayList<>();

        // Add unique providers to the list.
        HashSet<String> usedProviderIds = new HashSet<>();
        for(Provider2 provider : this.providers)
        {
            String providerId = provider.getProviderID();
            if(!usedProviderIds.contains(providerId))
            {
                adapterList.add(provider);
                usedProviderIds.add(providerId);
            }
        }

        return adapterList;
    }

    public Boolean hasInstructions()
    {
        // True when either form has non-blank text, so HTML-only instructions still count.
        return !StringUtils.isBlank(this.instructionsPlainText) || !StringUtils.isBlank(this.instructionsHtml);
    }

    public Boolean hasProcedures()
    {
        if(this.procedures == null)
        {
            return false;
        }
        return this.procedures.size() > 0;
    }

    public Boolean hasProviders()
    {
        if(this.providers == null)
        {
            return false;
        }
        return this.providers.size() > 0;
    }
}
