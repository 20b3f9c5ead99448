/*
 * Shows a searchable list of time zones and hands the chosen one back to a ReminderDetailFragment
 * target. onViewCreated wires the views and adapter, then loads zones once from the web service.
 * applyZones keeps only ids that java.util.TimeZone knows and flags the current zone and the
 * initial zone, then sorts. Typing in the search box narrows the adapter's list through
 * filterZones. Picking a row closes the screen and applies the zone to the target only if it
 * differs from the initial zone. The fragment and TimeZoneAdapter share state: the adapter asks
 * the fragment for the initial and current zones on every bind.
 */
package com.brivitra.patientengagement.todo.reminders;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.component.TodoWebServiceProvider;
import com.brivitra.patientengagement.todo.models.response.TimeZonesResponse;
import com.brivitra.patientengagement.todo.models.TimeZoneInfo;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

public class TimeZoneSelectionFragment extends Fragment {

    /**
     * Built with this fragment so rows can call back into onZoneSelected and read the initial and
     * current zones.
     */
    private TimeZoneAdapter adapter = new TimeZoneAdapter(this);
    private boolean currentFound = false;
    private TimeZoneInfo initialTimeZone;
    private TimeZoneInfo currentTimeZone;

    private View loadingView;
    private TextView emptyView;
    private EditText searchBox;
    private View listContainer;
    private RecyclerView listView;
    /**
     * Every zone accepted by applyZones, sorted. It is the base list that filterZones restarts
     * from when a query no longer extends the previous one.
     */
    private ArrayList<TimeZoneInfo> allTimeZones = new ArrayList<>();
    private String searchQuery = "";
    /**
     * Set after the web call ends, whether it succeeded or failed, so a recreated view shows the
     * cached result instead of fetching again.
     */
    private boolean zonesLoaded = false;
    private static String timeZoneTitleArgKey = "ToDo.reminders.TimeZoneSelectionHostFragment.selectedTimeZoneTitle";
    private View rootView;

    private ArrayList<TimeZoneInfo> getZones() {
        return adapter.getItems();
    }

    /**
     * Passing true lets accessibility services see the root and moves focus to it. Passing false
     * hides the root and all its descendants from them, which onStop does when the screen goes
     * away.
     */
    private void setRootAccessible(boolean focus){
        if(focus){
            if(rootView != null){
                rootView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                rootView.requestFocus();
            }
        }else{
            if(rootView != null){
                rootView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
        }
    }

    /**
     * The zone is stored both as a field and, by title, in the arguments. After the system
     * recreates the fragment only the arguments survive, so getInitialZone rebuilds the zone from
     * that title.
     */
    public static TimeZoneSelectionFragment newInstance(PatientContext patientContext, Fragment targetFragment, TimeZoneInfo timeZone) {
        TimeZoneSelectionFragment fragment = newInstanceWithContext(patientContext, timeZone.getTitle());
        fragment.setInitialZone(timeZone);
        return fragment;
    }

    private static TimeZoneSelectionFragment newInstanceWithContext(PatientContext patientContext, String timeZoneTitle) {
        TimeZoneSelectionFragment fragment = new TimeZoneSelectionFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        args.putString(timeZoneTitleArgKey, timeZoneTitle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The loading view stays up until a listener sets zonesLoaded. Nothing is requested when there
     * is no patient context or patient.
     */
    private void fetchZones() {
        showLoading();
        if (getPatientContext() != null && getPatientContext().getPatient() != null) {
            TodoWebServiceProvider.getInstance().getTimeZoneList(getPatientContext()).setCompleteListener(new OnWebServiceCompleteListener<TimeZonesResponse>() {
                @Override
                public void onWebServiceComplete(TimeZonesResponse input) {
                    // applyZones fills allTimeZones, which then becomes the adapter's list itself
                    // rather than a copy.
                    applyZones(input.getTimeZones());
                    setZones(allTimeZones);
                    zonesLoaded = true;
                    updateVisibility();
                }
            }).setErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException exception) {
                    // On failure the list stays empty, so updateVisibility shows the empty-list
                    // message under the error toast.
                    ToastUtil.makeText(getActivity(), R.string.wp_generic_servererror, Toast.LENGTH_LONG).show();
                    zonesLoaded = true;
                    updateVisibility();
                }
            }).run();
        }
    }

