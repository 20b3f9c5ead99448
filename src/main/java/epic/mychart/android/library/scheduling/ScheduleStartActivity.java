package epic.mychart.android.library.scheduling;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.adapters.SingleChoiceAdapter;
import epic.mychart.android.library.adapters.SectionedAdapter;
import epic.mychart.android.library.api.general.IWPProvider;
import epic.mychart.android.library.appointments.AppointmentsListFragment;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.customviews.CustomButton;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.images.ProviderPhotoFeature;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.Callback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Activity for the starting screen of the scheduling section of MyChart
 */
public class ScheduleStartActivity extends TitledMyChartActivity {
    //The dialog used for selecting the reason for visit
    private AlertDialog reasonDialog;
    //The dialog used for selecting a provider
    private AlertDialog providerDialog;

    //All the field references
    private TextView reasonText;
    private TextView providerNameText;
    private TextView providerLocationText;
    private CustomButton findTimesButton;
    private View reasonLoadingView;
    private ProviderImageView providerImageView;
    private View providerImageLoading;
    private View providerContainer;

    //Controls in the provider selection dialog
    private ListView locationListView;
    private SectionedAdapter locationAdapter;
    private final TreeMap<Category, ArrayList<Provider>> providersByCategory =
            new TreeMap<>(new OrdinalComparator());
    //The currently selected provider, its location, and the reason for visit (by reason array index)
    private ScheduleSelection scheduleState = new ScheduleSelection();
    private String providerId = "";
    private String centerId = "";
    private int reasonIndex = -1;
    private boolean reasonsLoaded; //Initially set to false
    private boolean providersLoaded; //Initially set to false

    private boolean isButtonEnabled;
    private Origin origin;

    public enum Origin {
        APPOINTMENTS_ACTIVITY,
        MAIN_ACTIVITY,
        MESSAGE_BODY,
        LIBRARY
    }

    /*
     * We need the origin of this workflow in order to know where to return to after saving the
     * appointment.
     */
    private void handleIntent(Intent intent) {
        origin = (Origin) intent.getSerializableExtra("epic.mychart.android.library.scheduling.library.EXTRA_ORIGIN");
        // A missing origin extra defaults to the main activity.
        if(origin == null) {
            origin = Origin.MAIN_ACTIVITY;
        }
        Intent nextActivity;

        String action = intent.getAction();
        // Only the completion action routes back to the origin; a start intent falls through and
        // shows this screen.
        if (action != null && action.equals("epic.mychart.android.library.scheduling.library.ACTION_COMPLETE")) {
            switch (origin) {
                case LIBRARY:
                    setResult(Activity.RESULT_OK);
                    break;
                case MAIN_ACTIVITY:
                    nextActivity = MyChartManager.getMainActivityIntentInternal(this);
                    nextActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(nextActivity);
                    break;
                case APPOINTMENTS_ACTIVITY:
                    if(AppointmentsListFragment.isAppointmentsAllowed()) {
                        String csn = intent.getStringExtra("epic.mychart.android.library.scheduling.library.EXTRA_CSN");
                        nextActivity = AppointmentsListFragment.createIntentWithCsn(this, csn, null);
                        // No appointment screen intent could be made, so the activity just
                        // finishes.
                        if (nextActivity == null) {
                            break;
                        }
                        nextActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(nextActivity);
                    }
                    break;
                case MESSAGE_BODY:
                    //Nothing special needed here.
                    break;
            }
            // This screen finishes after a completed workflow whatever the origin.
            finish();
        }
    }

    private void setFindTimesEnabled(boolean enabled) {
        isButtonEnabled = enabled;
        findTimesButton.setPseudoEnabled(enabled);
    }

    /**
     * Rebuilds the provider map from the providers and locations the server returned.
     * @param providerMap The TreeMap to update
     * @return The index of the selected provider based on the selected location and provider
     */
    private int populateProviderMap(
            TreeMap<Category, ArrayList<Provider>> providerMap) {
        // The map is reused across dialog openings, so it is emptied first to drop providers from
        // a previous reason for visit.
        providerMap.clear();

        //Get the locations used to group the providers
        ArrayList<Department> locations = scheduleState.providerInfo.getDepartments().getItems();
        //A map to make looking up centers by ID easier
        HashMap<String, Category> centerMap = new HashMap<>();

        //Initialize the empty ArrayList objects for each center in the map.
        initCategoryMaps(centerMap, providerMap);
        assignProvidersToCategories(locations, centerMap, providerMap);
        return findSelectedPosition(providerMap);
    }

