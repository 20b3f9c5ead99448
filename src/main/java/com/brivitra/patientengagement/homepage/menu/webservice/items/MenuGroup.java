package com.brivitra.patientengagement.homepage.menu.webservice.items;

import com.brivitra.patientengagement.homepage.HomeMenuItems;
import com.brivitra.patientengagement.homepage.menu.views.MenuHeaderView;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a group of menu items at a specific hierarchy level
 */
public class MenuGroup implements MenuHeaderView.HeaderItem {
    @SerializedName("Id")
    private String _id;
    @SerializedName("Name")
    private String _displayText;
    @SerializedName("Items")
    private MenuItem[] _items;

    /**
     * Gets the group of menu items for internal builds
     */
    public static MenuGroup getMenuForInternalBuilds(){
        // The item below is built through MenuItem(MenuFeature), which sets its applications to
        // "MYCHART". This group's item therefore survives filterMenuItems only when that name is
        // in the app list (compared case-insensitively).
        MenuGroup internal = new MenuGroup();
        internal._id = "internal";
        internal._displayText = "Contoso Internal Tools";
        internal._items = new MenuItem[]{
                new MenuItem(HomeMenuItems.createAppointmentMonitoringItem())
        };

        return internal;
    }

    /**
     * Only keep the menu items that can be launched via the given list of apps
     * @param applicationNames The supported apps
     */
    public void filterMenuItems(List<String> applicationNames){
        // Replaces the items with a new filtered array. _items must be non-null because the static
        // overload iterates it.
        _items = filterMenuItems(applicationNames, _items);
    }

    /**
     * Filters the menu items that can be launched via the given list of apps
     * @param applicationNames The supported apps
     * @param menuItems THe menu items to filter
     * @return The menu items that can be launched with given apps
     */
    public static MenuItem[] filterMenuItems(List<String> applicationNames, MenuItem[] menuItems){
        List<MenuItem> filteredItems = new ArrayList<>();
        // menuItems must not be null. Null entries are dropped and the surviving items keep their
        // order.
        for (MenuItem item : menuItems) {
            if (item != null && item.isValidApp(applicationNames)) {
                filteredItems.add(item);
            }
        }

        // Copies into an array of exactly the kept size. If nothing matches, this is a zero-length
        // array, not null.
        MenuItem[] items = new MenuItem[filteredItems.size()];
        for (int i = 0; i < filteredItems.size(); i++) {
            items[i] = filteredItems.get(i);
        }

        return items;
    }

    @Override
    public CharSequence getDisplayText() {
        return _displayText;
    }

    /**
     * Gets any menu items at the current level
     * These can be filtered based on the supported apps
     */
    public MenuItem[] getMenuItems() {
        return _items;
    }
}