    private void showOrFetchZones() {
        if (zonesLoaded) {
            updateVisibility();
        } else {
            fetchZones();
        }
    }

    private void setZones(ArrayList<TimeZoneInfo> zones) {
        adapter.setItems(zones);
        adapter.notifyDataSetChanged();
    }

    private void applyZones(ArrayList<TimeZoneInfo> timeZones) {
        TimeZoneInfo currentTimeZone = ToDoUtils.currentZonedTime();
        List<String> availableZoneIds = Arrays.asList(TimeZone.getAvailableIDs());

        for (TimeZoneInfo timeZone : timeZones) {

            // Zones whose title is not a java.util.TimeZone id are dropped entirely, so they can
            // never be flagged or shown.
            if (availableZoneIds.contains(timeZone.getTitle())) {
                allTimeZones.add(timeZone);

                if (timeZone.equals(currentTimeZone)) {
                    timeZone.setUserSelected(true);
                    this.currentTimeZone = timeZone;
                    currentFound = true;
                }

                // The initial zone is flagged preferred independently of the current-zone match,
                // so one row may carry both flags.
                if (timeZone.equals(getInitialZone())) {
                    timeZone.setPreferred(true);
                }
            }
        }

        // Fallback match by long name when no title matched exactly; the first entry with the same
        // long name wins.
        if (!currentFound) {
            for (TimeZoneInfo timeZone : allTimeZones) {
                if (timeZone.getLongName().equals(currentTimeZone.getLongName())) {
                    timeZone.setUserSelected(true);
                    currentFound = true;
                    this.currentTimeZone = timeZone;
                    break;
                }
            }
        }

        // Last fallback: the first zone with the same UTC offset is treated as current. For
        // example, a current offset equal to one of several listed zones' offsets selects
        // whichever comes first in input order, since sorting happens after.
        if (!currentFound) {
            for (TimeZoneInfo timeZone : allTimeZones) {
                if (timeZone.getUtcOffset() == currentTimeZone.getUtcOffset()) {
                    timeZone.setUserSelected(true);
                    currentFound = true;
                    this.currentTimeZone = timeZone;
                    break;
                }
            }
        }

        // Sorting uses TimeZoneInfo's own ordering and runs after flagging, so the flags travel
        // with their objects.
        Collections.sort(allTimeZones);
    }

    private void setInitialZone(TimeZoneInfo initialTimeZone){
        this.initialTimeZone = initialTimeZone;
    }

