/*
 * Shows the medication list for one encounter. The encounter context arrives in the fragment
 * arguments and is read in onCreate. onCreateView wires the views and, when an organization
 * exists, builds the adapter and applies theme colors. onViewCreated shows the loading view and
 * starts the web request: success fills the list or shows an empty message, and an error is
 * offered to the host before falling back to a toast. The list appears only if onCreateView
 * created the adapter, because showMedicationsList returns early without it.
 */
package com.brivitra.patientengagement.medications.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.medications.MedicationsWebServiceLocator;
import com.brivitra.patientengagement.medications.R;
import com.brivitra.patientengagement.medications.models.encounter.EncounterSpecificMedications;
import com.brivitra.patientengagement.medications.viewadapters.EncounterSpecificMedicationsRecyclerViewAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * Fragment to display a list of medications for an encounter
 */
public class EncounterSpecificMedicationsFragment extends Fragment{
    private static final String KEY_ENCOUNTER_CONTEXT = "com.brivitra.patientengagement.medications.fragments.EncounterSpecificMedicationsFragment.KEY_ENCOUNTER_CONTEXT";

    /**
     * Read once in onCreate; every later step gets it from this field.
     */
    private EncounterContext encounterContext;

    private View loadingView;
    private View warningView;
    private TextView bottomWarningTextView;
    private RecyclerView recyclerView;
    private TextView emptyListTextView;
    /**
     * Stays null when onCreateView returns early for a missing organization, and in that case no
     * list is ever shown.
     */
    private EncounterSpecificMedicationsRecyclerViewAdapter adapter;

    /**
     * Method to create and return an instance of EncounterSpecificMedicationsFragment
     * @return EncounterSpecificMedicationsFragment creates a new instance of EncounterSpecificMedicationsFragment
     * @param encounterContext the EncounterContext to use for this instance
     */
    public static EncounterSpecificMedicationsFragment newInstance(EncounterContext encounterContext) {
        EncounterSpecificMedicationsFragment encounterSpecificMedicationsFragment = new EncounterSpecificMedicationsFragment();
        Bundle args = new Bundle();
        // The context must be Parcelable so it survives in the arguments bundle when the fragment
        // is recreated.
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        encounterSpecificMedicationsFragment.setArguments(args);
        return encounterSpecificMedicationsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        encounterContext = getEncounterContextFromArguments();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_med_encounterspecific_list_fragment, container, false);

        recyclerView = view.findViewById(R.id.wp_recyclerview);
        // The list starts hidden; only showMedicationsList makes it visible, after data arrives.
        recyclerView.setVisibility(View.GONE); //hide the empty list by default

        emptyListTextView = view.findViewById(R.id.wp_emptylist_textview);
        loadingView = view.findViewById(R.id.wp_loadingview);
        bottomWarningTextView = view.findViewById(R.id.wp_bottom_warning_textview);
        warningView = view.findViewById(R.id.wp_warningview);

        // Without an organization there is no theme, so the adapter and colors are skipped and
        // only the bare views are returned.
        if (encounterContext == null || encounterContext.getOrganization() == null){
            return view;
        }

