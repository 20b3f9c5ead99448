/*
 * Builds a row of context tabs for MyChart Now: an encounter tab and, when the feature type allows
 * it, a patient tab. The arguments carry the encounter context and the feature type's enum
 * ordinal. onCreateView inflates the row, raises the parent container, creates the tabs and
 * subscribes to a local broadcast. Each time that broadcast arrives, the unread badge counts are
 * recomputed from the encounter's and patient's alerts. Tab clicks update currentContext, which
 * getSwitcherContext reports, move the selection highlight and notify the parent fragment when it
 * listens for context switches.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.alerts.IPEAlert;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.models.MyChartNowFeatureType;
import com.brivitra.patientengagement.mychartnow.models.NowContextID;
import com.brivitra.patientengagement.mychartnow.views.NowSwitcherItemView;

/**
 * Presents a UI for switching the context of MyChart Now to either be patient or encounter specific
 */
public class NowSwitcherFragment extends Fragment implements IMyChartNowComponentAPI.IMyChartNowSwitcher {
    /**
     * Argument keys; the feature type is stored as an int ordinal rather than a Parcelable.
     */
    private static final String KEY_ENCOUNTER_CONTEXT = "com.brivitra.patientengagement.mychartnow.fragments.NowSwitcherFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_FEATURE_TYPE = "com.brivitra.patientengagement.mychartnow.fragments.NowSwitcherFragment.KEY_FEATURE_TYPE";
    private LinearLayout switcherContainer;
    private NowSwitcherItemView patientItem;
    private NowSwitcherItemView encounterItem;
    /**
     * Starts as Encounter and is reset to Encounter each time the tabs are built; only a tab click
     * changes it.
     */
    private IMyChartNowComponentAPI.MyChartNowSwitcherContext currentContext = IMyChartNowComponentAPI.MyChartNowSwitcherContext.Encounter;

    private EncounterContext getEncounterContext() {
        if (getArguments() != null && getArguments().containsKey(
                KEY_ENCOUNTER_CONTEXT)) {
            return getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }

        return null;
    }

    /**
     * Maps the stored ordinal back through values(), with -1 meaning no type; for example, an
     * ordinal of 2 written by newInstance reads back as values()[2].
     */
    private MyChartNowFeatureType getFeatureType() {
        MyChartNowFeatureType featureType = null;
        if (getArguments() != null && getArguments().containsKey(
                KEY_FEATURE_TYPE)) {
            int index = getArguments().getInt(KEY_FEATURE_TYPE);
            if (index != -1) {
                featureType = MyChartNowFeatureType.values()[index];
            }
        }

        return featureType;
    }

