package com.brivitra.patientengagement.homepage.menu.webservice.items;

import android.content.Context;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.homepage.HomeImageLoader;
import com.brivitra.patientengagement.homepage.menu.MenuFeature;
import com.brivitra.patientengagement.homepage.menu.views.MenuHeaderView;
import com.brivitra.patientengagement.homepage.menu.views.MenuRowView;

/**
 * Represents a single search result item
 */
public class SearchResult implements MenuRowView.RowItem{
    private CharSequence _displayText;
    private MenuFeature _feature;
    private MenuHeaderView.HeaderItem _group;
    private String _iconDescriptor;
    private CharSequence _subDisplayText;
    private String _matchedDescription;

    /**
     * Creates the search result item
     * @param item The menu item to create for
     * @param group The menu group the item belongs to
     * @param nameMatch The name of the feature to display
     * @param pathMatch The where the feature was found
     * @param iconDescriptor THe URI of the associated icon
     * @param matchedDescription The description that was matched
     */
    public SearchResult(MenuFeature item, MenuHeaderView.HeaderItem group, CharSequence nameMatch, CharSequence pathMatch, String iconDescriptor, String matchedDescription){
        // Keeps the given references as they are. Note that nameMatch becomes the display text and
        // pathMatch the sub-display text, which is not the field order.
        _feature = item;
        _group = group;
        _displayText = nameMatch;
        _iconDescriptor = iconDescriptor;
        _subDisplayText = pathMatch;
        _matchedDescription = matchedDescription;
    }

    @Override
    public CharSequence getDisplayText() {
        return _displayText;
    }

    @Override
    public CharSequence getSubDisplayText() {
        return _subDisplayText;
    }

    @Override
    public IImageDataSource getIcon(Context context) {
        // The icon comes from the descriptor passed in, not from the feature's own getIcon.
        return HomeImageLoader.createImageDataSource(context, _iconDescriptor);
    }

    @Override
    public MenuFeature getFeature() {
        return _feature;
    }

    @Override
    public String getMatchedDescription() {
        return _matchedDescription;
    }

    /**
     * Gets the group the menu item belongs to
     * @return The group the menu item belongs to
     */
    public MenuHeaderView.HeaderItem getMenuGroup(){
        // Not part of RowItem. Callers must have this concrete type to reach the group.
        return _group;
    }
}
