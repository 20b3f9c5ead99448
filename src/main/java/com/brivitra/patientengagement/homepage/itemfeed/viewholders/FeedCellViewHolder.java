/*
 * Wraps one feed row view together with the AbstractFeedCell that renders it, and forwards item
 * binding to that cell. Cells reach back through this holder for the host menu listener, the
 * post-response listener, the feed view and the current person. The feed view is held weakly, so
 * getFeedView returns null once that view has been collected. setSideBarStyle turns two corner
 * flags into a rounded-corner position on the side bar line in the row.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.homepage.HomePageMenuListener;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.FeedView;
import com.brivitra.patientengagement.homepage.itemfeed.views.SideBarLineView;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FastPassFeedItem;

import java.lang.ref.WeakReference;

public class FeedCellViewHolder extends RecyclerView.ViewHolder {

    private AbstractFeedCell cell;
    private SideBarLineView sideBar;
    /**
     * WeakReference.get returns null once the FeedView is collected, so callers of getFeedView
     * must handle null.
     */
    private WeakReference<FeedView> feedViewRef;
    /**
     * The constructor does not set this, so it stays null until setPerson is called; cells that
     * tint by person must check for null.
     */
    private IPEPerson person;
    private FastPassFeedItem.IFeedCellPostResponseListener responseListener;
    private HomePageMenuListener host;

    public FeedCellViewHolder(View itemView, AbstractFeedCell cell, HomePageMenuListener host,
                              FastPassFeedItem.IFeedCellPostResponseListener responseListener,
                              WeakReference<FeedView> feedViewRef) {
        super(itemView);
        this.cell = cell;
        this.host = host;
        this.responseListener = responseListener;
        // setSideBarStyle needs the row layout to contain this id, or sideBar is null and every
        // styling call fails.
        sideBar = itemView.findViewById(R.id.wp_feed_item_side_bar);
        this.feedViewRef = feedViewRef;
    }

    public void bindItem(AbstractFeedItem item) {
        this.cell.bindItem(item);
    }

    public HomePageMenuListener getHost() {
        return host;
    }

    public FastPassFeedItem.IFeedCellPostResponseListener getResponseListener() {
        return responseListener;
    }

    public AbstractFeedCell getCell() {
        return cell;
    }

    public FeedView getFeedView() {
        return feedViewRef.get();
    }

    public IPEPerson getPerson() {
        return person;
    }

    public void setPerson(IPEPerson person) {
        this.person = person;
    }

    /**
     * Visibility and colour are applied whatever the corner flags are. For example, roundTopCorner
     * true and roundBottomCorner false give Top, and both false give None.
     */
    public void setSideBarStyle(boolean visible, boolean roundTopCorner, boolean roundBottomCorner, int color) {
        sideBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        sideBar.setLineColor(color);
        if (roundTopCorner) {
            if (roundBottomCorner) {
                sideBar.setRoundedCornerPosition(SideBarLineView.RoundedCornerPosition.Both);
            } else {
                sideBar.setRoundedCornerPosition(SideBarLineView.RoundedCornerPosition.Top);
            }
        } else if (roundBottomCorner) {
            sideBar.setRoundedCornerPosition(SideBarLineView.RoundedCornerPosition.Bottom);
        } else {
            sideBar.setRoundedCornerPosition(SideBarLineView.RoundedCornerPosition.None);
        }
    }
}
