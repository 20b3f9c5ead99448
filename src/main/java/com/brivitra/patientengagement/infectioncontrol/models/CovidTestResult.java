/*
 * Holds one test result, as found in PatientCovidStatus.supportingTestResults, filled by Gson from
 * the keys in the SerializedName annotations. PatientCovidStatus.hasResultedTest checks each
 * result's status to decide whether any test has a final outcome.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * Defines the CovidTestResult model.
 */
public class CovidTestResult implements Serializable
{
    @SerializedName("Id")
    private String id;
    @SerializedName("Name")
    private String name;
    /**
     * Gson maps the JSON string "0" to "3" to a CovidTestingStatus constant; a missing key leaves
     * it null, which hasResultedTest treats as not resulted.
     */
    @SerializedName("Status")
    private CovidTestingStatus status;
    @SerializedName("OrderingProviderId")
    private String orderingProviderId;
    @SerializedName("OrderingProviderName")
    private String orderingProviderName;
    /**
     * Kept as the server's string and parsed by DateUtil each time getResultDate is called.
     */
    @SerializedName("ResultDate")
    private String resultDate;
    @SerializedName("OrganizationInfo")
    private PEOrganizationInfo organizationInfo;
    @SerializedName("IsHealthWalletSupported")
    private boolean healthWalletSupported;

    public String getId()
    {
        return this.id;
    }

    public String getOrderingProviderName()
    {
        return this.orderingProviderName;
    }

    public PEOrganizationInfo getOrganizationInfo()
    {
        return this.organizationInfo;
    }

    public Date getResultDate()
    {
        return DateUtil.parseDate(this.resultDate);
    }

    public CovidTestingStatus getStatus()
    {
        return this.status;
    }
}
