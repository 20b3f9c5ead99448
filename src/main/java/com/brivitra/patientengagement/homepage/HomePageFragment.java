package com.brivitra.patientengagement.homepage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.splashscreen.ProxySplashScreenView;

/**
 * The home page feed shown as an overlay fragment. With the proxy splash screen overlay (or the
 * default logic, when the user acts for several persons and has not chosen one to remember), the
 * user first picks whose record to show.
 */
public class HomePageFragment extends Fragment implements ProxySplashScreenView.SplashCallback {

    private UserContext userContext;
    private IHomePageComponentAPI.HomepageOverlayType overlayType = IHomePageComponentAPI.HomepageOverlayType.NONE;
    private IPEPerson person;
    private View feedView;
    private ProxySplashScreenView splashScreenView;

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
        if (shouldShowSplashScreen()) {
            splashScreenView.setVisibility(View.VISIBLE);
            splashScreenView.setup(userContext, this);
        } else {
            splashScreenView.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onPersonRemembered(IPEPerson person) {
        this.person = person;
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
