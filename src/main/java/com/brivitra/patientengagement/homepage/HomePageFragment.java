package com.brivitra.patientengagement.homepage;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.header.HeaderView;
import com.brivitra.patientengagement.homepage.itemfeed.FeedView;
import com.brivitra.patientengagement.homepage.menu.MenuFeature;
import com.brivitra.patientengagement.homepage.menu.quicklink.QuickLinksListener;
import com.brivitra.patientengagement.homepage.menu.quicklink.QuickLinksView;
import com.brivitra.patientengagement.homepage.menu.webservice.MenusLiveModel;
import com.brivitra.patientengagement.homepage.splashscreen.ProxySplashScreenView;

/**
 * The home page: the header (whose record), the menu's quick links and the feed. With the proxy
 * splash screen overlay (or the default logic, when the user acts for several persons and has not
 * chosen one to remember), the user first picks whose record to show.
 */
public class HomePageFragment extends Fragment implements ProxySplashScreenView.SplashCallback {

    private UserContext userContext;
    private IHomePageComponentAPI.HomepageOverlayType overlayType = IHomePageComponentAPI.HomepageOverlayType.NONE;
    private IPEPerson person;
    private View feedView;
    private ProxySplashScreenView splashScreenView;
    private HeaderView headerView;
    private QuickLinksView quickLinksView;

    public static HomePageFragment newInstance(UserContext userContext, IHomePageComponentAPI.HomepageOverlayType overlayType, IPEPerson person) {
        HomePageFragment fragment = new HomePageFragment();
        fragment.userContext = userContext;
        fragment.overlayType = overlayType != null ? overlayType : IHomePageComponentAPI.HomepageOverlayType.NONE;
        fragment.person = person;
        return fragment;
    }

    private boolean shouldShowSplashScreen() {
        switch (overlayType) {
            case PROXY_SPLASH_SCREEN:
                return true;
            case USE_DEFAULT_LOGIC:
                return userContext.getPersons().size() > 1 && SelectedPersonUtil.getSelectedPerson(userContext) == null;
            default:
                return false;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // the quick links and header take their sizes from the screen's shape (a phone's is tall)
        HomePageDimens.setScreenAspectRatio(getResources().getDisplayMetrics());
        View view = inflater.inflate(R.layout.wp_hmp_home_page_fragment, container, false);
        splashScreenView = view.findViewById(R.id.wp_proxy_splash_screen);
        IHomePageComponentAPI homePageAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        if (userContext == null || homePageAPI == null) {
            // Recreated by the system without its session: nothing to show.
            splashScreenView.setVisibility(View.GONE);
            return view;
        }
        FrameLayout feedContainer = view.findViewById(R.id.wp_home_page_feed_container);
        feedView = homePageAPI.createHomePageOverlayView(requireContext(), this, userContext);
        feedContainer.addView(feedView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (person != null) {
            homePageAPI.configureHomePageView(feedView, userContext, person);
        }
        headerView = view.findViewById(R.id.wp_home_page_header);
        headerView.bind(userContext, shownPerson());
        showMenu(view.findViewById(R.id.wp_home_page_quick_links));
        ActionBar actionBar = getActivity() instanceof AppCompatActivity ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
        if (actionBar != null) {
            // home: the organization's name, and no way back
            actionBar.setTitle(userContext.getOrganization().getName());
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        if (shouldShowSplashScreen()) {
            splashScreenView.setVisibility(View.VISIBLE);
            splashScreenView.setup(userContext, this);
        } else {
            splashScreenView.setVisibility(View.GONE);
        }
        return view;
    }

    /** The person whose record is shown: as the feed picks it. */
    private IPEPerson shownPerson() {
        IPEPerson shown = person != null ? person : SelectedPersonUtil.getSelectedPerson(userContext);
        return shown != null ? shown : userContext.getPersons().get(0);
    }

    /**
     * The menu's quick links (the server's shortcuts and "Menu"), shown once the menus are loaded;
     * a tap opens the feature for the person shown.
     */
    private void showMenu(QuickLinksView quickLinks) {
        quickLinksView = quickLinks;
        final MenusLiveModel menusModel = ViewModelProviders.of(this).get(MenusLiveModel.class);
        quickLinks.setQuickLinksListener(new QuickLinksHost());
        quickLinks.setSelectedPerson(shownPerson());
        quickLinks.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft) {
                quickLinks.post(() -> quickLinks.layoutAll(0, quickLinks.getWidth(), HomePageDimens.getDefaultMargin(quickLinks.getContext())));
            }
        });
        menusModel.getQuickLinkMenus(requireContext(), userContext).observe(this, links -> {
            quickLinks.setMenus(quickLinks.getContext(), userContext, menusModel);
            quickLinks.animateVisibility(true);
        });
    }

    private class QuickLinksHost extends FeedView.DefaultFeedHost implements QuickLinksListener {
        @Override
        public void onHeightChanged(float height) {
            // the quick links view wraps its buttons
        }

        @Override
        public void onMenuItemClick(Context context, IPEPerson patient, MenuFeature item) {
            // the quick links name no person: the feature opens for the person shown
            super.onMenuItemClick(context, patient != null ? patient : shownPerson(), item);
        }
    }

    @Override
    public void onPersonRemembered(IPEPerson person) {
        this.person = person;
        if (headerView != null) {
            headerView.bind(userContext, person);
            quickLinksView.setSelectedPerson(person);
        }
        IHomePageComponentAPI homePageAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        if (homePageAPI != null && feedView != null) {
            homePageAPI.configureHomePageView(feedView, userContext, person);
        }
    }

    @Override
    public void onSplashComplete() {
        if (splashScreenView != null) {
            splashScreenView.setVisibility(View.GONE);
        }
    }
}
