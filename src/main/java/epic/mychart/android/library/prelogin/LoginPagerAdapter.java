package epic.mychart.android.library.prelogin;

import android.app.Activity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.NetworkUtil2;

import java.util.ArrayList;

/**
 * A custom adapter class that populates the login ViewPager's views with the data of each server.
 */
public class LoginPagerAdapter extends PagerAdapter {
    // Instance variables
    private final LoginActivity activity;
    private final ArrayList<WebServer> servers;
    private final LayoutInflater inflater;
    private final LoginViewHandler viewHandler;
    private final SparseArray<View> itemViews;

    //region Basic Servers/Organizations Methods
    public LoginPagerAdapter(final LoginActivity activity, final ArrayList<WebServer> servers) {
        this.activity = activity;
        this.servers = servers;
        inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        viewHandler = new LoginViewHandler(activity);
        itemViews = new SparseArray<>();
    }
//endregion

    //region Private/Internal Service Methods

    /**
     * Checks that a position is valid to be used to access and affect any of the items managed by this {@link PagerAdapter}.
     * @return True, if the position refers to an item that will not throw an error; False otherwise.
     */
    private boolean isValidPosition(final int position) {
        // A position counts as valid only while its view is instantiated and it indexes a server,
        // so callers never act on a destroyed page or read past the list.
        return position >= 0 && itemViews.indexOfKey(position) > -1 && position < servers.size();
    }

    //endregion

