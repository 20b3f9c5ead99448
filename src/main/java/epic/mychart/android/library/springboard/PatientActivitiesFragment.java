/*
 * Shows a grid of menu tiles for one patient, each feature tile carrying an alert-count badge.
 * newInstance packs the patient and an optional descriptor list into arguments, which onCreate
 * unpacks; the host activity must implement ActivitiesProvider, checked in onAttach. onCreateView
 * asks SpringboardBuilder for custom features, standard types and placeholders, then inflates each
 * tile through SpringboardMenuAdapter into the grid. The alertCounts map is shared by tile
 * building and badge refresh, and AlertCache feeds it only between onResume and onPause.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.ui.SmartGridLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.customactivities.PostLoginMyChartActivity;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.ThemeUiUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A subclass of MyChartFragment that displays the buttons for Springboard features related to a specific
 * patient.
 */
public class PatientActivitiesFragment extends MyChartFragment implements AlertCache.AlertListener
{
    /**
     * onAttach casts the host context to this, and onCreateView reads its activities to build the
     * custom-feature tiles.
     */
    public interface ActivitiesProvider
    {
        List<? extends PatientSpringboardItem> getActivities();
    }

    private SpringboardMenuAdapter adapter;
    /**
     * Stays null when newInstance was given no list; it is passed unchanged to the builder.
     */
    private List<String> filteredDescriptors;

    // Maps alert type string to the alert count shown in its badge
    private Map<String, Integer> alertCounts = new HashMap<>();

    /**
     * The map is cleared first, so it holds only this list's totals: hidden alerts are skipped and
     * visible ones are summed per type string, e.g. two visible alerts of one type with counts 2
     * and 3 give 5.
     */
    public void updateAlertCounts(List<BaseAlert> alerts)
    {
        //Get the alert count for adding into the badge
        alertCounts.clear();
        for (BaseAlert alert : alerts)
        {
            if(!alert.isHidden())
            {
                if(alertCounts.containsKey(alert.getAlertType().getTypeString()))
                {
                    alertCounts.put(alert.getAlertType().getTypeString(), alertCounts.get(alert.getAlertType().getTypeString()) + alert.getCount());
                }
                else
                {
                    alertCounts.put(alert.getAlertType().getTypeString(), alert.getCount());
                }
            }
        }

        // Update the badge tile count if present
        if (gridLayout != null && gridLayout.getChildCount() > 0) {
            // Tiles are mapped back to their items through the view; only SpringboardFeatureItem
            // tiles are refreshed, and only once onCreateView has created an adapter.
            for (int i = 0; i < gridLayout.getChildCount(); i++) {
                View view = gridLayout.getChildAt(i);
                SpringboardItem item = SpringboardMenuAdapter.getItemFromView(view);
                if (item instanceof SpringboardFeatureItem && adapter != null) {
                    adapter.refreshBadge(view, alertCounts);
                }
            }
        }
    }

    private PatientAccess patient;

    /**
     * Null until onCreateView inflates the layout, and still null when no session is active, so
     * badge refresh is skipped in that case.
     */
    private SmartGridLayout gridLayout = null;

    private ActivitiesProvider listener;

    /**
     * Delivered only while this fragment is registered with AlertCache, i.e. between onResume and
     * onPause.
     */
    @Override
    public void onAlertsUpdated(PatientAccess pat, List<BaseAlert> alerts)
    {
        updateAlertCounts(alerts);
    }

