/*
 * Builds one organization's login page from an OrganizationLogin and keeps it current by
 * re-binding whenever LoginLiveModel publishes an updated organization with the same id. Between
 * onStart and onStop, a local broadcast receiver listens for login events. It drops events for
 * other organizations and uses the rest to drive the progress view, the error dialog, or the
 * hand-off to the hosting application's home screen. The organization passed to newInstance is
 * kept only in a field. After recreation, the page finds it again in the model's list using the id
 * stored in the arguments.
 */
package com.brivitra.patientengagement.authentication.login.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.models.LoginLiveModel;
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;
import com.brivitra.patientengagement.authentication.login.models.entries.ImageEntry;
import com.brivitra.patientengagement.authentication.login.utilities.DeepLinkHandler;
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper;
import com.brivitra.patientengagement.authentication.login.views.UsernameAndLoginContainer;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.List;

/**
 * One organization's login page: its name, information banner, the username and password form,
 * and its support links. Login events for this organization show a progress bar while the login
 * runs and the error message when it fails.
 */
public class OrgFragment extends Fragment {

    /**
     * The id is stored in the arguments because arguments survive recreation while the
     * organizationLogin field does not.
     */
    private static final String ARG_ORG_ID = "OrgFragment.OrgId";
    private static final String ARG_IS_FIRST = "OrgFragment.IsFirst";

    /**
     * Null after the system recreates the fragment, until onViewCreated finds the organization in
     * the model again. It stays null if no match is found, and binding is then skipped.
     */
    private OrganizationLogin organizationLogin;
    private UsernameAndLoginContainer loginContainer;
    private View progressView;
    private TextView nameView;
    private TextView bannerView;
    private ImageView logoView;
    private LinearLayout supportLinksView;
    /**
     * Non-null only between onStart and onStop.
     */
    private BroadcastReceiver loginEventReceiver;