    /**
     * Finds the list of providers that match the current provider and center selection
     * @return The matching providers or null if the selection could not be kept and was cleared.
     */
    private ArrayList<Provider> findMatchingProviders() {
        ArrayList<Department> matchingLocations = new ArrayList<>();
        ArrayList<Provider> selectedProviders = new ArrayList<>(1);
        boolean emptyProviderId = StringUtils.isBlank(providerId);
        boolean emptyCenterId = StringUtils.isBlank(centerId);
        Category currentCenter = null;
        for(Provider provider : scheduleState.providerInfo.getProviders().getItems()) {
            // With no provider preselected, every PCP is a candidate; otherwise only the provider
            // with the given ID matches.
            if((emptyProviderId && provider.isPcp()) || providerId.equals(provider.getId())) {
                //If at this point a provider was already selected, we can't select one that doesn't
                // match.
                if (emptyProviderId && !StringUtils.isBlank(providerId)) {
                    providerId = centerId = "";
                    return null;
                }
                for(Department location : scheduleState.providerInfo.getDepartments().getItems()) {
                    if(provider.getDepartmentIds().indexOf(location.getId()) >= 0) {
                        Category center = location.getCenter();
                        // When no center is preselected, the first matching center is taken, and
                        // every later location of this provider must belong to that same center or
                        // the selection fails.
                        if (emptyCenterId) {
                            //If we already saw and center and selected a location at the center the
                            // currently selected location must be in this center or we must fail the entire
                            // selection
                            if(currentCenter != null && !currentCenter.equals(center)) {
                                providerId = centerId = "";
                                return null;
                            }
                            //We need to record the center since it is not preselected.
                            currentCenter = center;
                            centerId = currentCenter.getId();
                            matchingLocations.add(location);
                        }
                        else {
                            //Only want locations that belong to our selected center
                            if(center.getId().equals(centerId)) {
                                matchingLocations.add(location);
                            }
                        }
                    }
                }
                //A specific provider was requested
                if (!emptyProviderId) {
                    if(matchingLocations.size() > 0) {
                        selectedProviders.add(provider);
                    }
                    return selectedProviders;
                }
                else if(matchingLocations.size() > 0) {
                    providerId = provider.getId();
                    selectedProviders.add(provider);
                }
            }
        }
        // An empty list here means no provider matched; null is returned only when the selection
        // was cleared.
        return selectedProviders;
    }

    /**
     * Determines the selected provider position based on the currently selected provider and location
     * @param providerMap The map of all locations (each with an array of providers)
     * @return The position of the selected provider in the sectioned list or -1 if
     * no provider is selected
     */
    private int findSelectedPosition(
            TreeMap<Category, ArrayList<Provider>> providerMap) {
        ArrayList<Category> emptyCategories = new ArrayList<>();
        boolean foundIt = false;
        int selectedPosition = 0;
        //Find the correct slot in the adapter values array
        for(Category center : providerMap.keySet()) {
            if(providerMap.get(center).size() == 0) {
                emptyCategories.add(center);
            }
            else {
                //First we sort the providers so we can ensure the array indices are correct
                Collections.sort(providerMap.get(center));
                if(centerId.equals(center.getId())) {
                    int property = 0;
                    for(Provider candidate : providerMap.get(center)) {
                        if(providerId.equals(candidate.getId())) {
                            foundIt = true;
                            //Add a one for the section header.
                            selectedPosition += property + 1;
                            break;
                        }
                        property++;
                    }
                }
                // Only sections before the matching center add their full size plus header; once
                // foundIt is set, later sections are skipped, so the sum stays the row of the
                // match.
                if(!foundIt) {
                    //Always add the header row
                    selectedPosition += providerMap.get(center).size() + 1;
                }
            }
        }
        //Eliminate all the empty provider lists from the map
        for(Category emptyCategory : emptyCategories) {
            providerMap.remove(emptyCategory);
        }
        // When the selection is not in the map, the partial sum is discarded and the ListView
        // sentinel is returned so the caller clears the checked row.
        if(!foundIt) {
            selectedPosition = ListView.INVALID_POSITION;
        }
        return selectedPosition;
    }

