/*
 * Gson request body that pairs an encrypted LPP id and an encrypted CCT id with a map of string
 * extras. The SerializedName values fix the JSON keys, so renaming the Java fields leaves the wire
 * format unchanged.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class EncryptedAuditRequest {
    @SerializedName("EncryptedLppId")
    private String encryptedLppId;

    @SerializedName("EncryptedCctId")
    private String encryptedCctId;

    @SerializedName("ActionAuditExtras")
    private Map<String, String> actionAuditExtras;

    public EncryptedAuditRequest(String encryptedLppId, String encryptedCctId, Map<String, String> actionAuditExtras) {
        this.encryptedCctId = encryptedCctId;
        this.encryptedLppId = encryptedLppId;
        this.actionAuditExtras = actionAuditExtras;
    }
}
