/*
 * Identifies one menu item in an audit event by its id and the description text it matched, using
 * Gson names for the request fields.
 */
package com.brivitra.patientengagement.homepage.audit

import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.homepage.menu.webservice.items.SearchResult
import com.google.gson.annotations.SerializedName

data class HomePageMenuSearchItem(
    @SerializedName("SearchMenuId")
    val id: String,
    @SerializedName("SearchMenuMatchedDescription")
    val matchedDescription: String? = ""
) {
    companion object {
        /**
         * Returns null when the result has no feature or the feature id is blank; otherwise it
         * copies the id and matched description.
         */
        fun getSearchItemFromSearchResult(result: SearchResult): HomePageMenuSearchItem? {
            return if (result.feature != null && !StringUtils.isBlank(result.feature.id)) {
                HomePageMenuSearchItem(
                    id = result.feature.id,
                    matchedDescription = result.matchedDescription,
                )
            } else {
                null
            }
        }
    }
}