    public static IMyChartNowComponentAPI.IMyChartNowSwitcher newInstance(EncounterContext encounterContext, MyChartNowFeatureType featureType) {
        NowSwitcherFragment fragment = new NowSwitcherFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        // -1 marks a null feature type, and getFeatureType turns it back into null.
        args.putInt(KEY_FEATURE_TYPE, featureType == null ? -1 : featureType.ordinal());

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public IMyChartNowComponentAPI.MyChartNowSwitcherContext getSwitcherContext() {
        return currentContext;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fields outlive a destroyed view, so views from an earlier onCreateView are detached
        // and dropped before rebuilding.
        if (switcherContainer != null) {
            switcherContainer.removeAllViews();
            switcherContainer = null;
            patientItem = null;
            encounterItem = null;
        }

        switcherContainer = (LinearLayout) inflater.inflate(R.layout.wp_mychart_now_switcher_fragment, container, false);

        MyChartNowFeatureType featureType = getFeatureType();
        EncounterContext encounterContext = getEncounterContext();
        // If the feature type, encounter context or encounter is missing, an empty row is returned
        // with no tabs and no receiver registered.
        if (featureType != null && encounterContext != null && encounterContext.getEncounter() != null) {
            // An unrecognised encounter context id yields null, and again the empty row is
            // returned before any elevation is set.
            NowContextID nowContext = NowContextID.getValueFromString(encounterContext.getEncounter().getContextId());
            if (nowContext == null) {
                return switcherContainer;
            }

            // The elevation goes on the parent container, with a bounds outline so the shadow
            // follows its rectangle; it stays 0 when there is no Context.
            if (container != null) {
                float elevation = 0F;
                Context context = getContext();
                if (context != null) {
                    elevation = context.getResources().getDimensionPixelSize(R.dimen.wp_mychart_now_switcher_elevation);
                }

                container.setOutlineProvider(ViewOutlineProvider.BOUNDS);
                container.setElevation(elevation);
            }

            // The encounter tab is always added first and starts selected without animation;
            // clicks later pass true as the second argument.
            encounterItem = createSwitcherItem(IMyChartNowComponentAPI.MyChartNowSwitcherContext.Encounter, nowContext);
            encounterItem.setSelectedAnimated(true, false);
            currentContext = IMyChartNowComponentAPI.MyChartNowSwitcherContext.Encounter;
            // The patient tab exists only when the feature type grants patient security; it takes
            // its label and icon from NowContextID.None.
            if (featureType.hasSecurityForPatient(encounterContext)) {
                patientItem = createSwitcherItem(IMyChartNowComponentAPI.MyChartNowSwitcherContext.Patient, NowContextID.None);
            }

            Context context = getContext();
            if (context != null) {
                // The receiver is registered only on this full path, and onDestroyView unregisters
                // it.
                LocalBroadcastManager.getInstance(context).registerReceiver(contextReceiver, new IntentFilter("WPAPIAlerts.Patient_Alert_Invalidated"));
            }

            // Sets the initial badges; later updates come from contextReceiver.
            refreshBadgeCounts();

            return switcherContainer;
        }

        return switcherContainer;
    }

    @Override
    public void onDestroyView() {
        // Unregistration is skipped when the fragment no longer has a Context.
        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(contextReceiver);
        }

        super.onDestroyView();
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    /**
     * Needs switcherContainer to be inflated first, because it appends the item there. A width of
     * 0 with weight 1 makes every item share the row equally: two tabs each take half. Label and
     * icon both come from nowContext for the current feature type, and a click goes through
     * handleItemSelected.
     */
    private NowSwitcherItemView createSwitcherItem(IMyChartNowComponentAPI.MyChartNowSwitcherContext switcherContext, NowContextID nowContext) {
        NowSwitcherItemView retval = new NowSwitcherItemView(getContext());
        retval.setSwitcherContext(switcherContext);
        MyChartNowFeatureType featureType = getFeatureType();
        retval.setLabel(nowContext.getTabName(featureType));
        retval.setImage(nowContext.getTabIcon(featureType));
        retval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v instanceof NowSwitcherItemView) {
                    NowSwitcherItemView selectedItem = (NowSwitcherItemView) v;
                    handleItemSelected(selectedItem);
                }
            }
        });
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1;
        switcherContainer.addView(retval, layoutParams);
        return retval;
    }

    /**
     * Items without a switcher context are ignored. Otherwise the chosen context becomes current,
     * each existing tab is animated to selected or unselected by comparing its context, and a
     * parent fragment that implements the listener is told. This happens even when the tab was
     * already selected.
     */
    private void handleItemSelected(NowSwitcherItemView item) {
        if (item == null) {
            return;
        }

        IMyChartNowComponentAPI.MyChartNowSwitcherContext context = item.getSwitcherContext();
        if (context != null) {
            currentContext = context;

            boolean encounterSelected = context == IMyChartNowComponentAPI.MyChartNowSwitcherContext.Encounter;
            boolean patientSelected = context == IMyChartNowComponentAPI.MyChartNowSwitcherContext.Patient;
            if (encounterItem != null) {
                encounterItem.setSelectedAnimated(encounterSelected, true);
            }

            if (patientItem != null) {
                patientItem.setSelectedAnimated(patientSelected, true);
            }

            Fragment parent = getParentFragment();
            if (parent instanceof IMyChartNowComponentAPI.OnMyChartNowContextSwitchListener) {
                ((IMyChartNowComponentAPI.OnMyChartNowContextSwitchListener)parent).onMyChartNowContextSwitched(context);
            }
        }
    }

    /**
     * Each badge is 0 when its encounter or patient, or the feature type, is missing, and a tab
     * that was never created is skipped. The encounter badge counts the encounter's alerts for the
     * patient, filtered by the feature's encounter-specific alert types. The patient badge counts
     * the patient's own alerts, filtered by the feature's general alert types.
     */
    private void refreshBadgeCounts() {
        IPEEncounter encounter = null;
        IPEPatient patient = null;
        EncounterContext encounterContext = getEncounterContext();
        MyChartNowFeatureType featureType = getFeatureType();
        if (encounterContext != null) {
            encounter = encounterContext.getEncounter();
            patient = encounterContext.getPatient();
        }

        if (encounterItem != null) {
            int encounterBadgeCount = 0;
            if (encounter != null && featureType != null) {
                encounterBadgeCount = IPEAlert.PEAlertType.getEncounterBadgeCountForAlertTypes(encounter.getAlerts(encounterContext.getPatient()), featureType.getEncounterSpecificAlertTypes());
            }
            encounterItem.setBadgeCount(encounterBadgeCount);
        }

        if (patientItem != null) {
            int patientBadgeCount = 0;
            if (patient != null && featureType != null) {
                patientBadgeCount = IPEAlert.PEAlertType.getBadgeCountForAlertTypes(patient.getAlerts(), featureType.getAlertTypes());
            }
            patientItem.setBadgeCount(patientBadgeCount);
        }
    }

    /**
     * A field, so the same instance is registered in onCreateView and unregistered in
     * onDestroyView; the broadcast's contents are ignored and counts are always recomputed.
     */
    private BroadcastReceiver contextReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshBadgeCounts();
        }
    };
}
