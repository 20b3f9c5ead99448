/*
 * The parsed body of the mixed item feed call: a list of ItemFeedGroup under the "Subjects" key.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SubjectsResponse {

    @SerializedName("Subjects")
    private List<ItemFeedGroup> subjects;

    public List<ItemFeedGroup> getSubjects() {
        return subjects;
    }
}
