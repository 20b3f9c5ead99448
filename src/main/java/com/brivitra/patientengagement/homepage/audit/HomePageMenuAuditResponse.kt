/*
 * Gson model for the audit service reply, holding only its Success flag.
 */
package com.brivitra.patientengagement.homepage.audit

import com.google.gson.annotations.SerializedName

data class HomePageMenuAuditResponse(
        @SerializedName("Success")
        var success: Boolean
)