    @Override
    public void onAlertsFailed(PatientAccess pat)
    {
        // NOP - No actions required upon alert fail
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try
        {
            listener = (ActivitiesProvider) context;
        }
        catch (ClassCastException e)
        {
            // Rethrown with a message naming the interface the host activity is missing.
            throw new ClassCastException(context.toString() + " must implement " + ActivitiesProvider.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null)
        {
            // These keys must match the ones newInstance writes; a missing key leaves the field
            // null.
            patient = bundle.getParcelable(".springboard.WPPatientActivityFragment#ARG_PATIENT");
            String[] descriptors = bundle.getStringArray(".springboard.WPPatientActivityFragment#ARG_FILTERED_ACTIVITY_DESCRIPTORS");
            if (descriptors != null)
            {
                filteredDescriptors = Arrays.asList(descriptors);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Only try to display any of this if there is a session
        if (!SessionUtil.isSessionActive())
        {
            // With no view, gridLayout stays null and no tiles or adapter are created.
            return null;
        }

        // Inflate the fragment layout
        View v = inflater.inflate(R.layout.wp_spr_patient_activities_item_fragment, container, false);

        gridLayout = v.findViewById(R.id.wp_fragment_pt_activities_item_grid);

        // Style the title
        TextView titleView = v.findViewById(R.id.wp_fragment_pt_activities_item_title);
        ThemeUiUtil.applyBrandedColors(titleView);

        PatientAccess pAccount = Session.getCurrentPatientAccess();
        // The context ID comes from the session's current patient, not the patient argument; the
        // title changes only when the MyChartNow component exists and returns a non-empty label,
        // otherwise the layout's own text stays.
        String contextId = pAccount != null ? pAccount.getNowContextId() : null;

        CharSequence contextData = null;
        if (!StringUtilities.isEmpty(contextId))
        {
            IMyChartNowComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            if (componentAPI != null)
            {
                contextData = componentAPI.getMyChartNowLabel(getContext(), contextId);
            }
        }
        if (!StringUtilities.isEmpty(contextData))
        {
            titleView.setText(contextData);
        }

        // The dimension resource is in pixels, rounded to the nearest whole pixel for the grid.
        gridLayout.setItemWidth(Math.round(getContext().getResources().getDimension(R.dimen.wp_main_pt_activity_item_width)));

        List<SpringboardItem> menuItems = new ArrayList<>();
        SpringboardBuilder springboard = new SpringboardBuilder();
        springboard.setPatient(patient);

        // Add the custom features first, followed by any standard items.
        springboard.buildFromCustomFeatures(getContext(), menuItems, alertCounts, listener.getActivities(), filteredDescriptors);
        // Order sets tile order: custom features, then standard types, then placeholders;
        // alertCounts may still be empty here on first creation.
        springboard.addAllFeatureTypes(getContext(), menuItems, alertCounts, filteredDescriptors);

        // Add placeholders, if necessary
        springboard.addPlaceholders(getContext(), menuItems, alertCounts);

        if (menuItems.size() > 0)
        {
            // An adapter must be used to build the grid of menu items.
            adapter = new SpringboardMenuAdapter(getActivity(), menuItems);
            for (int i = 0; i < menuItems.size(); i++)
            {
                // The adapter is used only to produce views; each is added straight to the grid,
                // so later changes to menuItems are not reflected.
                View menuItem = adapter.getView(i, null, gridLayout);
                gridLayout.addView(menuItem);
            }
        }
        else
        {
            gridLayout.setVisibility(View.GONE);
            // With no items the grid is hidden and the empty-state view shown instead.
            v.findViewById(R.id.wp_fragment_pt_activities_item_empty).setVisibility(View.VISIBLE);
        }

        AlertCache alertCache = AlertCache.getInstance();
        // Runs after the tiles exist so cached alerts can refresh their badges at once, before any
        // listener callback arrives.
        updateAlertCounts(alertCache.getAlerts(patient));

        return v;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Pairs with the registration in onResume so no alert updates arrive while paused.
        AlertCache.getInstance().unregisterListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        AlertCache alertCache = AlertCache.getInstance();
        alertCache.registerListenerForPatient(this, patient);
        // Registering before loading makes sure the load's results reach this fragment.
        alertCache.loadForListener(getContext(), this);

        // check the appointment location
        if (getActivity() instanceof PostLoginMyChartActivity)
        {
            PostLoginMyChartActivity mychartActivity = (PostLoginMyChartActivity) getActivity();
            mychartActivity.checkAppointmentLocation();
        }
    }

    /**
     * Creates a new instance of the WPPatientActivitiesFragment.
     *
     * @param acct The IWPPatient to load alerts for
     * @return A new instance of the WPPatientActivitiesFragment ready to be used in an Activity.
     */
    public static PatientActivitiesFragment newInstance(PatientAccess acct, List<String> filteredActivityTypes)
    {
        PatientActivitiesFragment f = new PatientActivitiesFragment();

        Bundle b = new Bundle();
        // Keys must match those read back in onCreate.
        b.putParcelable(".springboard.WPPatientActivityFragment#ARG_PATIENT", acct);
        if (filteredActivityTypes != null)
        {
            // Skipped when the list is null, which leaves filteredDescriptors null after onCreate.
            b.putStringArray(".springboard.WPPatientActivityFragment#ARG_FILTERED_ACTIVITY_DESCRIPTORS", filteredActivityTypes.toArray(new String[filteredActivityTypes.size()]));
        }
        f.setArguments(b);
        return f;
    }
}
