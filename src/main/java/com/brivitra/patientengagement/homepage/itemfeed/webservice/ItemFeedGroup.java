/*
 * Holds one account's group of feed items as parsed from the feed response, along with an optional
 * explore-more section and an icon key for the empty state. getPerson matches the group's account
 * ID against the persons in a user context.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.exploremore.ExploreMoreGroup;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ItemFeedGroup {

    @SerializedName("AccountID")
    private String accountId;
    @SerializedName("FeedItems")
    private List<FeedItem> feedItems;
    @SerializedName("ExploreMoreGroupItem")
    private ExploreMoreGroup exploreMoreGroupItem;
    @SerializedName("ZeroStateIconKey")
    private String zeroStateIconKey;
    public ItemFeedGroup(){}
    public String getAccountId() {
        return accountId;
    }

    public ExploreMoreGroup getExploreMoreGroupItem() {
        return exploreMoreGroupItem;
    }

    public List<FeedItem> getFeedItems() {
        return feedItems;
    }

    /**
     * Resolves which person this group belongs to. A null user gives null, and a group with no
     * account ID is treated as the signed-in user's own. Otherwise the persons list is scanned for
     * the first identifier equal to the ID ignoring case, so "ABC" matches a person "abc". If
     * there is no persons list or no match, it returns null, and callers must handle that.
     */
    public IPEPerson getPerson(UserContext user) {
        if (user == null) {
            return null;
        }
        if (accountId == null) {
            return user.getUser();
        }
        if (user.getPersons() != null) {
            for (IPEPerson sdkPerson : user.getPersons()) {
                if (sdkPerson.getIdentifier().equalsIgnoreCase(accountId)) {
                    return sdkPerson;
                }
            }
        }
        return null;
    }

    public String getZeroStateIconKey() {
        return zeroStateIconKey;
    }


    public ItemFeedGroup(String accountId, List<FeedItem> feedItems) {
        this.accountId = accountId;
        this.feedItems = feedItems;
    }
}
