/*
 * Gson request body for auditing a feed topic, carrying the topic id, organization id, URI id,
 * identifier, audit LPP id and a map of string extras exactly as passed to the constructor.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class TopicAuditRequest {

    @SerializedName("TopicID")
    private int topicId;

    @SerializedName("OrganizationID")
    private String organizationId;

    @SerializedName("UriId")
    private String uriId;

    @SerializedName("Identifier")
    private String identifier;

    @SerializedName("AuditLppId")
    private String auditLppId;

    /**
     * AuditExtras is written and read through GsonUtil.ListToMapAdapter instead of Gson's default
     * map handling, so its JSON shape is whatever that adapter produces.
     */
    @SerializedName("AuditExtras")
    @JsonAdapter(GsonUtil.ListToMapAdapter.class)
    private Map<String, String> auditExtras;

    public TopicAuditRequest(int topicId, String organizationId, String uriId, String identifier, String auditLppId, Map<String, String> auditExtras) {
        this.topicId = topicId;
        this.organizationId = organizationId;
        this.uriId = uriId;
        this.identifier = identifier;
        this.auditLppId = auditLppId;
        this.auditExtras = auditExtras;
    }
}