    private void showProviderImage(Provider provider, ProviderImageView image, View loadingIndicator) {
        loadingIndicator.setVisibility(View.GONE);
        if (ProviderPhotoFeature.isProviderPhotoEnabled()) {
            image.setVisibility(View.VISIBLE);
            image.loadImage(provider, provider.getName());
        }
        else {
            image.setVisibility(View.GONE);
        }
    }

    /**
     * Loops through all the providers and adds them to the appropriate provider category
     * @param locations The list of locations
     * @param centerMap A map of the centers by their IDs
     * @param providerMap A map of centers to their providers
     */
    private void assignProvidersToCategories(
            ArrayList<Department> locations,
            HashMap<String, Category> centerMap,
            TreeMap<Category, ArrayList<Provider>> providerMap) {
        //Add each provider to the correct array in the map
        for (Provider provider : scheduleState.providerInfo.getProviders().getItems()) {
            for (String locationId : provider.getDepartmentIds()) {
                // Lookup relies on Department equality by ID, since a new Department is built from
                // the bare location ID.
                int index = locations.indexOf(new Department(locationId));
                if (index >= 0) {
                    ArrayList<Provider> providerList = providerMap.get(
                            centerMap.get(locations.get(index).getCenter().getId()));
                    // A provider with several locations at one center is added once per center,
                    // not once per location.
                    if (providerList != null && !providerList.contains(provider)) {
                        providerList.add(provider);
                    }
                }
            }
        }
    }

    /**
     * Initializes the center and provider maps with the correct keys
     * @param centerMap A map of centers by their IDs
     * @param providerMap A map of centers to providers
     */
    private void initCategoryMaps(HashMap<String, Category> centerMap,
            TreeMap<Category, ArrayList<Provider>> providerMap) {
        for (Category center : scheduleState.providerInfo.getCenters().getItems()) {
            providerMap.put(center, new ArrayList<Provider>());
            centerMap.put(center.getId(), center);
        }
    }

    private void loadProvidersDefault() {
        loadProviders(false);
    }

    private void loadVisitTypesDefault() {
        loadVisitTypes(false);
    }

    /**
     * Creates an intent that returns to this activity once the scheduling workflow is complete.
     *
     * @param context A context to be used in the creation of the intent
     * @param origin The origin for the scheduling workflow
     * @param csn The CSN of the appointment being returned.
     * @return An Intent that can be used to call back into this activity.
     */
    public static Intent createCompleteIntent(Context context, String csn, Origin origin) {
        Intent intent = new Intent(context, ScheduleStartActivity.class);
        intent.setAction("epic.mychart.android.library.scheduling.library.ACTION_COMPLETE");
        intent.putExtra("epic.mychart.android.library.scheduling.library.EXTRA_CSN", csn);
        intent.putExtra("epic.mychart.android.library.scheduling.library.EXTRA_ORIGIN", origin);
        return intent;
    }

    public static Intent createStartIntent(Context context, Origin origin) {
        return createStartIntentForProvider(context, origin, null);
    }

    public static Intent createStartIntentForProvider(Context context, Origin origin,
                                                      IWPProvider selectedProvider) {
        //Just need to pass the required extras into the intent.
        Intent intent = new Intent(context, ScheduleStartActivity.class);
        intent.setAction("epic.mychart.android.library.scheduling.library.ACTION_START");
        intent.putExtra("epic.mychart.android.library.scheduling.library.EXTRA_ORIGIN", origin);
        return intent;
    }

    private void resetProviderSelection() {
        //Wipe out the current provider selection
        scheduleState.selectedProvider = null;
        providerNameText.setText(R.string.wp_loadingdialog_general);
        providerLocationText.setText("");

        //Reset the image
        providerImageLoading.setVisibility(View.VISIBLE);
        providerImageView.setVisibility(View.GONE);

        providersLoaded = false;
        setFindTimesEnabled(false);
    }

    private void savePreferences() {
        //Now we record this to our preference list.
        //First the reason for visit
        Category reason = scheduleState.reasons.get(reasonIndex);
        AppPreferences.putString(AppPreferences.buildTokenPrefix() + "Preference_Scheduling_Reason",
                reason.getId());

        //Then the selected center and provider for this reason
        String prefKey = AppPreferences.buildTokenPrefix() + reasonIndex + "^";
        String providerId = scheduleState.selectedProvider.getId();
        // Stored as center|provider^; restoreSavedSelection splits on "|" and "^" in that order.
        AppPreferences.putString(prefKey + "Preference_Scheduling_Provider",
                centerId + "|" + providerId + "^");
    }

