/*
 * Gson model for a group of linked medications. Field initializers supply a BLANK link type and an
 * empty list whenever the JSON omits those keys.
 */
package com.brivitra.patientengagement.medications.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class LinkedMedicationsInfo {
    /**
     * Decoded from the string codes declared on OrderLinkType; AND and OR are the values that give
     * the group a visible label.
     */
    @SerializedName("OrderLinkType")
    private OrderLinkType orderLinkType = OrderLinkType.BLANK;
    @SerializedName("LinkedMedications")
    private ArrayList<Medication2> linkedMedications = new ArrayList<>();

    public ArrayList<Medication2> getLinkedMedications() {
        return linkedMedications;
    }

    public OrderLinkType getOrderLinkType() {
        return orderLinkType;
    }
}
