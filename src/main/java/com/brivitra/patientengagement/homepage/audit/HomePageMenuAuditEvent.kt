/*
 * Holds one home-page menu interaction for auditing, serialized by Gson under the names in its
 * annotations. The action type sets the numeric code and whether the menu state changed, and the
 * time and locale are captured when the event is built. The selected item and matched items are
 * filled in by the secondary constructors, and the patient index is set afterwards by the logging
 * code.
 */
package com.brivitra.patientengagement.homepage.audit

import com.brivitra.patientengagement.core.utilities.LocaleUtil
import com.brivitra.patientengagement.homepage.menu.webservice.items.SearchResult
import com.google.gson.annotations.SerializedName

data class HomePageMenuAuditEvent(val _action: MenuActionType, @SerializedName("QueryTerm") var _queryTerm: String = "") {

    @SerializedName("MatchedMenus")
    val _matchedItems : ArrayList<HomePageMenuSearchItem> = arrayListOf()

    @SerializedName("CurrentMenuAction")
    val _actionValue: Int = _action.value

    @SerializedName("MenuStateChanged")
    val _menuStateChanged: Boolean = _action.didChangeMenuState

    @SerializedName("EventTime")
    val _eventTime: Long = System.currentTimeMillis()

    @SerializedName("Locale")
    val _locale: String = LocaleUtil.getMyChartLocale().toString()

    @SerializedName("SelectedMenu")
    var _selectedMenu: HomePageMenuSearchItem? = null

    @SerializedName("PatientIndex")
    var _patientIndex: Int = 0

    constructor(action: MenuActionType, query: String, selectedItem: HomePageMenuSearchItem) : this(action, query) {
        _selectedMenu = selectedItem
    }

    /**
     * Converts each search result in order and stops at the first one without a usable id, keeping
     * the items added before it.
     */
    constructor(action: MenuActionType, query: String, matched: List<SearchResult>?) : this(action, query) {
        matched?.let {
            for (item in matched) {
                val auditableItem = HomePageMenuSearchItem.getSearchItemFromSearchResult(item)
                if (auditableItem != null) {
                    _matchedItems.add(auditableItem)
                } else {
                    return
                }
            }
        }
    }

    /**
     * Runs before any secondary constructor body, so this clear does not drop items those
     * constructors add; the query is cut to its first 500 characters.
     */
    init {
        _matchedItems.clear()
        _queryTerm = _queryTerm.take(500)
    }

    enum class MenuActionType(val value: Int, val didChangeMenuState: Boolean) {
        MENU_OPEN(0, true),
        MENU_CLOSED(1, false),
        INPUT_ENTERED(2, true),
        INPUT_DELETED(3, true),
        INPUT_CLEARED(4, true),
        MENU_SCROLLED(5, false),
        MENU_SELECTED(6, false),
    }

    fun isTerminatingAction(): Boolean {
        return _action == MenuActionType.MENU_CLOSED || _action == MenuActionType.MENU_SELECTED
    }
}