    //region Superclass Virtual Method Overrides

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        // Pages are the inflated views themselves, as returned by instantiateItem.
        return view.equals(object);
    }

    /**
     * Should return a View given an item that is in this adapter at the given position (or an ID indicating a fragment if there were fragments).
     * @param container The View that represents the Pager as a whole.
     * @param position The position in the list of items to be instantiated.
     */
    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        final WebServer server = servers.get(position);

        final View view = inflater.inflate(R.layout.wp_login_item, container, false);
        viewHandler.populateView(view, server, position);
        container.addView(view);

        // Views are keyed by pager position so the external item methods can reach the live page;
        // destroyItem removes the entry again.
        itemViews.put(position, view);

        // This runs on every instantiation, so the onboarding check is repeated each time a page
        // is created, not once per adapter.
        if (!SwitchOrganizationOnboardingView.hasSeenOnboarding() && !MyChartManager.isBrandedApp()) {
            //If they haven't seen the onboarding stuff for switching organizations, show that in the activity.
            this.activity.showSwitchOrgOnboarding();
        }

        return view;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object item) {
        final View view = (View) item;
        container.removeView(view);

        // The username watcher is detached when the page is destroyed, since the view is discarded
        // and a new one is inflated if the page comes back.
        viewHandler.removeUsernameWatcher(view);

        // Keeps itemViews limited to pages the pager currently holds.
        itemViews.remove(position);
    }

    @Override
    public int getItemPosition(final Object item) {
        //Items are always treated as changed, so the pager recreates their views.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        // A null server list is treated as an empty pager.
        return servers != null ? servers.size() : 0;
    }

    @Override
    public String getPageTitle(final int position) {
        return servers.get(position).getName();
    }

    //endregion

    //region Methods for Externally managing items

    /**
     * Scrolls any item views in the ViewPager so that the username shows if it needs to.
     * If <code>forceScroll</code> is <code>true</code>, scrolls the item corresponding to <code>currentPosition</code> regardless.
     * <p> Also scrolls any relevant neighbors of the current item so that the user can see full usernames.
     * @param forceScroll If true, will scroll to the username regardless of if the username and password fields are visible or not.
     * @param currentPosition The position of the currently selected item.
     */
    public void refreshItemAndNeighbors(final boolean forceScroll, final int currentPosition) {
        // Scroll to username in current item, left item, and right item
        if (currentPosition < 0 || currentPosition >= servers.size()) {
            return;
        }

        // Neighbours are refreshed only when the current page has a view; the pager normally keeps
        // adjacent pages alive, and a missing one is skipped.
        final View currentItem = itemViews.get(currentPosition);
        if (currentItem != null) {
            viewHandler.scrollToUsername(currentItem, servers.get(currentPosition), forceScroll);

            if (currentPosition > 0) {
                final View leftItem = itemViews.get(currentPosition - 1);
                if (leftItem != null) {
                    viewHandler.scrollToUsername(leftItem, servers.get(currentPosition - 1), forceScroll);
                }
            }
            if (currentPosition < servers.size() - 1) {
                final View rightItem = itemViews.get(currentPosition + 1);
                if (rightItem != null) {
                    viewHandler.scrollToUsername(rightItem, servers.get(currentPosition + 1), forceScroll);
                }
            }
        }
    }

    /**
     * Clears the password field of the item at the given position.
     * @see LoginViewHandler#clearPasswordField(View)
     */
    public void resetItem(final int position) {
        // No position check here: an uninstantiated position yields a null view passed straight to
        // the handler.
        final View rootView = itemViews.get(position);
        viewHandler.clearPasswordField(rootView);
    }

    /**
     * Updates the accessibility importance of the item at the given position depending on whether it is loading.
     * @see LoginViewHandler#setAccessibilityImportant(View, boolean)
     */
    public void setItemLoading(final int position, final boolean isLoading) {
        final View rootView = itemViews.get(position);
        viewHandler.setAccessibilityImportant(rootView, isLoading);
    }

    /**
     * Animates the WebView of the page at position <code>currentPosition</code> out.
     */
    public void showItem(final int currentPosition) {
        if (!isValidPosition(currentPosition)) {
            return;
        }
        final View rootView = itemViews.get(currentPosition);
        viewHandler.animateWebViewOut(rootView);
    }

    /**
     * Refreshes the page at position <code>currentPosition</code> for the current orientation.
     */
    public void hideItem(int currentPosition) {
        if (!isValidPosition(currentPosition)) {
            return;
        }
        final View rootView = itemViews.get(currentPosition);
        viewHandler.refreshOrientation(rootView);
    }

    public void bindServer(final int position, final WebServer server) {
        // No position check here either; the view may be null if the page is not instantiated.
        viewHandler.refreshRememberUser(itemViews.get(position), server);
    }

    /**
     * Sets the item enabled or disabled depending on the value of <code>busy</code>.
     * @param position The position of the item in the pager.
     * @param busy Whether or not the item is busy doing something in an asynchronous task.
     */
    public void setItemBusy(int position, boolean busy) {
        View rootView = itemViews.get(position);
        // The busy flag is inverted, so the fields are enabled only while the item is idle.
        viewHandler.setFieldsEnabled(rootView, !busy);
    }

    /**
     * Sets item's error message views to visible or not.
     * @param position The position of the item in the pager.
     * @param error Show or don't show the error message.
     */
    public void setItemError(final int position, final boolean error) {
        View rootView = this.itemViews.get(position);
        this.viewHandler.setRememberUserVisible(rootView, error);
    }

    /**
     * Returns whether the item at position <code>position</code> is pending or not. Pending is defined as the user has gotten to SAML login, but hasn't logged in, so the user should be able to "go back"
     * to the sign on screen.
     * @return False if the position is not valid; otherwise the result of {@link LoginViewHandler#canGoBackInWebView(View, WebServer)}.
     * @see LoginViewHandler#canGoBackInWebView(View, WebServer)
     */
    public boolean isItemPending(int position) {
        if (!isValidPosition(position)) {
            return false;
        }
        View rootView = itemViews.get(position);
        WebServer server = servers.get(position);
        return viewHandler.canGoBackInWebView(rootView, server);
    }

    /**
     * Returns whether the WebView of the item at position <code>position</code> is hidden.
     * @return False if the position is not valid; otherwise the result of {@link LoginViewHandler#isWebViewHidden(View, WebServer)}.
     * @see LoginViewHandler#isWebViewHidden(View, WebServer)
     */
    public boolean isItemLoggedIn(int position) {
        if (!isValidPosition(position)) {
            return false;
        }
        View rootView = itemViews.get(position);
        WebServer server = servers.get(position);
        return viewHandler.isWebViewHidden(rootView, server);
    }
    /**
     * Lets the item at position <code>position</code> handle the back action.
     * @return True if the item has consumed the back action. False otherwise.
     * @see LoginViewHandler#handleBack(View, WebServer)
     */
    public boolean isItemReady(int position){
        if (!isValidPosition(position)) {
            return false;
        }
        View rootView = itemViews.get(position);
        WebServer server = servers.get(position);
        return viewHandler.handleBack(rootView, server);
    }

    /**
     * Resets any item views in the ViewPager back to the default background resource
     * and refreshes the item at the given position
     */
    public void resetBackgrounds(int currentPosition) {
        // Only instantiated pages are reset; pages created later inflate a fresh layout.
        for (int i = 0; i < itemViews.size(); i++) {
            View itemView = itemViews.valueAt(i);

            //Remove the "custom" branding login background image and set it back to the default
            ImageView itemBackgroundImage = itemView.findViewById(R.id.wp_Loginitem_Background_ImageView);
            itemBackgroundImage.setImageResource(R.drawable.branding_login_background);
        }
        // The current page is then refreshed for the orientation through hideItem, which also
        // checks the position.
        hideItem(currentPosition);
    }


    /**
     * Handles the selection of the item at the given position.
     * @param position The position of the view that has become selected
     */
    public void onItemSelected(int position) {
        if (!isValidPosition(position)) {
            return;
        }

        View rootView = this.itemViews.get(position);
        WebServer server = this.servers.get(position);

        // With no network an alert is shown and the page state is left untouched.
        if (!NetworkUtil2.isNetworkAvailable(this.activity)) {
            this.activity.showAlertDialog(this.activity.getString(R.string.wp_generic_networkerror), this.activity.getString(R.string.wp_generic_networkerrortitle), false);
        } else if (this.isItemLoggedIn(position)) {
            this.showItem(position);
        } else if (this.isItemPending(position)) {
            // If the item is pending, go back in its web view
            this.viewHandler.goBackInWebView(rootView, server);
        }
    }

    //endregion
}
