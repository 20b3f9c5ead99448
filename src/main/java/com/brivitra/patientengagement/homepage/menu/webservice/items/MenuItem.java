package com.brivitra.patientengagement.homepage.menu.webservice.items;

import android.content.Context;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.homepage.HomeImageLoader;
import com.brivitra.patientengagement.homepage.menu.MenuFeature;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Represents a single menu item
 */
public class MenuItem implements MenuFeature{
    @SerializedName("Id")
    private String _id;
    @SerializedName("Name")
    private String _displayText;
    @SerializedName("ActivityDescriptor")
    private String _launchUri;
    @SerializedName("IconDescriptor")
    private String _iconDescriptor;
    /**
     * The int default leaves 0 when "ColorHex" is absent. Items made from a MenuFeature also keep
     * 0, and have a null icon descriptor.
     */
    @JsonAdapter(GsonUtil.ColorJsonAdapter.class)
    @SerializedName("ColorHex")
    private int _color;
    @SerializedName("Synonyms")
    private String[] _synonyms;
    @SerializedName("Applications")
    private String[] _applications;

    //Constructor for GSON parsing
    public MenuItem(){ }

    /**
     * Creates a web-serialized menu item from a generic menu item
     * @param menuItem The generic menu item to base on
     */
    public MenuItem(MenuFeature menuItem){
        _id = menuItem.getId();
        // The feature may return any CharSequence, so it is flattened to a String. A null display
        // text stays null.
        _displayText = menuItem.getDisplayText() == null ? null : menuItem.getDisplayText().toString();
        _launchUri = menuItem.getLaunchUri();
        _synonyms = menuItem.getSynonyms();
        // Fixed app list, so a converted item passes isValidApp only for "MYCHART" in any letter
        // case.
        _applications = new String[]{"MYCHART"};
    }

    @Override
    public String getDisplayText() {
        return _displayText;
    }

    @Override
    public String getId() {
        return _id;
    }

    @Override
    public String[] getSynonyms() {
        return _synonyms;
    }

    @Override
    public IImageDataSource getIcon(Context context) {
        return HomeImageLoader.createImageDataSource(context, getIconDescriptor());
    }

    @Override
    public String getLaunchUri() {
        return _launchUri;
    }

    /**
     * Gets the URI descriptor for the current menu item
     */
    public String getIconDescriptor(){
        return _iconDescriptor;
    }

    /**
     * Determines if the given application can launch the current item
     * @param applicationNames the apps to check against the current item
     * @return True if the given app should be able to launch the current item
     */
    public boolean isValidApp(List<String> applicationNames){
        // An item with no application list can never be launched, so it is filtered out.
        if(_applications == null){
            return false;
        }

        // Any single case-insensitive overlap is enough. For example, ["MYCHART"] against ["web",
        // "mychart"] gives true. applicationNames and its entries must be non-null.
        for(String ourApp : _applications) {
            for(String theirApp : applicationNames) {
                if (theirApp.equalsIgnoreCase(ourApp)) {
                    return true;
                }
            }
        }

        return false;
    }
}
