/*
 * Holds the parsed reply of the get-menus request. Gson fills the private fields from the JSON
 * names, turning three JSON lists into maps through ListToMapAdapter, and the getters return those
 * fields unchanged.
 */
package com.brivitra.patientengagement.homepage.menu.webservice;

import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuItem;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class GetMenusResponse {

    /**
     * MenusLiveModel looks these maps up by person identifier. A field absent from the JSON stays
     * null, and the model treats a null map as empty.
     */
    @JsonAdapter(GsonUtil.ListToMapAdapter.class)
    @SerializedName("Menus")
    private Map<String, MenuGroup[]> _keyedMenus;

    @JsonAdapter(GsonUtil.ListToMapAdapter.class)
    @SerializedName("Shortcuts")
    private Map<String, MenuItem[]> _keyedQuickLinkMenus;

    @JsonAdapter(GsonUtil.ListToMapAdapter.class)
    @SerializedName("MenuTitlesDisplayText")
    private Map<String, String> _keyedMenuTitles;

    @SerializedName("PersonsHideCovidQuickAccess")
    private List<String> _personsHideCovidQuickAccess;

    public Map<String, MenuGroup[]> getKeyedMenus() {
        return _keyedMenus;
    }

    public Map<String, MenuItem[]> getKeyedQuickLinkMenus() {
        return _keyedQuickLinkMenus;
    }

    public Map<String, String> getKeyedMenuTitles() {
        return _keyedMenuTitles;
    }

    public List<String> getPersonsHideCovidQuickAccess() {
        return _personsHideCovidQuickAccess;
    }

}
