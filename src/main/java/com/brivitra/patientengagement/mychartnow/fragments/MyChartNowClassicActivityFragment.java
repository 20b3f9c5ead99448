/*
 * Shows a grid of activity buttons for one patient encounter. A factory packs the patient, the
 * encounter, the feature list and the header label into the fragment arguments, and every later
 * step reads them back from there rather than from fields. onCreateView styles the header, sizes
 * the grid and registers two local broadcast receivers. onViewCreated then fills the grid through
 * bindActivities, which keeps only features that are valid and allowed for the encounter, and
 * hides the whole view when none remain. A badge broadcast for the same encounter fetches a new
 * count, writes it back into the arguments and rebinds. A tap either deep-links a custom activity
 * or asks the nearest component host to navigate to the activity's fragment.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.SmartGridLayout;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.mychartnow.MyChartNowServiceProvider;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.models.BadgeCount;
import com.brivitra.patientengagement.mychartnow.models.Feature;
import com.brivitra.patientengagement.mychartnow.models.MyChartNowFeatureType;

import java.util.ArrayList;

/**
 * Displays MyChart Now activities in the "classic" style and at common size using a SmartGridLayout
 */
public class MyChartNowClassicActivityFragment extends Fragment {
    /**
     * Argument keys used by newInstance and by the getters below. refreshBadge also writes the
     * updated feature list back under KEY_ACTIVITIES, so later reads of the arguments see the new
     * badge counts.
     */
    private static final String KEY_ACTIVITIES = ".mychartnow.MyChartNowClassicActivityFragment.KEY_ACTIVITIES";
    private static final String KEY_ENCOUNTER_CONTEXT = ".mychartnow.MyChartNowClassicActivityFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_PATIENT_CONTEXT = ".mychartnow.MyChartNowClassicActivityFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_ACTIVITY_HEADER_LABEL = ".mychartnow.MyChartNowClassicActivityFragment.KEY_ACTIVITY_HEADER_LABEL";

    /**
     * Grid that receives one inflated button per visible feature. It is assigned in onCreateView,
     * and bindActivities leaves the grid unfilled while it is still null.
     */
    private SmartGridLayout activityGrid;