        IPETheme theme = encounterContext.getOrganization().getTheme();
        setupRecyclerView(theme);
        view.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        warningView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // If the context or encounter is missing, loadMedications sends no request and neither
        // callback fires, so the loading view stays visible.
        loadingView.setVisibility(View.VISIBLE);
        loadMedications(encounterContext, new OnWebServiceCompleteListener<EncounterSpecificMedications>() {
            @Override
            public void onWebServiceComplete(EncounterSpecificMedications response) {
                loadingView.setVisibility(View.GONE);
                showMedications(response, encounterContext);
            }
        }, new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException error) {
                loadingView.setVisibility(View.GONE);
                IComponentHost componentHost = null;
                // Only the context is checked as a host here, whereas getComponentHost looks at
                // the parent fragment first.
                if(getContext() instanceof IComponentHost){
                    componentHost = (IComponentHost)getContext();
                }

                // The host gets the first chance to handle the failure; the toast appears only
                // when there is no host or the host returns false.
                if(componentHost == null || !componentHost.handleWebServiceFailure(error)){
                    showGenericErrorAlert();
                }
            }
        });
    }

    private EncounterContext getEncounterContextFromArguments() {
        // Returns null when the arguments are missing or lack the key, which onCreateView and
        // loadMedications both tolerate.
        if (getArguments() != null && getArguments().containsKey(KEY_ENCOUNTER_CONTEXT)) {
            return getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }
        return null;
    }

    private void loadMedications(EncounterContext encounterContextIn, OnWebServiceCompleteListener<EncounterSpecificMedications> successCallback, OnWebServiceErrorListener errorCallback) {
        if (encounterContextIn != null && encounterContextIn.getEncounter() != null) {
            IWebService<EncounterSpecificMedications> webService = MedicationsWebServiceLocator.getService().createEncounterMedicationsRequest(encounterContextIn);
            // The encounter identifier and UCI are sent as request parameters, and each setter
            // returns the request, which allows the calls to be chained before run.
            webService.putParameter("NowEncounterCSN", encounterContextIn.getEncounter().getIdentifier())
                    .putParameter("NowEncounterUCI", encounterContextIn.getEncounter().getUci())
                    .setCompleteListener(successCallback)
                    .setErrorListener(errorCallback)
                    .run();
        }
    }

    private void showMedications(EncounterSpecificMedications encounterSpecificMedications, EncounterContext encounterContextIn) {
        // Guards against a callback arriving after the fragment has detached, when getContext is
        // null and getString could not be used.
        if (encounterContextIn == null || getContext() == null) {
            return;
        }

        // The filter warning and the list are decided separately, so the warning can show above an
        // empty message as well as above a list.
        if (encounterSpecificMedications != null && encounterSpecificMedications.isPossibleFilter()) {
            warningView.setVisibility(View.VISIBLE);
        } else {
            warningView.setVisibility(View.GONE);
        }

        if (encounterSpecificMedications != null && encounterSpecificMedications.hasMedications()) {
            emptyListTextView.setVisibility(View.GONE);
            showMedicationsList(encounterSpecificMedications);
        } else {
            // Proxy viewers see the patient's nickname in the empty message. A proxy context
            // without a patient falls through to the generic text.
            if(encounterContextIn.isProxy() && encounterContextIn.getPatient() != null) {
                emptyListTextView.setText(getString(R.string.wp_medications_encounterspecific_no_meds_label_proxy, encounterContextIn.getPatient().getNickname()));
            } else {
                emptyListTextView.setText(getString(R.string.wp_medications_encounterspecific_no_meds_label));
            }
            emptyListTextView.setVisibility(View.VISIBLE);
        }
    }


    private void showMedicationsList(EncounterSpecificMedications encounterSpecificMedications) {
        // A null adapter means setupRecyclerView never ran, either because there was no
        // organization or no context at view creation.
        if (adapter == null || getContext() == null) {
            return;
        }

        adapter.setMedications(getContext(), encounterSpecificMedications);
        adapter.notifyDataSetChanged();

        bottomWarningTextView.setText(getBannerText());
        bottomWarningTextView.setVisibility(View.VISIBLE);
        // Measures the banner at the parent's exact width with an unconstrained height, so its
        // height is known before layout runs.
        bottomWarningTextView.measure(View.MeasureSpec.makeMeasureSpec(((View)bottomWarningTextView.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Bottom padding equals the banner height plus 12 pixels, so the last row can scroll clear
        // of the banner. For example, a banner 48 pixels tall gives 60 pixels of padding.
        recyclerView.setPadding(0, 0, 0, bottomWarningTextView.getMeasuredHeight() + 12);
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void showGenericErrorAlert(){
        if(getContext() != null){
            Toast.makeText(getContext(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    private void setupRecyclerView(IPETheme ipeTheme) {
        if(getContext() == null){
            return;
        }


        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // The adapter starts with an empty medications object and is filled later by
        // showMedicationsList through setMedications.
        adapter = new EncounterSpecificMedicationsRecyclerViewAdapter(getContext(), encounterContext, new EncounterSpecificMedications(), getComponentHost(), this);

        recyclerView.setAdapter(adapter);

        if(ipeTheme != null){
            recyclerView.setBackgroundColor(ipeTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
    }

    private String getBannerText() {
        // Returns an empty banner when there is no context; otherwise the result is never blank,
        // because resource text replaces blank organization strings.
        if(encounterContext == null){
            return "";
        }

        IPEOrganization org = encounterContext.getOrganization();
        String bannerString = "";

        // The proxy branch needs a patient for the nickname. A proxy context without a patient
        // uses the non-proxy text.
        if(encounterContext.isProxy() && encounterContext.getPatient() != null){
            if(org != null){
                Map<String, String> stringMap = new HashMap<>();
                stringMap.put("PatientNickname", encounterContext.getPatient().getNickname());
                // The organization's proxy text is formatted with the nickname supplied under the
                // "PatientNickname" key.
                bannerString = org.formatCustomString(getContext(), IPEOrganization.OrganizationCustomString.MEDICATIONS_HOSPITAL_ADMISSION_BANNER_PROXY_TEXT, stringMap);
            }

            // Falls back to the built-in proxy text when there is no organization or its custom
            // string is blank.
            if (StringUtils.isBlank(bannerString)) {
                bannerString = getString(R.string.wp_medications_encounterspecific_administer_warning_label_proxy, encounterContext.getPatient().getNickname());
            }
        }else {
            if(org != null){
                bannerString = org.getCustomString(getContext(), IPEOrganization.OrganizationCustomString.MEDICATIONS_HOSPITAL_ADMISSION_BANNER_TEXT);
            }

            if (StringUtils.isBlank(bannerString)) {
                bannerString = getString(R.string.wp_medications_encounterspecific_administer_warning_label);
            }
        }
        return bannerString;
    }


    @Nullable
    private IComponentHost getComponentHost(){
        // Prefers the parent fragment as host, which is EncounterSpecificMedicationsParentFragment
        // when nested there, and otherwise uses the context.
        if(getParentFragment() instanceof IComponentHost){
            return (IComponentHost)getParentFragment();
        } else if(getContext() instanceof IComponentHost){
            return (IComponentHost)getContext();
        }
        return null;
    }
}
