package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.mychartnow.MyChartNowServiceProvider;
import com.brivitra.patientengagement.mychartnow.models.BadgeCount;
import com.brivitra.patientengagement.mychartnow.models.Feature;
import com.brivitra.patientengagement.mychartnow.models.MyChartNowFeatureType;

import java.util.ArrayList;

/**
 * Fragment that displays a list of MyChart Now activities
 *
 **/

public class MyChartNowActivityFragment extends Fragment {

    /**
     * These keys name the argument bundle entries; onBadgeInvalidated rewrites KEY_ACTIVITIES with
     * updated badge counts.
     */
    private static final String KEY_ACTIVITIES = ".mychartnow.MyChartNowActivityFragment.KEY_ACTIVITIES";
    private static final String KEY_ENCOUNTER_CONTEXT = ".mychartnow.MyChartNowActivityFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_PATIENT_CONTEXT = ".mychartnow.MyChartNowActivityFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_ACTIVITY_HEADER_LABEL = ".mychartnow.MyChartNowActivityFragment.KEY_ACTIVITY_HEADER_LABEL";

    private LinearLayout activityContainer;

    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_mychart_now_activity_fragment, container, false);
        CharSequence headerText = getHeaderLabel();
        TextView headerTextView = view.findViewById(R.id.wp_mychart_now_activities_header);
        if (headerText != null && !StringUtils.isBlank(headerText)){
            if (getPatientContext() != null && getPatientContext().getOrganization() != null && getPatientContext().getOrganization().getTheme() != null) {
                headerTextView.setTextColor(getPatientContext().getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            }
            // In left-to-right layouts the label is reduced to a plain String, which drops any
            // spans; right-to-left text keeps them.
            if (getContext() != null && getContext().getResources() != null && !getContext().getResources().getBoolean(R.bool.wp_is_right_to_left)) {
                headerText = headerText.toString();
            }
            headerTextView.setText(headerText);
            headerTextView.setVisibility(View.VISIBLE);
        } else {
            headerTextView.setVisibility(View.GONE);
        }
        activityContainer = view.findViewById(R.id.wp_mychart_now_activity_list);
        Context context = getContext();
        if (context != null){
            // The receiver is registered here and unregistered in onDestroyView, so it only lives
            // while the view exists. It also depends on a non-null context at this point.
            LocalBroadcastManager.getInstance(context).registerReceiver(badgeReceiver, new IntentFilter("MyChartNowComponentAPI#MCN_BADGE_INVALIDATED"));
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // This is the first fill of the list. Badge invalidations later rebuild it through
        // refreshView.
        populateActivities(view);
    }

    private CharSequence getHeaderLabel() {
        if (getArguments() != null && getArguments().containsKey(KEY_ACTIVITY_HEADER_LABEL)) {
            return getArguments().getCharSequence(KEY_ACTIVITY_HEADER_LABEL);
        }
        return null;
    }

    private EncounterContext getEncounterContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_ENCOUNTER_CONTEXT)) {
            return getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }
        return null;
    }

    private ArrayList<Feature> getFeatures() {
        if (getArguments() != null && getArguments().containsKey(KEY_ACTIVITIES)) {
            return getArguments().getParcelableArrayList(KEY_ACTIVITIES);
        }
        return null;
    }

    private void refreshView() {
        View view = getView();
        if (view != null) {
            populateActivities(view);
        }
    }

    /**
     * Creates a new instance of this fragment that can be added to a layout
     * @param patientContext The current PatientContext
     * @param encounterContext The current EncounterContext
     * @param activities The list of all features that could be displayed
     * @param activityHeaderLabel A user readable label to display next to the list of activities
     * @return A new Fragment that can be added to a layout
     */

    public static Fragment newInstance(PatientContext patientContext, EncounterContext encounterContext,
                                       ArrayList<Feature> activities, CharSequence activityHeaderLabel) {
        Fragment fragment = new MyChartNowActivityFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        args.putParcelableArrayList(KEY_ACTIVITIES, activities);
        args.putCharSequence(KEY_ACTIVITY_HEADER_LABEL, activityHeaderLabel);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without a patient or encounter context this returns early and leaves both the list and the
     * view visibility unchanged. With features present it clears the container and adds one button
     * per feature that passes the security and validity checks. If none pass, the whole view is
     * hidden.
     */
    private void populateActivities(View view) {
        ArrayList<Feature> features = this.getFeatures();
        PatientContext patientContext = this.getPatientContext();
        EncounterContext encounterContext = this.getEncounterContext();
        if (patientContext == null || encounterContext == null) {
            return;
        }
        boolean displayedAtLeastOneActivity = false;
        if (features != null && activityContainer != null) {
            activityContainer.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (int i = 0; i < features.size(); i++) {
                final Feature feature = features.get(i);

                /*
                 * Check to make sure this patient has security access to the menu item
                 */
                if (feature.getActivity().hasSecurityForEncounter(encounterContext) && feature.isValid()) {
                    /*
                     * Inflate a view for this menu item and add it to the activity list.
                     */
                    View activityView = createActivityButton(inflater, feature, i == features.size() - 1);

                    activityView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The feature is read from the final local at click time, so this uses
                            // the badge state from the latest rebuild.
                            launchFeature(feature);
                        }
                    });
                    activityContainer.addView(activityView);
                    displayedAtLeastOneActivity = true;
                }
            }
        }
        if (!displayedAtLeastOneActivity) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    private View createActivityButton(LayoutInflater inflater, Feature feature, boolean isLast) {
        View button = inflater.inflate(R.layout.wp_mychart_now_activity_button, activityContainer, false);
        final TextView title = button.findViewById(R.id.wp_now_activity_button_title);
        final ImageView image = button.findViewById(R.id.wp_now_activity_button_image);
        ImageView badge = button.findViewById(R.id.wp_now_activity_button_badge);
        View spacer = button.findViewById(R.id.wp_now_activity_button_spacer);

        // The badge is tinted with the organization unread color here. If a theme is available,
        // the tint is applied again below with the dot color, which then wins.
        OrganizationContext context = ContextProvider.getInstance().getOrganizationContext();
        if (context != null && context.getOrganization() != null) {
            int tintColor = context.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.UNREAD_INDICATOR_COLOR);
            UiUtil.tintDrawable(badge.getDrawable(), tintColor);
        }

        Context ctx = getContext();
        String displayName = feature.getDisplayName(ctx, null);
        // Set the label
        title.setText(displayName);

        if (ctx != null) {
            // Set the image
            if (StringUtils.isBlank(feature.getImageURL())) {
                loadFeatureImage(feature, image, ctx);
            } else {
                ImageLoader.load(ctx, feature, new IImageLoaderListener() {
                    @Override
                    public void onImageLoaded(BitmapDrawable drawable, IImageDataSource dataSource) {
                        image.setImageDrawable(drawable);
                    }

                    @Override
                    public void onLoadFailed(IImageDataSource dataSource) {
                        if (getContext() != null) {
                            loadFeatureImage(feature, image, getContext());
                        }
                    }
                });
            }
        }

        // Handle the badge
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            int tintColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.UNREAD_INDICATOR_DOT_COLOR);
            UiUtil.tintDrawable(badge.getDrawable(), tintColor);
        }

        int badgeCount = feature.getBadgeCount(getEncounterContext());
        // Any positive count shows the dot and bolds the title. Zero or a negative count hides the
        // dot and uses a normal weight.
        if (badgeCount > 0) {
            badge.setVisibility(View.VISIBLE);
            title.setTypeface(title.getTypeface(), Typeface.BOLD);
        } else {
            badge.setVisibility(View.GONE);
            title.setTypeface(title.getTypeface(), Typeface.NORMAL);
        }

        // The unread wording is added to the accessibility label only when a context is available
        // to format the string.
        if (getContext() != null && badgeCount > 0) {
            button.setContentDescription(getContext().getString(R.string.wp_now_activity_button_unread_acc_label, displayName));
        } else {
            button.setContentDescription(displayName);
        }

        spacer.setVisibility(isLast ? View.GONE : View.VISIBLE);
        return button;
    }

    private void loadFeatureImage(Feature feature, ImageView imageView, Context context) {
        imageView.setImageDrawable(feature.getIconDrawable(context));
        if (this.getPatientContext() != null) {
            // The local icon is tinted with the patient's color. Remote images are left untinted.
            int tintColor = this.getPatientContext().getPatient().getColor(getContext());
            UiUtil.tintDrawable(imageView.getDrawable(), tintColor);
        }
    }

    private void launchFeature(Feature feature) {
        PatientContext patientContext = getPatientContext();
        EncounterContext encounterContext = getEncounterContext();
        Context context = getContext();
        if (patientContext == null || encounterContext == null || context == null) {
            return;
        }

        // Custom features open a deep link, which needs the patient. Other types navigate to a
        // fragment through whichever IComponentHost is found first: the parent fragment, then the
        // context.
        if (feature.getActivity() == MyChartNowFeatureType.Custom) {
            String organizationId = null;
            if ((ContextProvider.getInstance().getOrganizationContext() != null) &&
                    (ContextProvider.getInstance().getOrganizationContext().getOrganization() != null)) {
                organizationId = ContextProvider.getInstance().getOrganizationContext().getOrganization().getIdentifier();
            }
            if (patientContext.getPatient() != null) {
                feature.getActivity().launchDeepLinkActivity(context, patientContext.getPatient(), feature.getLaunchUri(), organizationId);
            } else {
                showGenericErrorAlert();
            }
        } else {
            Fragment fragment = feature.getActivity().getLaunchFragment(patientContext, encounterContext, context, feature.getDisplayName(context, patientContext));
            if (fragment != null) {
                // If neither the parent nor the context implements IComponentHost, the click does
                // nothing.
                if (getParentFragment() instanceof IComponentHost) {
                    ((IComponentHost)getParentFragment()).navigateTo(fragment, feature.getActivity().getNavigationType());
                } else if (getContext() instanceof IComponentHost) {
                    ((IComponentHost)getContext()).navigateTo(fragment, feature.getActivity().getNavigationType());
                }
            }
        }
    }

    private void showGenericErrorAlert() {
        Context context = getContext();
        if (context != null) {
            Toast.makeText(context, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    private BroadcastReceiver badgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both extras must be present. Broadcasts for other encounters are ignored, so a list
            // only reacts to its own encounter.
            if (intent.hasExtra("MyChartNowComponentAPI#MCN_BADGE_INVALIDATED_KEY_ACTIVITY") && intent.hasExtra("MyChartNowComponentAPI#MCN_BADGE_INVALIDATED_KEY_ENCOUNTER")) {
                EncounterContext encounterContext = intent.getParcelableExtra("MyChartNowComponentAPI#MCN_BADGE_INVALIDATED_KEY_ENCOUNTER");
                String activity = intent.getStringExtra("MyChartNowComponentAPI#MCN_BADGE_INVALIDATED_KEY_ACTIVITY");
                if (encounterContext.isSameEncounter(getEncounterContext())) {
                    onBadgeInvalidated(activity);
                }
            }
        }
    };

    /**
     * Only the first feature whose descriptor matches, ignoring case, is handled; the method
     * returns after that one. If the feature has no badge count yet, the view is refreshed right
     * away, and then the count is fetched from the service.
     */
    private void onBadgeInvalidated(String activity) {
        final ArrayList<Feature> features = getFeatures();
        if (features == null) {
            return;
        }

        for (int i = 0; i < features.size(); i++) {
            final Feature feature = features.get(i);
            String featureActivityDescriptor = MyChartNowFeatureType.getFeatureActivityDescriptor(feature.getActivity());
            if (!activity.equalsIgnoreCase(featureActivityDescriptor)) {
                continue;
            }

            if (!feature.hasBadgeCount()) {
                refreshView();
            }

            final EncounterContext encounterContext = getEncounterContext();
            // Returning here also skips any later features that would match.
            if (encounterContext == null) {
                return;
            }

            IPEEncounter encounter = getEncounterContext().getEncounter();
            if (encounter == null) {
                return;
            }

            IWebService<BadgeCount> countService = MyChartNowServiceProvider.getService().
                    getBadgeCount(featureActivityDescriptor, encounterContext, encounter.getIdentifier(), encounter.getSecondaryIdentifier());
            countService.setCompleteListener(new OnWebServiceCompleteListener<BadgeCount>() {
                @Override
                public void onWebServiceComplete(BadgeCount badgeCount) {
                    int newBadgeCount = badgeCount.getBadgeCount();
                    feature.setBadgeCount(newBadgeCount);
                    // Writing the list back into the arguments keeps the new count, so a later
                    // getFeatures call, including one after recreation, sees the same objects.
                    if (getArguments() != null) {
                        getArguments().putParcelableArrayList(KEY_ACTIVITIES, features);
                    }
                    // This callback may arrive after the view is gone; refreshView then does
                    // nothing because getView returns null.
                    refreshView();
                }
            });
            countService.run();
            return;
        }
    }

    @Override
    public void onDestroyView() {
        Context context = getContext();
        if (context != null) {
            // Unregistering here matches the registration in onCreateView, so no broadcasts reach
            // a fragment whose view has been destroyed.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(badgeReceiver);
        }
        super.onDestroyView();
    }
}