    private void restoreSavedSelection() {
        // A provider already present (kept across recreation or picked in the dialog) is never
        // replaced by saved preferences.
        if(scheduleState.selectedProvider == null) {
            //Now restore our preference list (if the restored state was not set up)
            String prefKey = AppPreferences.buildTokenPrefix() + reasonIndex + "^";
            String restoredSelection = AppPreferences.getString(prefKey + "Preference_Scheduling_Provider", "");
            if (restoredSelection.length() > 0) {
                //First the location is found.
                centerId = restoredSelection.substring(0, restoredSelection.indexOf("|"));

                //Next we find the provider in that location
                //The provider id runs from the separator up to the "^" marker
                providerId = restoredSelection.substring(restoredSelection.indexOf("|") + 1,
                        restoredSelection.indexOf("^"));
                // Both parts must be present before matching, since an empty ID would switch
                // findMatchingProviders into default-PCP mode.
                if(providerId.length() > 0 && centerId.length() > 0) {
                    ArrayList<Provider> validProviders = findMatchingProviders();
                    if (validProviders != null && validProviders.size() > 0) {
                        scheduleState.selectedProvider = validProviders.get(0);
                    }
                }
            }
            //If we still don't have a valid list of providers, we need to reset our provider selection
            //and try to select a default
            if(scheduleState.selectedProvider == null) {
                providerId = centerId = "";
                //Default selection
                ArrayList<Provider> validProviders = findMatchingProviders();
                if (validProviders != null && validProviders.size() > 0) {
                    scheduleState.selectedProvider = validProviders.get(0);
                }
            }
        }

        if(scheduleState.selectedProvider != null) {
            providerNameText.setText(scheduleState.selectedProvider.getName());
            //We must find the correct location name for the selected provider
            for (Category location : scheduleState.providerInfo.getCenters().getItems()) {
                if (centerId.equals(location.getId())) {
                    providerLocationText.setText(location.getName());
                }
            }
            showProviderImage(scheduleState.selectedProvider, providerImageView, providerImageLoading);
            // The button stays disabled until a reason is chosen as well as a provider.
            if(reasonIndex >= 0) {
                setFindTimesEnabled(true);
            }
        }
        else {
            //We want to clear out our stored info since we are resetting
            providerId = centerId = "";
            providerImageLoading.setVisibility(View.GONE);
            providerImageView.setVisibility(View.GONE);
            providerNameText.setText(R.string.wp_locationandprovider_selectprovider);
            providerLocationText.setText("");
            setFindTimesEnabled(false);
        }
        // Set even when no provider was found, so the provider dialog can still be opened to
        // choose one.
        providersLoaded = true;
    }

    @Override
    protected void loadContent() {
        // Load reasons
        updateReasonSelection();
        updateProviderSection();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_sch_schedule_start;
    }

