/*
 * Shows a horizontal row of the patient's visible care team providers, with a title, an optional
 * error icon for organizations that failed to return providers, and a manage-all entry.
 * newInstance copies the providers and failed organizations into the arguments bundle. onCreate
 * reads them back into the instance fields and drops providers marked hidden from the care team.
 * onCreateView then builds one animated, clickable item per provider from those fields. Its click
 * handlers open a provider detail dialog, a failed-organization dialog, or a full provider list
 * through the component host.
 */
package epic.mychart.android.library.springboard;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.careteam.fragments.ProviderListFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.community2.CommunityDataSourceDialogFragment;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.ThemeUiUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Fragment used to display a list of Providers that are currently in the user's care team
 */

public class PatientCareTeamFragment extends MyChartFragment {
    /**
     * This holds only the providers that were not hidden, filled in onCreate, and it decides both
     * item widths and the empty-state label.
     */
    private final ArrayList<Provider> providers = new ArrayList<>(4);
    private final List<OrganizationInfo> failedOrgs = new ArrayList<>();

    /**
     * The host is looked up on every call: the parent fragment is tried first, then the hosting
     * context. It returns null when neither implements IComponentHost.
     */
    private IComponentHost getComponentHost() {
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost) getParentFragment();
        } else if (getContext() instanceof IComponentHost) {
            return (IComponentHost) getContext();
        } else {
            return null;
        }
    }

    /**
     * Creates a new instance of the PatientCareTeamFragment configured to display the given list of Providers.
     * @param careTeam providers to display
     * @param failedOrgs organizations whose providers could not be retrieved
     * @return the created Fragment
     */
    public static PatientCareTeamFragment newInstance(Collection<Provider> careTeam, List<OrganizationInfo> failedOrgs){
        PatientCareTeamFragment frag = new PatientCareTeamFragment();
        Bundle args = new Bundle();
        // The collections are copied into ArrayLists because the bundle stores parcelable lists in
        // that type.
        ArrayList<Provider> careTeamList = new ArrayList<>(careTeam);
        ArrayList<OrganizationInfo> failedOrgsList = new ArrayList<>(failedOrgs);
        args.putParcelableArrayList(".springboard.WPPatientCareTeamFragment#_careTeam", careTeamList);
        args.putParcelableArrayList(".springboard.WPPatientCareTeamFragment#_failedOrgs", failedOrgsList);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Determines if the H2G error popup should be visible and responds appropriately when opened
     * @param view root view containing the error icon
     */
    private void setupH2gErrorIcon(View view) {
        ImageView h2gErrorImageView = view.findViewById(R.id.wp_pt_providers_h2g_error_icon);

        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            h2gErrorImageView.setColorFilter(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }

        // The icon is made visible only when at least one organization failed; otherwise it keeps
        // the visibility set in the layout. Tapping it opens a dialog listing those organizations.
        if (failedOrgs.size() > 0) {
            h2gErrorImageView.setVisibility(View.VISIBLE);
            h2gErrorImageView.setOnClickListener(view1 -> {
                String errorText = getString(R.string.wp_community_ct_popup_title);
                CommunityDataSourceDialogFragment dialog = CommunityDataSourceDialogFragment.newInstance(failedOrgs, errorText);
                dialog.show(getActivity().getSupportFragmentManager(), "OrganizationInfoPopup");
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // This guard stops a repeated onCreate on the same instance from appending the providers a
        // second time.
        if (providers.isEmpty()) {
            Bundle args = getArguments();
            if (args != null) {
                Collection<Provider> careTeam = args.getParcelableArrayList(".springboard.WPPatientCareTeamFragment#_careTeam");
                List<OrganizationInfo> failedOrgs = args.getParcelableArrayList(".springboard.WPPatientCareTeamFragment#_failedOrgs");

                for (Provider provider : careTeam) {
                    if (!provider.isCareTeamHidden()) {
                        providers.add(provider);
                    }
                }
                // failedOrgs is cleared first so its contents always match the arguments; a null
                // or empty argument list leaves it empty.
                this.failedOrgs.clear();
                if (failedOrgs != null && failedOrgs.size() > 0) {
                    this.failedOrgs.addAll(failedOrgs);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without an active session no view is built, so the fragment shows nothing.
        if (!SessionUtil.hasActiveSession() ) return null;

        final View v = inflater.inflate(R.layout.wp_spr_patient_providers_fragment, container, false);
        final LinearLayout ptProvidersRoot = v.findViewById(R.id.wp_fragment_pt_providers_root);
        final HorizontalScrollView ptProvidersScroll = v.findViewById(R.id.wp_fragment_pt_providers_scroll);
        final TextView ptProvidersTitle = v.findViewById(R.id.wp_fragment_pt_providers_title);

        final IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            ptProvidersTitle.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            ptProvidersTitle.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        if (Session.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED)) {
            setupH2gErrorIcon(v);
        }

        DisplayMetrics currMetrics = getResources().getDisplayMetrics();
        float minItemWidth = getResources().getDimension(R.dimen.wp_fragment_careteam_itemminwidth);
        // The width comes from the screen width in pixels, the minimum item width and the number
        // of visible providers. It is rounded once and applied to every item.
        float itemWidth = ThemeUiUtil.computeSnapWidth(currMetrics.widthPixels, minItemWidth, providers.size(), false);
        int intItemWidth = Math.round(itemWidth);

        int numItemsAdded = 0;
        for (Provider provider : providers) {
            LinearLayout itemLayout = (LinearLayout) inflater.inflate(R.layout.wp_spr_patient_providers_item_fragment, ptProvidersRoot, false);

            itemLayout.getLayoutParams().width = intItemWidth;

            ProviderImageView imageView = itemLayout.findViewById(R.id.wp_fragment_pt_providers_photo);
            imageView.loadImage(provider, provider.getName());

            TextView textView = itemLayout.findViewById(R.id.wp_fragment_pt_providers_name);
            textView.setText(provider.getName());

            // The badge is shown only for organization-enabled providers; otherwise it keeps its
            // layout visibility.
            ImageView iconImageView = itemLayout.findViewById(R.id.wp_fragment_provider_external_data_badge);
            //provider is hosted on the organization dataservice
            if (provider.isOrganizationEnabled()) {
                iconImageView.setVisibility(View.VISIBLE);
            }

            // This resource duration is applied to the fade-in and appear animations. The boop
            // animation keeps the duration from its own definition.
            long animationDuration = getResources().getInteger(R.integer.wp_main_animationduration);

            Animation boopAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.wp_boop);
            // Each item starts 50 ms after the one before it, so the third item (numItemsAdded 2)
            // begins after 100 ms.
            long startOffset = 50 * numItemsAdded;
            boopAnimation.setStartOffset(startOffset);
            boopAnimation.setInterpolator(new OvershootInterpolator(2));

            Animation fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.wp_fade_in);
            fadeInAnimation.setStartOffset(startOffset);
            fadeInAnimation.setDuration(animationDuration);

            Animation appearAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.wp_appear);
            appearAnimation.setDuration(animationDuration);
            appearAnimation.setStartOffset(startOffset);

            // Passing false lets each child animation keep its own interpolator, so the boop keeps
            // its overshoot while the fade-in keeps its default.
            AnimationSet imageAnimationSet = new AnimationSet(false);
            imageAnimationSet.addAnimation(boopAnimation);
            imageAnimationSet.addAnimation(fadeInAnimation);

            imageView.setAnimation(imageAnimationSet);
            textView.setAnimation(appearAnimation);

            itemLayout.setOnClickListener((view) -> {
                ProviderDetailFragment newFragment = ProviderDetailFragment.newInstance(provider);
                // The detail dialog is shown through getFragmentManager under a fixed tag.
                newFragment.show(getFragmentManager(), ".springboard.WPPatientCareTeamFragment#providerDetailFragment");
            });

            ptProvidersRoot.addView(itemLayout);
            numItemsAdded++;
        }

        // When every provider was hidden, or the list was empty, the no-member label is shown
        // instead of items.
        if (providers.size() == 0) {
            TextView textView = v.findViewById(R.id.wp_careteam_widget_no_member_label);
            textView.setVisibility(View.VISIBLE);
        }

        View manageAllContainer = v.findViewById(R.id.wp_careteam_widget_manage_all_view);
        // The container is null-checked, so a layout without it skips the manage-all setup.
        if (manageAllContainer != null) {
            if (theme != null) {
                int branchedTintColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);

                ImageView iconView = v.findViewById(R.id.wp_careteam_widget_manage_all_icon);
                iconView.setColorFilter(branchedTintColor);

                TextView labelView = v.findViewById(R.id.wp_careteam_widget_manage_all_label);
                labelView.setTextColor(branchedTintColor);
            }

            manageAllContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The patient context is built from the session's server and user and the
                    // patient access of the local user index. Navigation happens only when both
                    // the context and a component host exist; otherwise the tap does nothing.
                    PatientContext pat = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getPatientAccess(Session.getLocalUserIndex()));
                    if (pat != null && getComponentHost() != null) {
                        ProviderListFragment fragment = ProviderListFragment.newInstance(pat, false, getString(com.brivitra.patientengagement.careteam.R.string.wp_care_team_activity_title));
                        getComponentHost().navigateTo(fragment, NavigationType.NEW_WORKFLOW);
                    }
                }
            });
        }

        return v;
    }
}
