package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;

import java.util.List;
import java.util.Map;

/**
 * An interface to deal with all the MyChartNow Component
 */
public interface IMyChartNowComponentAPI extends IComponentAPI {

    /**
     * Getter for the MyChartNow Label
     * @param context the context to use for access to resources
     * @param language the language to use
     * @return the MyChartNow Label
     */
    CharSequence getMyChartNowLabel(Context context, String language);

    /**
     * A method to get the priority associated with the MyChartNow menu item, to enable correct placement within the
     * MyChart Menu.
     *
     * @param language the language to use
     * @return the priority
     */
    int getMyChartNowPriority(String language);

    /**
     * A method to refresh MyChartNow
     */
    void refreshMyChartNow();

    /**
     * Builds a string from the given MyChartNow parameters.
     *
     * @param parameters the parameters to use
     * @return the resulting string
     */
    String formatMyChartNowParameters(Map<String, String> parameters);

    /**
     * Gets the MyChartNow identifier string.
     *
     * @return the identifier
     */
    String getMyChartNowIdentifier();

    /**
     * Checks whether MyChartNow is available.
     *
     * @return a boolean representing whether MyChartNow is available or not
     */
    boolean isMyChartNowAvailable();

    /**
     * A method to check MyChartNow Component Access.
     * @param patientContext The patient context whose MyChartNow access should be checked
     *
     * @return the MyChartNow Component Access result.
     */
    ComponentAccessResult checkMyChartNowAccess(PatientContext patientContext);

    /**
     * An interface to load the MyChartNow activities
     */
    interface OnMyChartNowActivitiesLoaded {
        /**
         * A method to respond to the loading of the activities
         * @param activities a List of Strings indicating the activities
         */
        void myChartNowActivitiesLoaded(List<String> activities);

        /**
         * A method that indicates that activities failed to load.
         *
         * @param errorResourceId The integer ID representing the string to show in response to the error
         */
        void myChartNowActivitiesError(int errorResourceId);
    }

    /**
     * Results arrive asynchronously through the listener, either as a list of activities or as an
     * error string resource ID.
     */
    void loadMyChartNowActivities(PatientContext patientContext, OnMyChartNowActivitiesLoaded activitiesLoadedListener);

    /**
     * Gets an intent to launch MyChartNow.
     *
     * @param context the context to use
     * @param parameters the parameters for the launch
     * @return An intent to launch MyChartNow
     */
    Intent createMyChartNowIntent(Context context, Map<String, String> parameters);

    /**
     * Update whether MyChartNow is enabled.
     *
     * @param enabled whether MyChartNow should be enabled.
     */
    void setMyChartNowEnabled(boolean enabled);

    /**
     * Gets MyChartNow overview fragment to display in the intro/headliner page.
     * @param patientContext Patient for which to generate the fragment.
     * @return MyChartNow fragment for the Overview page.
     */
    Fragment getMyChartNowOverviewFragment(PatientContext patientContext);

    /**
     * Gets MyChartNow home fragment to display in the home page.
     * @param patientContext Patient for which to generate the fragment.
     * @return MyChartNow fragment for the Home page.
     */
    Fragment getMyChartNowHomeFragment(PatientContext patientContext);

    /**
     * Gets MyChartNow fragment.
     * @param patientContext Patient for which to generate the fragment.
     * @return MyChartNow fragment.
     */
    Fragment getMyChartNowFragment(PatientContext patientContext);

    /**
     * useAsHomePage tells the implementation whether the topic fragment serves as the home page.
     */
    Fragment getMyChartNowTopicFragment(PatientContext patientContext, String topic, boolean useAsHomePage);

    /**
     * The two scopes a MyChartNow switcher can be in; they are reported by IMyChartNowSwitcher and
     * by OnMyChartNowContextSwitchListener.
     */
    enum MyChartNowSwitcherContext{
        Patient,
        Encounter
    }

    /**
     * A method to access the MyChartNow theme
     */
    interface IMyChartNowItemFeedTheme {
        /**
         * The background color to be used for the item feed element
         *
         * @return the background color to be used for the MyChartNow item feed element
         */
        int getBackgroundColor();

        /**
         * The background drawable to be used for the item feed element
         *
         * @return the background drawable to be used for the MyChartNow item feed element
         */
        Drawable getBackgroundDrawable(Context context);

        /**
         * The card color to be used for the item feed element
         *
         * @return the card color to be used for the MyChartNow item feed element
         */
        int getCardColor(Context context);

        /**
         * The accent color to be used for the item feed element
         *
         * @return the accent color to be used for the MyChartNow item feed element
         */
        int getAccentColor(Context context);

        /**
         * The divider color to be used for the item feed element
         *
         * @return the divider color to be used for the MyChartNow item feed element
         */
        int getDividerColor();

        /**
         * The corner radius to be used for the item feed element
         *
         * @return the corner radius to be used for the MyChartNow item feed element
         */
        int getCornerRadius();

        /**
         * The title text color to be used for the item feed element
         *
         * @return the title text color to be used for the MyChartNow item feed element
         */
        int getTitleTextColor();

        /**
         * The subtitle text color to be used for the item feed element
         *
         * @return the subtitle text color to be used for the MyChartNow item feed element
         */
        int getSubtitleTextColor();
    }

    /**
     * A method to listen for record context changes.
     */
    interface OnMyChartNowContextSwitchListener {
        /**
         * The context switched.
         * @param switcherContext The new switcher context.
         */
        void onMyChartNowContextSwitched(MyChartNowSwitcherContext switcherContext);
    }
    /**
     * Interface for a MyChartNow context switcher.
     */
    interface IMyChartNowSwitcher {
        /**
         * Get the current switcher context.
         * @return The current switcher context
         */
        MyChartNowSwitcherContext getSwitcherContext();

        /**
         * Get the fragment to be added to the container.
         * @return Fragment representing the switcher.
         */
        Fragment getFragment();
    }

    /**
     * Creates an IMyChartNowSwitcher.
     * @param encounterContext The current encounter context.
     * @param userId The ID of the current user.
     * @return An IMyChartNowSwitcher used to query the switcher state and retrieve its fragment.
     */
    IMyChartNowSwitcher createMyChartNowSwitcher(EncounterContext encounterContext, String userId);

    /**
     * A method to request MyChartNow data
     * @param context The context to use.
     * @param patientContext The patient whose MyChartNow should be accessed
     * @param language the user's target language
     * @param webServiceCallback The webservice callback used to access the MyChartNow webservice.
     */
    void requestMyChartNowData(Context context, PatientContext patientContext, String language, OnWebServiceCompleteListener<String> webServiceCallback);

    /**
     * Gets the list of activity names with MyChartNow eligibility.
     * @return List of activity names.
     */
    List<String> getMyChartNowActivityNames();

    /**
     * Gets the themes for the MyChartNow Item Feed.
     * @param webContainerTheme A theme string representing the web container theme
     * @return the MyChartNow Item Feed's theming object
     */
    IMyChartNowItemFeedTheme getMyChartNowItemFeedTheme(String webContainerTheme);

    /**
     * Launch MyChartNow
     * @param context the context for component access validation
     * @param encounterContext the encounter context for which MyChartNow is launched
     * @param language     representing the chosen language
     */
    void launchMyChartNow(final Context context, final EncounterContext encounterContext, final String language);
}