    /**
     * Does nothing before the load finishes, so showLoading's state is kept while the request is
     * pending.
     */
    private void updateVisibility() {
        if (!zonesLoaded) {
            return;
        }

        loadingView.setVisibility(View.GONE);
        // getZones reads the adapter's list, which at load time is allTimeZones.
        if (getZones().isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            listContainer.setVisibility(View.GONE);
            emptyView.setText(R.string.wp_todo_timezonelist_empty);
        } else {
            listContainer.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        listContainer.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Only a ReminderDetailFragment target is served; any other target leaves the screen open.
     */
    public void onZoneSelected(TimeZoneInfo selectedTimeZone) {
        Fragment targetFragment = getTargetFragment();
        if(targetFragment instanceof ReminderDetailFragment) {
            ReminderDetailFragment reminderDetailFragment = (ReminderDetailFragment) targetFragment;
            InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden before the back stack is popped, while this fragment's view
            // still supplies a window token.
            inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            reminderDetailFragment.onTimeZoneSelectionFinished();
            getFragmentManager().popBackStackImmediate();
            // Choosing the zone the screen opened with just closes the screen without applying
            // anything.
            if(!selectedTimeZone.equals(getInitialZone())) {
                reminderDetailFragment.applyTimeZone((selectedTimeZone));

            }
        }
    }

    public PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    public void filterZones(String query) {
        // When the new query extends the previous one, for example "am" after "a", the already
        // filtered adapter list is narrowed further. Any other change, such as deleting to "a",
        // starts again from allTimeZones. The filtered result is always a new list, so
        // allTimeZones itself is never trimmed.
        ArrayList<TimeZoneInfo> zones = query.length() > searchQuery.length() && query.startsWith(searchQuery) ? adapter.getItems() : allTimeZones;
        searchQuery = query;
        ArrayList<TimeZoneInfo> filteredZones = new ArrayList<>();
        for (TimeZoneInfo zone : zones) {
            String standardName = zone.getLongName().toLowerCase();
            String cityName = zone.getCityName().toLowerCase();
            String gmtOffset = zone.getGmtOffsetName().toLowerCase();
            // The match is a case-insensitive substring test on long name, city or GMT offset
            // text. The current and preferred zones are always kept, so their headers and the
            // adapter's header count stay valid while searching.
            if (standardName.contains(query.toLowerCase()) ||
                    cityName.contains(query.toLowerCase()) ||
                    gmtOffset.contains(query.toLowerCase()) ||
                    zone.isUserSelected() ||
                    zone.isPreferred()) {
                filteredZones.add(zone);
            }
        }
        setZones(filteredZones);
    }

    /**
     * Before a load has matched a list entry, this falls back to a freshly computed current zone.
     */
    public TimeZoneInfo getCurrentZone() {
        if (currentTimeZone != null) {
            return currentTimeZone;
        }
        return ToDoUtils.currentZonedTime();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(R.string.wp_todo_title_notificationtimezone);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.wp_cpn_time_zone_selection_fragment, container, false);
        // The organization background colour is applied only when the organization context,
        // organization and theme are all present.
        if (ContextProvider.getInstance().getOrganizationContext() != null && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null && ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme() != null) {
            IPEOrganization organization = ContextProvider.getInstance().getOrganizationContext().getOrganization();
            rootView.setBackgroundColor(organization.getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.wp_todo_title_notificationtimezone);
    }

    /**
     * The target is told selection finished on every stop, including leaving with back without
     * picking a zone.
     */
    @Override
    public void onStop() {
        super.onStop();
        Fragment targetFragment = getTargetFragment();
        if(targetFragment instanceof ReminderDetailFragment) {
            ReminderDetailFragment reminderDetailFragment = (ReminderDetailFragment) targetFragment;
            reminderDetailFragment.onTimeZoneSelectionFinished();
        }
        this.setRootAccessible(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingView = view.findViewById(R.id.wp_time_zone_list_loading);

        emptyView = view.findViewById(R.id.wp_time_zone_emptyView);

        searchBox = view.findViewById(R.id.wp_time_zone_searchbox);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
                // no action
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // Filtering runs on each text change, so every keystroke rebuilds the adapter
                // list.
                filterZones(sequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
                //no action
            }
        });

        listContainer = view.findViewById(R.id.wp_time_zone_list_container);
        listView = view.findViewById(R.id.wp_time_zone_list);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(adapter);

        // The adapter is attached before loading so the list updates as soon as zones arrive.
        showOrFetchZones();
        this.setRootAccessible(true);
    }

    /**
     * With no stored zone, the title saved in the arguments is used, and "GMT" if there is none.
     */
    public TimeZoneInfo getInitialZone() {
        if (initialTimeZone != null) {
            return initialTimeZone;
        }
        String timeZoneInfo = "GMT";
        if (getArguments() != null && getArguments().containsKey(timeZoneTitleArgKey)) {
            timeZoneInfo = getArguments().getString(timeZoneTitleArgKey);
        }
        return new TimeZoneInfo(timeZoneInfo);
    }
}
