/*
 * Wraps a session person and a feed count as a feed entry built in code rather than parsed from
 * JSON, and turns off the side bar for this entry.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.homepage.R;

/**
 * Defines the view holder to use for a feed item that has information about a family member person
 */
public class PersonFeedItem extends FeedItem {

    IPEPerson person;
    int feedTotal;

    @Keep
    public PersonFeedItem() {

    }

    public int getFeedTotal() {
        return feedTotal;
    }

    public void setFeedTotal(int feedTotal) {
        this.feedTotal = feedTotal;
    }

    public PersonFeedItem(IPEPerson person, int feedTotal) {
        this.person = person;
        this.feedTotal = feedTotal;
    }

    public IPEPerson getPerson() {
        return person;
    }

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_person;
    }

    @Override
    public boolean shouldShowSideBar() {
        return false;
    }

}
