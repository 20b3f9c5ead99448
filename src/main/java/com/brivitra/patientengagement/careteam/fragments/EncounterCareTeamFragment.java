/*
 * Shows a horizontal strip of the care team for one encounter, sized to however many provider
 * cards fit the width, plus a "see all" link. onCreate reads the encounter and title from the
 * arguments, and onCreateView inflates the views and fixes the strip height. onViewCreated then
 * calls loadProviders, which fetches the team through the activity-scoped CareTeamViewModel and
 * observes the LiveData. onChanged and onError toggle the loading, error and see-all views. The
 * strip's layout listener works out visibleCount, and showProviders renders that many cards, so a
 * list can arrive before the width is known and is drawn once it is.
 */
package com.brivitra.patientengagement.careteam.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.models.CareTeamViewModel;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificListableProvider;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificListableProvider2018;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificProviderBioDetails;
import com.brivitra.patientengagement.careteam.models.IListableProvider;
import com.brivitra.patientengagement.careteam.models.ProviderListManager;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.ui.CircularBitmapDrawable;
import com.brivitra.patientengagement.core.ui.ProviderImageView;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.ArrayList;

public class EncounterCareTeamFragment extends Fragment implements Observer<ProviderListManager>, CareTeamViewModel.ErrorListener {
    /**
     * Bundle keys for the arguments set in newInstance and read back in onCreate.
     */
    private static final String KEY_ENCOUNTER_CONTEXT = "com.brivitra.patientengagement.careteam.fragments.EncounterSpecificProviderWidgetFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_ACTIVITY_TITLE = "com.brivitra.patientengagement.careteam.fragments.EncounterSpecificProviderWidgetFragment.KEY_ACTIVITY_TITLE";

    private EncounterContext encounterContext;
    private String activityTitle;
    /**
     * Number of provider cards that fit across the strip. It stays 0 until the first width change,
     * and showProviders draws nothing while it is 0.
     */
    private int visibleCount;
    private View seeAllView;
    private LinearLayout providerContainer;
    private View loadingView;
    private View errorView;
    /**
     * Kept so the layout listener can re-render the latest list when the fitting count changes.
     */
    private LiveData<ProviderListManager> providerLiveData;

