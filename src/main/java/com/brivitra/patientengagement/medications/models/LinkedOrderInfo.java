/*
 * Package-private Gson model of one order's link data. Its initializers give BLANK, an empty array
 * and an empty string when the keys are absent.
 */
package com.brivitra.patientengagement.medications.models;

import com.google.gson.annotations.SerializedName;

class LinkedOrderInfo {
    @SerializedName("LinkIndex")
    private int linkIndex;
    @SerializedName("OrderLinkType")
    private OrderLinkType orderLinkType = OrderLinkType.BLANK;
    @SerializedName("LinkedOrders")
    private String[] linkedOrders = {};
    @SerializedName("LinkGroupID")
    private String linkGroupId = "";
}
