/*
 * Represents a procedure named in instruction details. It also serves as an inline-education
 * source identified by its procedure ID, with an empty source key.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.inlineeducation.InlineEducationContextProvider;
import com.google.gson.annotations.SerializedName;

public class Procedure implements IInlineEducationSource {

    @SerializedName("Name")
    private String name;

    @SerializedName("ProcedureID")
    private String procedureId;

    @SerializedName("HasEducationSource")
    private boolean hasEducationSource;

    @Override
    public String getSourceName() {
        // The procedure ID, not the display name, identifies this source for education lookup.
        return this.procedureId;
    }

    @Override
    public String getSourceKey() {
        return "";
    }

    @Override
    public InlineEducationContextProvider.InlineEducationType getEducationType() {
        return InlineEducationContextProvider.InlineEducationType.PROCEDURES;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Available when procedure education is enabled for the whole type, or when this procedure
     * reports its own source.
     */
    @Override
    public boolean isAvailable() {
        return InlineEducationContextProvider.getInstance().isTypeEnabled(getEducationType()) || hasEducationSource;
    }
}