    /**
     * The parent fragment is checked before the hosting context, so a host fragment wins over the
     * activity; null means navigation and error handling fall back to local behavior.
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
     * Builds the cards off-screen first, then swaps them into the container on a posted runnable.
     * Each card gets a staggered appear animation, and the see-all view animates after the last
     * card.
     */
    private void showProviders(ArrayList<IListableProvider> providers) {
        // No container (view not created) or no measured width yet: nothing can be drawn, and the
        // layout listener will call back once visibleCount is set.
        if (providerContainer == null || visibleCount == 0) {
            return;
        }

        final ArrayList<View> itemViews = new ArrayList<>();
        // Stops at whichever is smaller; for example, 3 fitting slots and 5 providers yield 3
        // cards.
        for (int i = 0; i < visibleCount && i < providers.size(); i++) {
            // The encounter list is assumed to hold EncounterSpecificListableProvider items; any
            // other IListableProvider would throw ClassCastException here.
            final EncounterSpecificListableProvider provider = (EncounterSpecificListableProvider) providers.get(i);

            final View item = LayoutInflater.from(providerContainer.getContext()).inflate(R.layout.wp_careteam_widget_encounter_provider_item, providerContainer, false);
            final ProviderImageView picture = item.findViewById(R.id.wp_careteam_widget_encounter_provider_item_image);
            // Despite its name, this holds the provider's background color, which is used both for
            // the picture and as the fill behind the featured pin.
            final int humanReadableCannotExpandProviderImagesSize = provider.getBackgroundColor(picture.getContext());
            picture.showImageWithColors(provider,
                    provider.getName(),
                    encounterContext,
                    humanReadableCannotExpandProviderImagesSize,
                    2);

            ImageView featuredStar = item.findViewById(R.id.wp_careteam_widget_encounter_provider_item_icon);
            // Hidden by default because inflated items may be reused for non-featured providers;
            // it becomes visible only for featured ones.
            featuredStar.setVisibility(View.INVISIBLE);
            if (provider.isFeatured()) {
                Bitmap starBitmap = BitmapFactory.decodeResource(featuredStar.getResources(),
                        R.drawable.wp_careteam_featured_provider_pin);
                Drawable featuredStarDrawable = new CircularBitmapDrawable(featuredStar.getContext(),
                        starBitmap,
                        ' ',
                        humanReadableCannotExpandProviderImagesSize,
                        featuredStar.getResources().getColor(R.color.wp_White),
                        2.0f);
                featuredStar.setImageDrawable(featuredStarDrawable);
                featuredStar.setVisibility(View.VISIBLE);
            }

            TextView name = item.findViewById(R.id.wp_careteam_widget_encounter_provider_item_name);
            name.setText(provider.getName());

            TextView roles = item.findViewById(R.id.wp_careteam_widget_encounter_provider_item_role);
            roles.setText(provider.getRolesText(roles.getContext()));

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click may arrive after the fragment detached or with no encounter, in
                    // which case there is nowhere to navigate.
                    if (encounterContext == null || getComponentHost() == null) {
                        return;
                    }

                    Fragment fragment;
                    // Providers of the 2018 type already carry their bio details, so the bio
                    // screen is built from them. Other providers are looked up by ID, name and
                    // featured flag.
                    if (provider instanceof EncounterSpecificListableProvider2018) {
                        EncounterSpecificListableProvider2018 epProvider = (EncounterSpecificListableProvider2018) provider;
                        fragment = ProviderBioFragment.newInstance(encounterContext, new EncounterSpecificProviderBioDetails(epProvider), provider.isFeatured());
                    } else {
                        fragment = ProviderBioFragment.newInstanceById(encounterContext, provider.getProviderID(), provider.getName(), provider.isFeatured());
                    }
                    getComponentHost().navigateTo(fragment, NavigationType.INFORMATION_POPOVER);
                }
            });

            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.wp_appear);
            animation.setDuration(400);
            // 50 ms per position staggers the cards, so the third card (i = 2) starts 100 ms after
            // the first.
            animation.setStartOffset(50 * i);

            item.setAnimation(animation);
            itemViews.add(item);
        }

        // Posting defers the swap to the container's message queue. Old children are removed
        // first, so repeated calls replace the cards instead of appending to them.
        this.providerContainer.post(new Runnable() {
            @Override
            public void run() {
                if (providerContainer.getChildCount() > 0) {
                    providerContainer.removeAllViews();
                }

                for (View item : itemViews) {
                    providerContainer.addView(item);
                }
            }
        });

        if (seeAllView != null) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.wp_appear);
            animation.setDuration(400);
            // Starts just after the last card; with 4 cards the offset is 200 ms.
            animation.setStartOffset(50 * itemViews.size());

            seeAllView.setAnimation(animation);
        }
    }

    /**
     * Needs an activity, a context and an encounter; without any of them the fragment stays in its
     * initial state. It hides see-all and error, shows loading, and then subscribes.
     */
    private void loadProviders() {
        if (getActivity() == null || getContext() == null || encounterContext == null) {
            return;
        }

        if (seeAllView != null) {
            seeAllView.setVisibility(View.GONE);
        }

        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }

        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }

        // Scoping the view model to the activity lets it share its cached data with other
        // fragments in the same activity and keep that data across this fragment's recreation.
        CareTeamViewModel model = ViewModelProviders.of(getActivity()).get(CareTeamViewModel.class);
        providerLiveData = model.getEncounterCareTeam(getContext(), encounterContext, this);
        // If the model already holds a list, it is pushed through onChanged at once so the cards
        // appear without waiting for the observer.
        ProviderListManager listManager = providerLiveData.getValue();
        if (listManager != null) {
            onChanged(listManager);
        }

        // Observing with this fragment as lifecycle owner ties delivery to the fragment's
        // lifecycle.
        providerLiveData.observe(this, this);
    }

    public static EncounterCareTeamFragment newInstance(EncounterContext encounterContext, String activityTitle) {
        EncounterCareTeamFragment fragment = new EncounterCareTeamFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        args.putString(KEY_ACTIVITY_TITLE, activityTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onError(WebServiceFailedException error) {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        // The error view is shown only when there is no host or the host returns false from
        // handleWebServiceFailure.
        if (getComponentHost() == null || !getComponentHost().handleWebServiceFailure(error)) {
            // Show the error view because the host did not handle the failure.
            if (errorView != null) {
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both keys must be present; otherwise encounterContext stays null, and loading and
        // navigation are skipped.
        if (getArguments() != null
                && getArguments().containsKey(KEY_ENCOUNTER_CONTEXT)
                && getArguments().containsKey(KEY_ACTIVITY_TITLE)) {
            encounterContext = getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
            activityTitle = getArguments().getString(KEY_ACTIVITY_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView =  inflater.inflate(R.layout.wp_careteam_widget_encounter_fragment, container, false);

        providerContainer = contentView.findViewById(R.id.wp_careteam_widget_encounter_linearlayout);
        seeAllView = contentView.findViewById(R.id.wp_careteam_widget_encounter_seeall_view);
        loadingView = contentView.findViewById(R.id.wp_careteam_widget_encounter_loadingview);
        errorView = contentView.findViewById(R.id.wp_careteam_widget_encounter_errortext);

        if (providerContainer != null) {
            // Calculate the height of each provider item.
            final View optionItem = LayoutInflater.from(providerContainer.getContext()).inflate(R.layout.wp_careteam_widget_encounter_provider_item, providerContainer, false);
            // Measuring with UNSPECIFIED specs gives the item's natural height without a parent
            // constraint.
            optionItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            final int itemHeight = optionItem.getMeasuredHeight();

            // Use the height of the item + the margin to set the height of the parent to ensure the item is fully visible.
            final double margin = getResources().getDimension(R.dimen.wp_general_margin_half) * 2;
            ViewGroup.LayoutParams params = providerContainer.getLayoutParams();
            // The margin value is already twice the half margin, and it is doubled again for top
            // and bottom. For example, an 80 px item with a 16 px margin gives a height of 80 + 32
            // = 112 px.
            params.height = itemHeight + (int) Math.ceil(margin * 2);
            providerContainer.setLayoutParams(params);

            // The fitting count depends on the final width, which is only known after layout, so
            // it is computed here rather than in onCreateView.
            providerContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Only need to do this if the width has changed.
                    if ((right - left) != (oldRight - oldLeft)) {
                        int oldVisibleCount = visibleCount;
                        // Each slot is square, item height plus one margin. For example, a width
                        // of 1000 with item 80 and margin 16 gives (1000 - 16) / 96 = 10.25, which
                        // truncates to 10. Math.max keeps at least one card even on a very narrow
                        // strip.
                        visibleCount = Math.max(1, (int) ((right - left - margin) / (itemHeight + margin)));
                        // Re-renders only when the count actually changes and a subscription
                        // exists; a width change that keeps the same count leaves the cards as
                        // they are.
                        if (oldVisibleCount != visibleCount && providerLiveData != null) {
                            ProviderListManager listManager = providerLiveData.getValue();
                            if (listManager != null) {
                                showProviders(listManager.getVisibleProviders());
                            }
                        }
                    }
                }
            });
        }

        if (seeAllView != null) {
            // An encounter context is used as an organization context here, to reach the
            // organization theme.
            OrganizationContext contextWithOrg = encounterContext;
            if (contextWithOrg != null && contextWithOrg.getOrganization() != null) {
                int tintColor = contextWithOrg.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
                ((ImageView) contentView.findViewById(R.id.wp_careteam_widget_encounter_seeall_icon)).setColorFilter(tintColor);
                ((TextView) contentView.findViewById(R.id.wp_careteam_widget_encounter_seeall_label)).setTextColor(tintColor);
            }

            seeAllView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (encounterContext == null || getComponentHost() == null) {
                        return;
                    }

                    // Opens the full provider list for this encounter, passing along the title
                    // received in the arguments.
                    ProviderListFragment fragment = ProviderListFragment.newInstance(
                            encounterContext,
                            true,
                            EncounterCareTeamFragment.this.activityTitle);

                    getComponentHost().navigateTo(fragment, NavigationType.NEW_WORKFLOW);
                }
            });
        }

        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadProviders();
    }

    @Override
    public void onChanged(ProviderListManager providerListManager) {
        // A null list is treated the same as an unknown web service failure.
        if (providerListManager == null) {
            onError(new WebServiceFailedException(WebServiceExceptionType.WebUnknownError));
            return;
        }

        // See-all is revealed only once a list has arrived, because loadProviders hid it before
        // fetching.
        if (seeAllView != null) {
            seeAllView.setVisibility(View.VISIBLE);
        }

        showProviders(providerListManager.getVisibleProviders());
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }
}
