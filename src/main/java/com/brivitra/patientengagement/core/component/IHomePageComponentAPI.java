package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * Interface to coordinate with the component implementation containing Home Page by Organization functionality.
 */
public interface IHomePageComponentAPI extends IComponentAPI {
    /**
     * Shows the configured home page
     * @param context Context used to launch the web view fragment
     */
    void showHomePage(final Context context);

    /**
     * Construct the web view fragment that would display the home page of current organization for user context
     * @param userContext The context of the logged in user
     * @param patientContext The context of the current patient
     * @param context The context where the web View for Home Page is started
     * @return A MyChartWebViewFragment displaying the home page
     */
    MyChartWebViewFragment createHomePageWebFragment(UserContext userContext, PatientContext patientContext, Context context);

    /**
     * Retrieve the title to be given to the home page fragment or page
     * @param patientContext Context of the current patient
     * @param context Context that should be used to retrieve the necessary resources
     * @return The home page title
     */
    String getHomePageTitle(PatientContext patientContext, Context context);

    /**
     * Refreshes the home page for the current organization.
     * @param context The context to use, if needed, for the refresh.
     */
    void refreshHomePage(final Context context);

    /**
     * The types of home page overlays that could be supported by the Home Page component
     */
    enum HomepageOverlayType{
        /**
         * No overlay
         */
        NONE(0),
        /**
         * Use the default overlay logic
         */
        USE_DEFAULT_LOGIC(1),
        /**
         * Use the proxy splash screen overlay
         */
        PROXY_SPLASH_SCREEN(2),
        /**
         * Use the onboarding screen overlay
         */
        ONBOARDING_SCREEN(3);
        /**
         * Stable numeric ID for each overlay type, kept apart from ordinal(), so reordering the
         * constants does not change the IDs.
         */
        private int _id;
        /**
         * Each constant passes its own ID, from 0 to 3 in declaration order; new constants need an
         * ID that no other constant uses.
         */
        HomepageOverlayType(final int id) {
            _id = id;
        }

        /**
         * Get a HomePageOverlayType from a provided id.
         * @param id ID to search for
         * @return HomePageOverlayType with associated ID. NONE if ID is unrecognized.
         */
        public static HomepageOverlayType fromId(final int id) {
            // Linear scan over the four constants; if two constants ever shared an ID, the first
            // one declared would win.
            for (HomepageOverlayType type : HomepageOverlayType.values()) {
                if (type.getId() == id) {
                    return type;
                }
            }
            // Unknown IDs fall back to NONE rather than throwing, so a stored or server-sent value
            // such as 7 shows no overlay.
            return NONE;
        }

        /**
         * Get the ID of the HomePageOverlayType
         * @return ID associated with the given HomePageOverlayType
         */
        public int getId() {
            // This is the value that fromId matches against; for example, PROXY_SPLASH_SCREEN
            // returns 2, and fromId(2) returns PROXY_SPLASH_SCREEN.
            return _id;
        }
    }

    /**
     * Checks that the Home Page component can be accessed. This will not show toasts or anything like that, so
     * the given context should be an activity or ideally a fragment.
     *
     * @param userContext The context of the logged in user
     * @return a ComponentAccessResult representing the status of Home Page access
     */
    ComponentAccessResult checkHomePageAccess(UserContext userContext);

    /**
     * Gets the Fragment to be used in the Home Page overlay, or to be used for the entire experience if there is no
     * overlay.
     * @param userContext The context of the logged in user
     * @param overlayType The function type of the overlay being retrieved
     * @param identity The organization or hub for which to retrieve the home Page
     * @return The fragment that would be used for the Home Page or Home Page overlay
     */
    Fragment getHomePageOverlayFragment(UserContext userContext, HomepageOverlayType overlayType, IPEPerson identity);

    /**
     * Determine if the Home Page should show.
     * @param userContext The context of the logged in user
     * @return ComponentAccessResult representing the visibility of the Home Page.
     */
    ComponentAccessResult checkHomePageVisibility(UserContext userContext);

    /**
     * A method to get the home page proxy access result.
     *
     * @param userContext Context of the current user. This is necessary to check Home Page access.
     * @return The result of the access check.
     */
    ComponentAccessResult checkHomePageProxyAccess(UserContext userContext);

    /**
     * Creates a view containing overlay content over the home page view
     * @param context Context for creating the view
     * @param contentFragment Fragment to be placed as the content for the view
     * @param identity The context of the user for which to create the view
     * @return The view that was created with the given fragment and within the given context
     */
    View createHomePageOverlayView(Context context, Fragment contentFragment, UserContext identity);

    /**
     * Configure a view for display in the Home Page overlay
     * @param view   View used as the base container for the Home Page
     * @param userContext Context of the current user. This is necessary to check Home Page access.
     * @param identity The Organization or hub for which to retrieve the home Page
     */
    void configureHomePageView(View view, UserContext userContext, IPEPerson identity);

    /**
     * Creates a Home Page view. This should be used by modules implementing the Home Page component
     *
     * @param context The context for which the view is created, which will be used as a context for the web view
     * @param contextProvider The activity to which the returned View will be added
     * @param identity The context of the user for which to create the Home Page
     * @return The resulting Home Page view
     */
    View createHomePageView(final Context context, final FragmentActivity contextProvider, final UserContext identity);
}