    /**
     * Loads the scheduling information if it has not been loaded yet, then updates the reason
     * for visit and continues with the visit types.
     */
    @Override
    protected void showSignIn() {
        if(scheduleState.schedulingInfo == null) {
            CustomAsyncTask<VisitReasonParser> task = new CustomAsyncTask<>(this, new Callback<VisitReasonParser>() {
                @Override
                public void onFailure(ServerResponse error) {
                    handleErrorResult(error, true);
                }

                @Override
                public void onSuccess(VisitReasonParser result) {
                    scheduleState.schedulingInfo = result;
                    //Populate the reasons for visit
                    scheduleState.reasons.clear();
                    scheduleState.reasons.addAll(scheduleState.schedulingInfo.getReasons().getItems());
                    // Visit types are loaded only when the reason section could be shown; a false
                    // result means scheduling is not allowed or no reasons exist.
                    if(updateReasonSelection()) {
                        loadVisitTypes(true);
                    }
                }
            });
            task.setShowLoading(false);
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2011_Service);
            task.getObject("scheduling/information", null, VisitReasonParser.class,
                    "VisitReasonParser");
        }
        else {
            //If we already have them, then just try to update the screen to display the right info
            if(updateReasonSelection()) {
                loadVisitTypesDefault();
            }
        }
    }

    @Override
    protected boolean isSessionRequired() {
        // Reports a session as required only once every scheduling request has returned and
        // reasons exist.
        return scheduleState != null && scheduleState.isComplete();
    }

    @Override
    protected boolean hasSession() {
        return false;
    }

    /**
     * Holds the scheduling state that is kept when this activity is recreated
     */
    private class ScheduleSelection {
        //These are the values returned from the scheduling requests
        SchedulingInfoParser providerInfo;
        SchedulingPreferences visitTypes;
        VisitReasonParser schedulingInfo;
        public final ArrayList<Category> reasons = new ArrayList<>();

        public Provider selectedProvider;

        public boolean isComplete() {
            return providerInfo != null && visitTypes != null && schedulingInfo != null && reasons.size() > 0;
        }
    }

    @Override
    protected void saveState(Bundle outState) {
        outState.putBoolean("is_button_enabled", isButtonEnabled);
        outState.putInt("reason_for_visit_index", reasonIndex);
        outState.putString("ser_id", providerId);
        outState.putString("center_id", centerId);
    }

    @Override
    protected Object getActivityData() {
        return scheduleState;
    }

    @Override
    protected boolean handleRestoredData(Object restoredData) {
        if(restoredData != null) {
            // Restored state keeps server results across recreation so they are not requested
            // again.
            scheduleState = ((ScheduleSelection)restoredData);
        }
        return false;
    }

    protected void updateProviderSection() {
        providerImageLoading.setVisibility(View.GONE);
        if(scheduleState.providerInfo != null && scheduleState.providerInfo.getProviders().getItems().size() != 0) {
            restoreSavedSelection();
            providerContainer.setFocusable(true);
            providerContainer.setClickable(true);
            
        }
        else {
            providerNameText.setText(R.string.wp_locationandprovider_cannotscheduleforreason);
            providerLocationText.setText("");
            providerContainer.setFocusable(false);
            providerContainer.setClickable(false);
        }
    }

    protected boolean updateReasonSelection() {
        //Updating the reason just makes sure the text view is using the right information
        if(scheduleState.schedulingInfo.isAllowed() && scheduleState.reasons.size() != 0) {
            // A negative index means no reason chosen yet; the saved reason ID is tried, then the
            // first reason.
            if(reasonIndex < 0) {
                //Restore the saved reason for visit
                String key = AppPreferences.buildTokenPrefix() + "Preference_Scheduling_Reason";
                String savedReasonId = AppPreferences.getString(key, "");
                if(savedReasonId.length() > 0) {
                    Category category = new Category();
                    category.setId(savedReasonId);
                    // Matching relies on Category equality by ID, since a new Category holding
                    // only the saved ID is searched for.
                    reasonIndex = scheduleState.reasons.indexOf(category);
                }
                //Just set a default of the first one otherwise
                if (reasonIndex < 0) {
                    reasonIndex = 0;
                }
            }

            //Update the reason for visit text
            String description = scheduleState.reasons.get(reasonIndex).toString();
            reasonText.setText(description);

            reasonLoadingView.setVisibility(View.GONE);
            reasonsLoaded = true;
            return true;
        }
        else {
            //The reason for visit is not allowed now
            showWarningDialog(R.string.wp_reasonforvisit_empty);
        }
        return false;
    }

    @Override
    protected void prepareContent() {
        setTitle(BaseFeatureType.SCHEDULE_APPOINTMENT.getName(this));
        IPETheme theme = ContextProvider.getTheme();
        TextView header = findViewById(R.id.ScheduleStart_Header);
        header.setText(CustomStrings.lookupString(this, CustomStrings.StringType.SCHEDULE_HEADER));

        reasonText = findViewById(R.id.ScheduleStart_ReasonForVisitValue);
        providerNameText = findViewById(R.id.ScheduleStart_LocationProviderValue);
        providerLocationText = findViewById(R.id.ScheduleStart_LocationProviderLocation);
        findTimesButton = findViewById(R.id.ScheduleStart_FindAvailableTimes);
        findTimesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFindAvailableTimes(view);
            }
        });

        reasonLoadingView = findViewById(R.id.ScheduleStart_ReasonForVisitLoading);
        providerImageView = findViewById(R.id.ScheduleStart_LocationProviderImage);
        providerImageLoading = findViewById(R.id.ScheduleStart_LocationProviderImageLoading);
        providerContainer = findViewById(R.id.ScheduleStart_LocationProviderContainer);
        reasonText.setText(R.string.wp_loadingdialog_general);
        reasonLoadingView.setVisibility(View.VISIBLE);

        if (theme != null) {
            findViewById(R.id.ScheduleStart_Content).setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
            TextView token = findViewById(R.id.ScheduleStart_ReasonForVisitHeader);
            token.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            token = findViewById(R.id.ScheduleStart_LocationProviderHeader);
            token.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            header.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
        }
        // Starts the provider area in its loading state with the button disabled until data
        // arrives.
        resetProviderSelection();
    }

    protected void loadProviders(boolean forceUpdate) {
        // Without a reason, no visit types or providers can be requested, so only the screen is
        // refreshed.
        if(reasonIndex < 0) {
            // Just update the screen for now.
            updateProviderSection();
            return;
        }
        //The visit information for the current reason for visit must be loaded first.
        if(scheduleState.visitTypes == null || !scheduleState.visitTypes.getResource().isCanSchedule()) {
            //This reason is disabled for scheduling, we can't provide a selection right now
            providerImageLoading.setVisibility(View.GONE);
            showMessage(R.string.wp_locationandprovider_cannotscheduleforreason);
            return;
        }
        //Here we want to update and replace the information we have.
        if (scheduleState.providerInfo == null || forceUpdate) {
            //Clear the current provider selection
            resetProviderSelection();

            //First we need to load a list of the providers
            CustomAsyncTask<SchedulingInfoParser> task = new CustomAsyncTask<>(this, new Callback<SchedulingInfoParser>() {
                @Override
                public void onFailure(ServerResponse error) {
                    handleErrorResult(error, false);
                }

                @Override
                public void onSuccess(SchedulingInfoParser result) {
                    scheduleState.providerInfo = result;
                    updateProviderSection();
                }
            });
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2011_Service);
            task.setShowLoading(false);
            task.getObject("scheduling/providers", new String[]{
                    scheduleState.schedulingInfo.getReasons().getItems().get(reasonIndex).getId()},
                    SchedulingInfoParser.class,
                    "SchedulingInfoParser");
        }
        else {
            updateProviderSection();
        }
    }

    protected void loadVisitTypes(boolean forceUpdate) {

        // Skips the visit type request when no reason is chosen or types are cached and no refresh
        // is forced, moving on to providers.
        if(reasonIndex < 0 || (scheduleState.visitTypes != null && !forceUpdate)) {
            loadProvidersDefault();
            return;
        }
        //Clear the current provider selection
        resetProviderSelection();

        CustomAsyncTask<SchedulingPreferences> task = new CustomAsyncTask<>(this, new Callback<SchedulingPreferences>() {
            @Override
            public void onFailure(ServerResponse error) {
                handleErrorResult(error, false);
            }

            @Override
            public void onSuccess(SchedulingPreferences result) {
                scheduleState.visitTypes = result;
                //Start our next step.
                loadProviders(forceUpdate);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2011_Service);
        task.setShowLoading(false);
        task.getObject("scheduling/visitTypes", new String[]{scheduleState.schedulingInfo.getReasons().getItems().get(reasonIndex).getId()},
                SchedulingPreferences.class, "VisitTypeInformation");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    public void onFindAvailableTimes(View view) {
        if(isButtonEnabled) {
            savePreferences();
            //Just build out the list of selected locations and go.
            HashMap<String, ArrayList<String>> selectedProviders = new HashMap<>(1);
            selectedProviders.put(scheduleState.selectedProvider.getId(),
                    new ArrayList<String>(scheduleState.selectedProvider.getDepartmentIds().size()));
            //Just go through the centers and pick out the ones that we have
            ArrayList<Department> locations = scheduleState.providerInfo.getDepartments().getItems();
            for (String locationId : scheduleState.selectedProvider.getDepartmentIds()) {
                // Assumes every location of the selected provider appears in the department list;
                // an ID not found there gives index -1 and get throws.
                Department location = locations.get(locations.indexOf(new Department(locationId)));
                // Only locations at the selected center are sent on to the slot search.
                if (centerId.equals(location.getCenter().getId())) {
                    selectedProviders.get(scheduleState.selectedProvider.getId()).add(locationId);
                }
            }

            Intent intent = SlotsViewActivity.createIntent(this, selectedProviders,
                    scheduleState.visitTypes.getResource().getAllowedStartDate(),
                    scheduleState.visitTypes.getResource().getAllowedEndDate(),
                    scheduleState.schedulingInfo.getReasons().getItems().get(reasonIndex).getNumericId(),
                    scheduleState.selectedProvider,
                    origin);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        else {
            //Inform the user that they need to make a selection
            showMessage(R.string.wp_locationandprovider_selectprovider);
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @SuppressLint("InflateParams")
    public void onProviderLocation(View view) {
        if(providersLoaded) {
            //Initialize / reset the provider map for the dialog
            int selectedPosition = populateProviderMap(providersByCategory);

            // The dialog is built once and reused; a reason change sets it to null so it is
            // rebuilt.
            if (providerDialog == null) {
                AlertDialog.Builder popup = new AlertDialog.Builder(this);
                View contentView = getLayoutInflater().inflate(R.layout.wp_sch_location_and_provider, null);
                popup.setCancelable(true);

                locationAdapter = new SectionedAdapter(this);
                locationListView = contentView.findViewById(R.id.LocationAndProvider_List);
                locationListView.setAdapter(locationAdapter);
                locationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        scheduleState.selectedProvider = (Provider) locationAdapter.getItem(position);

                        providerId = scheduleState.selectedProvider.getId();
                        int itemCount = 0;
                        // Maps a flat row back to its center by walking sections in the same key
                        // order used to build the adapter; each section spans its providers plus
                        // one header row, so with sizes 3 and 2, row 5 falls in the second
                        // section.
                        for (Category category : providersByCategory.keySet()) {
                            //Add one for the section header;
                            itemCount += providersByCategory.get(category).size() + 1;
                            if (itemCount > position) {
                                centerId = category.getId();
                                break;
                            }
                        }

                        updateProviderSection();
                        providerDialog.dismiss();
                    }
                });

                popup.setView(contentView);
                providerDialog = popup.create();
            }

            // Sections are rebuilt each time in the map's key order, which the row math above
            // depends on.
            locationAdapter.clearSections();
            for (Category category : providersByCategory.keySet()) {
                locationAdapter.addSection(category.getName(), new ProviderListAdapter(this,
                        providersByCategory.get(category)));
            }
            locationAdapter.notifyDataSetChanged();

            providerDialog.show();
            // Setting the checked row after show lets the list scroll to the selection once laid
            // out.
            if (selectedPosition != ListView.INVALID_POSITION) {
                locationListView.setItemChecked(selectedPosition, true);

                locationListView.setSelectionFromTop(selectedPosition, 80);
            } else {
                locationListView.clearChoices();

                locationListView.setSelectionFromTop(0, 0);
            }
        }
    }

    @SuppressLint("InflateParams")
    public void onReasonForVisit(View view) {
        if (reasonsLoaded) {
            if (reasonDialog == null) {
                //Create the dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);

                builder.setTitle(R.string.wp_reasonforvisit_title);
                reasonDialog = builder.create();

                //Add our custom view to the dialog
                LayoutInflater inflater = reasonDialog.getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.wp_sch_reason_for_visit, null);

                TextView instructionNote = dialogView.findViewById(R.id.ReasonForVisit_Instructions);
                instructionNote.setText(CustomStrings.lookupString(this,
                        CustomStrings.StringType.SCHEDULE_REASON_FOR_VISIT_NOTE));

                SingleChoiceAdapter<Category> adapter =
                        new SingleChoiceAdapter<>(this, scheduleState.reasons);
                ListView reasonList = dialogView.findViewById(R.id.ReasonForVisit_Reasons);
                reasonList.setAdapter(adapter);
                reasonList.setItemChecked(reasonIndex, true);
                reasonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Reselecting the same reason keeps the loaded data; a new reason drops
                        // the provider dialog and forces a reload of visit types and providers.
                        if (position != reasonIndex) {
                            //The selected reason has changed invalidate the provider dialog
                            providerDialog = null;
                            reasonIndex = position;
                            if(updateReasonSelection()) {
                                loadVisitTypes(true);
                            }
                        }
                        // The provider is cleared by resetProviderSelection during reloads, so
                        // this only enables the button when one is still selected.
                        if(scheduleState.selectedProvider != null) {
                            setFindTimesEnabled(true);
                        }
                        reasonDialog.dismiss();
                    }
                });
                reasonDialog.setView(dialogView);
                reasonDialog.setOwnerActivity(this);
            }
            reasonDialog.show();
        }
    }

    @Override
    protected void onRestoreState(Bundle myBundle) {
        isButtonEnabled = myBundle.getBoolean("is_button_enabled");
        reasonIndex = myBundle.getInt("reason_for_visit_index");
        providerId = myBundle.getString("ser_id");
        centerId = myBundle.getString("center_id");
    }
}