    /**
     * @param isFirstOrganization Whether this is the first page; its username field takes the
     *                            focus
     */
    public static OrgFragment newInstance(OrganizationLogin organizationLogin, boolean isFirstOrganization) {
        OrgFragment fragment = new OrgFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ORG_ID, organizationLogin.getOrgId());
        args.putBoolean(ARG_IS_FIRST, isFirstOrganization);
        fragment.setArguments(args);
        // Set only on this instance: a recreated fragment gets the arguments back but not this
        // field.
        fragment.organizationLogin = organizationLogin;
        return fragment;
    }

    private String getOrgId() {
        // Null when the fragment has no arguments.
        return getArguments() != null ? getArguments().getString(ARG_ORG_ID) : null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_login_org_fragment, container, false);
        nameView = view.findViewById(R.id.wp_org_name);
        logoView = view.findViewById(R.id.wp_org_logo);
        bannerView = view.findViewById(R.id.wp_org_banner);
        loginContainer = view.findViewById(R.id.wp_username_and_login);
        supportLinksView = view.findViewById(R.id.wp_support_links);
        progressView = view.findViewById(R.id.wp_login_progress);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LoginLiveModel model = ViewModelProviders.of(requireActivity()).get(LoginLiveModel.class);
        if (organizationLogin == null) {
            // Recreated by the system: find the organization again by its id.
            List<OrganizationLogin> organizations = model.getOrganizationsLiveData().getValue();
            if (organizations != null) {
                // The loop continues after a match, so if two organizations share an id, the last
                // one wins.
                for (OrganizationLogin org : organizations) {
                    if (StringUtils.equalsNullSafe(org.getOrgId(), getOrgId())) {
                        organizationLogin = org;
                    }
                }
            }
        }
        // Only an update whose id matches this page's replaces the field and re-binds; updates for
        // other organizations are ignored.
        model.getUpdatedOrganization().observe(getViewLifecycleOwner(), updated -> {
            if (updated != null && StringUtils.equalsNullSafe(updated.getOrgId(), getOrgId())) {
                organizationLogin = updated;
                bindOrganization();
            }
        });
        // Binds at once with whatever was found. If nothing was found, bindOrganization returns
        // early and the page stays unfilled until a matching update arrives.
        bindOrganization();
        // The username field takes focus only on the first page, and only when an organization is
        // bound.
        if (getArguments() != null && getArguments().getBoolean(ARG_IS_FIRST) && organizationLogin != null) {
            loginContainer.getUsernameTextField().requestFocus();
        }
    }

    private void bindOrganization() {
        // Also covers calls made while the fragment is not attached, where requireContext below
        // would throw.
        if (organizationLogin == null || getContext() == null) {
            return;
        }
        Context context = requireContext();
        nameView.setText(organizationLogin.getPhonebookEntry().getName());
        // A color of 0 is treated as unset, here and for the banner and link colors below, so the
        // layout's own colors remain.
        if (organizationLogin.getBackgroundColor() != 0) {
            getView().setBackgroundColor(organizationLogin.getBackgroundColor());
        }
        if (organizationLogin.hasInfoBanner()) {
            bannerView.setVisibility(View.VISIBLE);
            bannerView.setText(organizationLogin.getInfoBannerText(context));
            // Warning banners use the warning color and others use the informational color. For
            // example, a warning banner whose warning color is 0 keeps its current background.
            int bannerColor = organizationLogin.isBannerWarning() ? organizationLogin.getBannerWarningColor() : organizationLogin.getBannerInformationalColor();
            if (bannerColor != 0) {
                bannerView.setBackgroundColor(bannerColor);
            }
            if (organizationLogin.hasMoreInfo()) {
                // The lambda reads the field at click time, so after a re-bind it opens the
                // current organization's link.
                bannerView.setOnClickListener(v -> DeepLinkHandler.handleLink(context, organizationLogin.getMoreInfoEpicHttp()));
            }
        } else {
            bannerView.setVisibility(View.GONE);
        }
        logoView.setContentDescription(organizationLogin.getPhonebookEntry().getName());

        // Cleared first because bindOrganization runs again on every update; without this, the
        // links would be added again on each bind.
        supportLinksView.removeAllViews();
        for (ImageEntry entry : organizationLogin.getSupportFeatures()) {
            // Entries with a blank name get no link.
            if (StringUtils.isBlank(entry.getName())) {
                continue;
            }
            TextView link = new TextView(context);
            link.setText(entry.getName());
            if (organizationLogin.getLinkColor() != 0) {
                link.setTextColor(organizationLogin.getLinkColor());
            }
            // setPadding takes raw pixels, not dp.
            link.setPadding(0, 16, 0, 16);
            // Each iteration captures its own entry, so each link opens its own URI.
            link.setOnClickListener(v -> DeepLinkHandler.handleLink(context, entry.getUri()));
            supportLinksView.addView(link);
        }
        // Hidden when the list was empty or every entry had a blank name.
        supportLinksView.setVisibility(supportLinksView.getChildCount() > 0 ? View.VISIBLE : View.GONE);

        loginContainer.bindOrganization(organizationLogin);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new receiver is created on each start and unregistered in onStop, so events arrive
        // only while the fragment is started.
        loginEventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every page registers for the same action; the organization id in the intent
                // decides which page reacts.
                if (!StringUtils.equalsNullSafe(LoginHelper.getOrgIdFromIntent(intent), getOrgId())) {
                    return;
                }
                onLoginEvent(intent);
            }
        };
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(loginEventReceiver, new IntentFilter(LoginHelper.loginEventAction));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (loginEventReceiver != null) {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(loginEventReceiver);
            // Cleared after unregistering, so a repeated onStop does nothing.
            loginEventReceiver = null;
        }
    }

    private void onLoginEvent(Intent intent) {
        // Any code other than the three handled ones only hides the progress bar.
        switch (LoginHelper.getLoginEventCode(intent)) {
            case START_LOGIN:
                progressView.setVisibility(View.VISIBLE);
                break;
            case LOGIN_ERROR:
                progressView.setVisibility(View.GONE);
                // The error title and message are chosen by the result code carried in the intent
                // and shaped by this organization.
                LoginHelper.LoginResultCode code = LoginHelper.getLoginResultCode(intent);
                String message = code.getErrorMessage(requireContext(), organizationLogin);
                // A blank message shows no dialog, but focus is still restored below.
                if (!StringUtils.isBlank(message)) {
                    new AlertDialog.Builder(requireContext())
                            .setTitle(code.getErrorTitle(requireContext(), organizationLogin))
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
                loginContainer.restoreFocus();
                break;
            case LOGIN_SUCCESS:
                progressView.setVisibility(View.GONE);
                // Signed in: the hosting application opens its home screen in place of the login.
                IMyChartRefComponentAPI myChartRef = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
                if (myChartRef != null) {
                    startActivity(myChartRef.createMyChartRefLoginIntent(requireActivity()));
                    // finish removes the login activity, so Back does not return to it.
                    requireActivity().finish();
                }
                break;
            default:
                progressView.setVisibility(View.GONE);
                break;
        }
    }
}
