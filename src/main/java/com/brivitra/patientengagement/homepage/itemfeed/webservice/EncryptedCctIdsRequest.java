/*
 * Gson request body that holds a list of encrypted CCT id strings, serialized under the JSON key
 * EncryptedCctIds.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EncryptedCctIdsRequest {
    @SerializedName("EncryptedCctIds")
    List<String> encryptedCctIds;

    public EncryptedCctIdsRequest(List<String> encryptedCctIds){
        this.encryptedCctIds = encryptedCctIds;
    }
}