    /**
     * Both extras must be present before anything happens. The encounter carried in the intent is
     * compared with this fragment's own encounter, so a broadcast meant for another encounter
     * starts no badge fetch.
     */
    private BroadcastReceiver badgeInvalidatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receiver for MCN_BADGE_INVALIDATED events
            if (intent.hasExtra("MyChartNowComponentAPI#MCN_BADGE_INVALIDATED_KEY_ACTIVITY")
                    && intent.hasExtra("MyChartNowComponentAPI#MCN_BADGE_INVALIDATED_KEY_ENCOUNTER")) {
                EncounterContext encounter = intent.getParcelableExtra("MyChartNowComponentAPI#MCN_BADGE_INVALIDATED_KEY_ENCOUNTER");
                String activityName = intent.getStringExtra("MyChartNowComponentAPI#MCN_BADGE_INVALIDATED_KEY_ACTIVITY");
                // Only the activity name is passed on; refreshBadge matches it against each
                // feature's descriptor, ignoring case.
                if (encounter.isSameEncounter(getEncounterContext())) {
                    // Only refresh if the encounter matches
                    refreshBadge(activityName);
                }
            }
        }
    };

    /**
     * Any patient alert invalidation rebuilds the whole grid. The broadcast's extras are not read.
     */
    private BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receiver for patient alert invalidation
            refreshView();
        }
    };

    /**
     * Each argument getter returns null when the arguments are missing or lack the key. Callers
     * such as bindActivities, launchFeature and refreshBadge stop early on null.
     */
    @Nullable
    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }
        return null;
    }

    @Nullable
    private CharSequence getHeaderLabel() {
        if (getArguments() != null && getArguments().containsKey(KEY_ACTIVITY_HEADER_LABEL)) {
            return getArguments().getCharSequence(KEY_ACTIVITY_HEADER_LABEL);
        }
        return null;
    }

    @Nullable
    private EncounterContext getEncounterContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_ENCOUNTER_CONTEXT)) {
            return getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }
        return null;
    }

    @Nullable
    private ArrayList<Feature> getActivities() {
        if (getArguments() != null && getArguments().containsKey(KEY_ACTIVITIES)) {
            return getArguments().getParcelableArrayList(KEY_ACTIVITIES);
        }
        return null;
    }

    /**
     * Get a new instance of this Fragment
     * @param patientContext The PatientContext
     * @param encounterContext The EncounterContext
     * @param activityFeatures ArrayList of MyChart Now activity Features.
     * @param activityHeaderLabel The text to use as the header for the activities section
     * @return A new instance of this fragment
     */
    public static Fragment newInstance(@NonNull PatientContext patientContext,
                                       @NonNull EncounterContext encounterContext,
                                       @NonNull ArrayList<Feature> activityFeatures,
                                       @Nullable CharSequence activityHeaderLabel) {
        Fragment fragment = new MyChartNowClassicActivityFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        arguments.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        arguments.putParcelableArrayList(KEY_ACTIVITIES, activityFeatures);
        // A null label is stored as is. getHeaderLabel then returns null and onCreateView hides
        // the header.
        arguments.putCharSequence(KEY_ACTIVITY_HEADER_LABEL, activityHeaderLabel);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Called from both receivers and from the badge fetch callback. getView() is null before
     * onCreateView and after the view is destroyed, so a late call does nothing.
     */
    private void refreshView() {
        // Refresh the fragment
        View content = getView();
        if (content != null) {
            bindActivities(content);
        }
    }

    private void bindActivities(@NonNull View content) {
        // Populate the activities grid with content based on security and validity. Hide the whole
        // fragment if no activities show
        ArrayList<Feature> activityFeatures = getActivities();
        PatientContext patientContext = getPatientContext();
        EncounterContext encounterContext = getEncounterContext();
        // Without both contexts the method returns before touching the grid, and the view keeps
        // its current visibility.
        if (patientContext == null || encounterContext == null) {
            return;
        }
        boolean anyItemsVisible = false;

        // If the feature list or the grid is null, no buttons are added and anyItemsVisible stays
        // false, so the view is hidden below.
        if (activityFeatures != null && activityGrid != null) {
            // The grid is cleared first so that repeated calls from refreshView rebuild it rather
            // than append duplicate buttons.
            activityGrid.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (final Feature feature : activityFeatures) {
                // A feature is shown only if its activity has security for this encounter and the
                // feature reports itself valid. For example, with three features where one fails
                // the security check, two buttons are added and the view stays visible.
                boolean hasSecurityForEncounter = feature.getActivity().hasSecurityForEncounter(encounterContext);
                if (hasSecurityForEncounter && feature.isValid()) {
                    anyItemsVisible = true;
                    View mainMenuButton = createFeatureButton(inflater, feature);
                    // The loop variable is final, so each listener captures and launches its own
                    // feature.
                    mainMenuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchFeature(feature);
                        }
                    });

                    activityGrid.addView(mainMenuButton);
                }
            }
        }

        // The content view is hidden when no button was added, so an empty section takes no space.
        if (!anyItemsVisible) {
            content.setVisibility(View.GONE);
        } else {
            content.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The button is inflated against activityGrid with attachToRoot false. It takes the grid's
     * layout params, and bindActivities decides when to add it.
     */
    private View createFeatureButton(@NonNull LayoutInflater inflater, @NonNull final Feature feature) {
        // Create a button view for the given feature
        View mainMenuButton = inflater.inflate(R.layout.wp_mychart_now_classic_activity_button, activityGrid, false);
        final ImageView icon = mainMenuButton.findViewById(R.id.MainMenuButton_Image);
        TextView badgeText = mainMenuButton.findViewById(R.id.MainMenuButton_Badge);
        TextView displayTextView = mainMenuButton.findViewById(R.id.MainMenuButton_Text);

        Context context = getContext();
        // The display name is built with a null patient context here, while launchFeature passes
        // the real one when naming the launched fragment.
        String displayText = feature.getDisplayName(context, null);

        // Set an icon and label
        if (context != null) {
            // A blank image URL uses the bundled classic drawable. Otherwise the image is loaded
            // asynchronously through ImageLoader, and the bundled drawable is used if that load
            // fails. With no context, neither path runs and the icon keeps whatever the layout
            // gives it.
            if (StringUtils.isBlank(feature.getImageURL())) {
                icon.setImageDrawable(feature.getClassicDrawable(getContext()));
            } else {
                // Fetch custom icon if exists
                ImageLoader.load(context, feature, new IImageLoaderListener() {
                    @Override
                    public void onLoadFailed(IImageDataSource imageDataSource) {
                        // The failure callback can arrive after the fragment is detached, so the
                        // context is checked again before the fallback drawable is loaded.
                        if (getContext() != null) {
                            icon.setImageDrawable(feature.getClassicDrawable(getContext()));
                        }
                    }

                    @Override
                    public void onImageLoaded(BitmapDrawable drawable, IImageDataSource imageDataSource) {
                        icon.setImageDrawable(drawable);
                    }
                });
            }
        }
        displayTextView.setText(displayText);

        // Badge count
        int badgeCount = feature.getBadgeCount(getEncounterContext());
        // The count is read from the feature for this fragment's encounter, and only positive
        // values are shown. For example, 3 shows "3" on a visible badge, while 0 clears the text
        // and hides the badge.
        if (badgeCount > 0) {
            badgeText.setText(String.valueOf(badgeCount));
            badgeText.setVisibility(View.VISIBLE);
        } else {
            badgeText.setText("");
            badgeText.setVisibility(View.GONE);
        }

        // The accessibility label includes the count only when the badge is shown, formatting the
        // display name and the count into a string resource. Otherwise the label is just the
        // display name.
        if (getContext() != null && badgeCount > 0) {
            mainMenuButton.setContentDescription(getContext().getString(R.string.wp_now_activity_button_acc_label_classic, displayText, String.valueOf(badgeCount)));
        } else {
            mainMenuButton.setContentDescription(displayText);
        }

        return mainMenuButton;
    }

    /**
     * Needs the patient, the encounter and a context; if any of them is missing, the tap does
     * nothing.
     */
    private void launchFeature(@NonNull Feature feature) {
        PatientContext patientContext = getPatientContext();
        EncounterContext encounterContext = getEncounterContext();
        Context context = getContext();
        if (patientContext == null || encounterContext == null || context == null) {
            return;
        }

        // Custom features open through a deep link built from the feature's launch URI. The
        // current organization's identifier is passed when the organization context has one, and
        // null otherwise.
        if (feature.getActivity() == MyChartNowFeatureType.Custom) {
            // Deep-linked custom activity
            String openEpicId = null;
            if (ContextProvider.getInstance().getOrganizationContext() != null
                    && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null) {
                openEpicId = ContextProvider.getInstance().getOrganizationContext().getOrganization().getIdentifier();
            }
            if (patientContext.getPatient() != null) {
                feature.getActivity().launchDeepLinkActivity(getContext(), patientContext.getPatient(), feature.getLaunchUri(), openEpicId);
            } else {
                // Without a patient the deep link is not launched, and a short generic error toast
                // is shown instead.
                showGenericErrorAlert();
            }
        } else {
            // Non-custom activity
            Fragment launchFragment = feature.getActivity().getLaunchFragment(patientContext, encounterContext, context, feature.getDisplayName(context, patientContext));
            // Other features supply a fragment, which is sent as a new workflow to the parent
            // fragment if it is a component host, or else to the hosting context. A null fragment,
            // or no host at all, means nothing happens.
            if (launchFragment != null) {
                if (getParentFragment() instanceof IComponentHost) {
                    ((IComponentHost)getParentFragment()).navigateTo(launchFragment, NavigationType.NEW_WORKFLOW);
                } else if (getContext() instanceof IComponentHost) {
                    ((IComponentHost)getContext()).navigateTo(launchFragment, NavigationType.NEW_WORKFLOW);
                }
            }
        }
    }

    private void showGenericErrorAlert() {
        Context context = getContext();
        if (context != null) {
            Toast.makeText(getContext(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Walks the features in order and acts only on the first one whose descriptor equals the
     * broadcast name, ignoring case. That match ends the search even when it has no badge count or
     * lacks an encounter or IPEEncounter, in which case no request is made.
     */
    private void refreshBadge(@NonNull final String activityDescriptor) {
        // Refresh the badge count for the given activity
        final ArrayList<Feature> activityFeatures = getActivities();
        if (activityFeatures == null) {
            return;
        }

        for (final Feature current : activityFeatures) {
            String descriptor = MyChartNowFeatureType.getFeatureActivityDescriptor(current.getActivity());
            if (activityDescriptor.equalsIgnoreCase(descriptor)) {
                if (!current.hasBadgeCount()) {
                    return; // activity with this descriptor has no badge count
                }

                final EncounterContext encounter = getEncounterContext();
                if (encounter == null) {
                    return; // Encounter context not provided for this component
                }

                IPEEncounter iEncounter = encounter.getEncounter();
                if (iEncounter == null) {
                    return;  // Needs non-null IPEEncounter to fetch badges
                }

                // The request carries the matched descriptor and the encounter's primary and
                // secondary identifiers.
                IWebService<BadgeCount> badgeCountIWebService = MyChartNowServiceProvider.getService().getBadgeCount(descriptor, encounter, iEncounter.getIdentifier(), iEncounter.getSecondaryIdentifier());
                badgeCountIWebService.setCompleteListener(new OnWebServiceCompleteListener<BadgeCount>() {
                    @Override
                    public void onWebServiceComplete(BadgeCount result) {
                        // Updates the matched feature inside the list read from the arguments and
                        // stores that list back under KEY_ACTIVITIES. Later getActivities calls
                        // therefore return the new count before the grid is rebuilt.
                        current.setBadgeCount(result.getBadgeCount());
                        if (getArguments() != null) {
                            getArguments().putParcelableArrayList(KEY_ACTIVITIES, activityFeatures);  // Reset the fragment's args with the updated feature
                        }
                        refreshView();
                    }
                });
                badgeCountIWebService.run();
                // Returning right after starting the request means at most one feature is
                // refreshed per broadcast.
                return;
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.wp_mychart_now_classic_activity_fragment, container, false);

        CharSequence headerLabel = getHeaderLabel();
        TextView header = content.findViewById(R.id.wp_mychart_now_activities_header);
        // The header is shown only for a non-blank label. It is tinted with the theme's header
        // text color when the patient context supplies an organization with a theme.
        if (headerLabel != null && !StringUtils.isBlank(headerLabel)) {
            if (getPatientContext() != null && getPatientContext().getOrganization() != null && getPatientContext().getOrganization().getTheme() != null) {
                header.setTextColor(getPatientContext().getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            }
            // The label is upper-cased unless the core boolean resource marks the layout as
            // right-to-left. If the context or its resources are unavailable, the label keeps its
            // case.
            if (getContext() != null && getContext().getResources() != null && !getContext().getResources().getBoolean(com.brivitra.patientengagement.core.R.bool.wp_is_right_to_left)) {
                headerLabel = headerLabel.toString().toUpperCase();
            }
            header.setText(headerLabel);
            header.setVisibility(View.VISIBLE);
        } else {
            header.setVisibility(View.GONE);
        }

        activityGrid = content.findViewById(R.id.wp_mychart_now_activity_grid);
        // Each grid item's width is the dimension resource in pixels, rounded to a whole number,
        // for example 120.6 becomes 121.
        activityGrid.setItemWidth(Math.round(getResources().getDimension(R.dimen.wp_main_pt_activity_item_width)));

        Context context = getContext();
        // Receivers are registered here and unregistered in onDestroyView, so broadcasts are
        // handled only while a view exists to refresh. With no context, nothing is registered.
        if (context != null) {
            // Register receivers
            LocalBroadcastManager.getInstance(context).registerReceiver(
                    alertReceiver, new IntentFilter("WPAPIAlerts.Patient_Alert_Invalidated"));
            LocalBroadcastManager.getInstance(context).registerReceiver(
                    badgeInvalidatedReceiver, new IntentFilter("MyChartNowComponentAPI#MCN_BADGE_INVALIDATED"));
        }

        return content;
    }

    @Override
    public void onDestroyView() {
        // Unregister receivers
        Context context = getContext();
        // The same receiver instances registered in onCreateView are removed here, before the
        // superclass tears the view down.
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(
                    alertReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(
                    badgeInvalidatedReceiver);
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Fills the grid for the first time. activityGrid was already assigned in onCreateView,
        // which runs before this.
        bindActivities(view);
    }
}
