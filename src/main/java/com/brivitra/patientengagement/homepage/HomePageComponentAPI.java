/*
 * Implements the home page component interface: access checks against organization features,
 * creation of the feed view used as the home page or as an overlay, and titles for the shortcut
 * personalization web page. Feed views share a FeedLiveModel obtained from the hosting activity or
 * fragment, which is given the selected person and family before it starts observing the feed.
 * Reloads are requested through local broadcasts rather than direct calls, and a static map of
 * menu groups is held for other code to read and replace.
 */
package com.brivitra.patientengagement.homepage;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.itemfeed.FeedView;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.FeedLiveModel;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class HomePageComponentAPI implements IHomePageComponentAPI {

    /**
     * Mode string passed in the web arguments when opening the shortcut personalization page.
     */
    private static final String SHORTCUT_PERSONALIZATION_MODE = "changeshortcuts";
    /**
     * Static, so one map is shared by every instance; the setter swaps the reference rather than
     * copying entries.
     */
    private static Map<String, MenuGroup[]> sMenus = new HashMap<>();

    public static Map<String, MenuGroup[]> getStaticMenus() {
        return sMenus;
    }

    public static void setStaticMenus(Map<String, MenuGroup[]> staticMenu) {
        sMenus = staticMenu;
    }

    /**
     * Stricter than checkHomePageProxyAccess: both HOME_PAGE and HOME_PAGE_MENU_AUDIT must be
     * supported, otherwise MISSING_SERVER_UPDATE.
     */
    @Override
    public ComponentAccessResult checkHomePageAccess(UserContext context) {
        if ((context == null) || (context.getOrganization() == null)) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        } else if (!context.getOrganization().supportsFeature(SupportedFeature.HOME_PAGE) || !context.getOrganization().supportsFeature(SupportedFeature.HOME_PAGE_MENU_AUDIT)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public MyChartWebViewFragment createHomePageWebFragment(UserContext userContext, PatientContext patientContext, Context context) {
        // HomePageFragmentManager is attached so that stopping this web fragment sends the
        // menu-reload and feed-invalidated broadcasts.
        return MyChartWebViewFragment.newInstance(new MyChartWebArgs(userContext, patientContext, SHORTCUT_PERSONALIZATION_MODE, null), new HomePageFragmentManager(), getHomePageTitle(patientContext, context), MyChartWebViewFragment.ButtonStyle.FINISH_LATER);
    }

    @Override
    public void configureHomePageView(View view, UserContext userContext, IPEPerson person) {
        // Only FeedView instances are updated; any other view is left unchanged without error.
        if (view instanceof FeedView) {
            ((FeedView) view).getLiveModel().setPersonAndFamily(person, userContext.getPersons());
        }
    }

    @Override
    public void showHomePage(Context context) {
        // The action string is the only link to whoever registered for it, so it must match the
        // receiver's filter exactly.
        Intent intent = new Intent("MenuLiveModel.Reload_Menu");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Example: with a non-blank nickname and isPatientChanged true, the proxy title is formatted
     * with that nickname; a null patient yields an empty nickname and so the self title.
     */
    @Override
    public String getHomePageTitle(PatientContext patientContext, Context context) {
        if (patientContext == null) {
            return context.getString(R.string.wp_shortcut_personalization_title_self);
        } else {
            IPEPerson patient = patientContext.getPatient();
            String nickName = (patient != null) ? patient.getNickname() : "";
            if (!StringUtils.isBlank(nickName) && patientContext.isPatientChanged()) {
                // If we have actually changed the patient from themselves and we have their name, show the patient's name
                return context.getString(R.string.wp_shortcut_personalization_title_proxy, nickName);
            } else {
                // If we have no name or have not yet changed patients, just use themselves title.
                return context.getString(R.string.wp_shortcut_personalization_title_self);
            }
        }
    }

    @Override
    public void refreshHomePage(Context context) {
        Intent intent = new Intent("FeedLiveModel.Feed_Invalidated");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public ComponentAccessResult checkHomePageProxyAccess(UserContext context) {
        if ((context == null) || (context.getOrganization() == null)) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        } else if (!context.getOrganization().supportsFeature(SupportedFeature.HOME_PAGE)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public View createHomePageView(Context context, FragmentActivity activity, UserContext userContext) {
        FeedView feedView = new FeedView(context);
        // Scoped to the activity, so every feed view created for the same activity shares one
        // FeedLiveModel.
        FeedLiveModel feedLiveModel = ViewModelProviders.of(activity).get(FeedLiveModel.class);
        IPEPerson personForFeed = SelectedPersonUtil.getSelectedPerson(userContext);
        // Falls back to the first person in the user's list when no stored selection matches; an
        // empty list would throw here.
        if (personForFeed == null) {
            personForFeed = userContext.getPersons().get(0);
        }
        feedLiveModel.setPersonAndFamily(personForFeed, userContext.getPersons());
        feedLiveModel.observeFeed(context, userContext);

        feedView.initialize(activity, userContext, 0, 0, feedLiveModel, new FeedView.DefaultFeedHost());
        feedView.setReadyForDisplay(true);
        return feedView;
    }

    @Override
    public Fragment getHomePageOverlayFragment(UserContext userContext, HomepageOverlayType overlayType, IPEPerson person) {
        // The overlay uses the looser proxy check, which needs only HOME_PAGE; otherwise null is
        // returned instead of a fragment.
        if (checkHomePageProxyAccess(userContext) == ComponentAccessResult.ACCESS_ALLOWED) {
            return HomePageFragment.newInstance(userContext, overlayType, person);
        }
        return null;
    }

    @Override
    public View createHomePageOverlayView(Context context, Fragment fragment, UserContext userContext) {
        FeedView feedView = new FeedView(context);
        // Same setup as createHomePageView, but the model is scoped to the fragment, so it is
        // shared only among views of that fragment.
        FeedLiveModel feedLiveModel = ViewModelProviders.of(fragment).get(FeedLiveModel.class);
        IPEPerson personForFeed = SelectedPersonUtil.getSelectedPerson(userContext);
        if (personForFeed == null) {
            personForFeed = userContext.getPersons().get(0);
        }
        feedLiveModel.setPersonAndFamily(personForFeed, userContext.getPersons());
        feedLiveModel.observeFeed(context, userContext);

        feedView.initialize(fragment, userContext, 0, 0, feedLiveModel, new FeedView.DefaultFeedHost());
        feedView.setReadyForDisplay(true);
        return feedView;
    }

    @Override
    public ComponentAccessResult checkHomePageVisibility(UserContext context) {
        // Unlike the other checks, context itself is not null-checked, so a non-null UserContext
        // is required; the gate here is MO_SHORTCUT_PERSONALIZATION.
        IPEOrganization organization = context.getOrganization();
        if (organization == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        } else if (!organization.supportsFeature(SupportedFeature.MO_SHORTCUT_PERSONALIZATION)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }
}
