package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

/**
 * Container class for returning just the query info
 */
public class QueryInfoContainer
{
    /**
     * Null when the response has no QueryInfo node.
     */
    @SerializedName("QueryInfo")
    private RegistryQueryInfo queryInfo;

    public RegistryQueryInfo getQueryInfo()
    {
        return this.queryInfo;
    }
}
