/*
 * Loads the patient's medications from the server and shows them in a ViewPager, with one tab per
 * organization when there are several. onViewCreated looks up the views and calls loadMedications,
 * which picks one of four request formats based on session features. Each success callback fills
 * the medications list, sets loaded and calls onMedicationsLoaded, which hides the loading view
 * and builds the tabs and then the pager. setupTabs must come first because, for right-to-left
 * layouts, it reverses medications in place; the pager adapter and its start index are then built
 * from that reversed order. Request errors go to the host activity's handleErrorResult.
 */
package epic.mychart.android.library.medications;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.google.android.material.tabs.TabLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.ClinicalInfoResponse;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.AndroidCompat;
import epic.mychart.android.library.utilities.Callback;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.ThemeUiUtil;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows the medication lists in a view pager, with one tab per organization.
 */
public class MedicationsTabFragment extends Fragment {
    /**
     * Holds the most recently parsed response from whichever request path ran.
     */
    private MedicationListParser medicationResponse;

    private View loadingView;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    // True, if the user is viewing the app in at one of several RTL languages. False, otherwise.
    private boolean rightToLeft;
    /**
     * Read from the 2014 feature flag in onCreate. It selects the third request path in
     * loadMedications.
     */
    private boolean medicationsServiceAvailable;
    /**
     * Set by every success callback before onMedicationsLoaded runs, and exposed through isLoaded.
     */
    private boolean loaded;
    private boolean h2gEnabled;
    /**
     * Each success callback fills this list. setupTabs may reverse it in place, and the pager
     * adapter is given this same list object.
     */
    private List<CommunityMedication> medications = new ArrayList<>();
    private MyChartActivity activity;
    /**
     * Replaced by the organizations of the h2g response. It is used to append placeholder pages,
     * to mark tabs with the error icon, and is passed to each page as its failed-organization
     * list.
     */
    private List<OrganizationInfo> organizations = new ArrayList<>();
    private FragmentManager childFragmentManager;
    /**
     * Builds one custom tab per CommunityMedication and wires tab selection to the pager. The
     * selected color defaults to black and is replaced by the theme's branded color when a theme
     * exists.
     */
    private void setupTabs(){
        int selectedTabTextColor = AndroidCompat.getColorCompat(getContext(), R.color.wp_Black);
        IPETheme theme = ContextProvider.getTheme();
        if(theme != null){
            selectedTabTextColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TAB_BAR_SELECTED_ITEM_COLOR);
        }
        //Only create tabs if h2g enabled and there are more then 1 community medications.
        if(h2gEnabled && medications.size() > 1){
            // Existing tabs are cleared first so that a repeated call does not duplicate them.
            tabLayout.removeAllTabs();
            int defaultPosition = 0;
            tabLayout.setBackground(ThemeUiUtil.getBackgroundDrawable(activity));
            tabLayout.setSelectedTabIndicatorColor(selectedTabTextColor);//set the color of selected tab underline color

            //If RTL language, start at last index.  If LTR language, start at 0th index
            if (rightToLeft) {
                // With organizations A, B and C, the list becomes C, B, A and the default position
                // is 2, which is A. The first organization therefore appears rightmost and
                // selected.
                Collections.reverse(medications);
                defaultPosition = medications.size()-1;
            }

            for(int i = 0; i < medications.size(); i++){
                //inflate custom layout for tab
                TabLayout.Tab newTab = tabLayout.newTab();
                LinearLayout tabView = (LinearLayout) LayoutInflater.from(activity)
                        .inflate(R.layout.wp_med_medications_tab, tabLayout, false);
                TextView lblOrgName = tabView.findViewById(R.id.wp_medications_tabbar_text);
                ImageView imgLogo = tabView.findViewById(R.id.wp_medications_tabbar_icon);
                ImageView imgUnprocessed = tabView.findViewById(R.id.wp_medications_tabbar_h2g_error);
                CommunityMedication model = medications.get(i);
                OrganizationInfo organizationInfo = model.getOrganizationInfo();
                lblOrgName.setText(organizationInfo.getOrganizationName());
                CommunityUtil.loadOrganizationImage(getContext(), organizationInfo, imgLogo);
                // Shows the error icon on this tab when the organization appears in organizations.
                applyFailedOrgIndicator(organizationInfo, imgUnprocessed);
                newTab.setCustomView(tabView);
                tabLayout.addTab(newTab);
            }
            // The selection listener is added only after the tabs exist, so the starting tab's
            // title is colored here by hand.
            if(tabLayout != null){
                TabLayout.Tab tab = tabLayout.getTabAt(defaultPosition);
                View tabView = tab != null ? tab.getCustomView() : null;
                TextView title = tabView != null ? (TextView)(tabView.findViewById(R.id.wp_medications_tabbar_text)) : null;
                if(title != null){
                    title.setTextColor(selectedTabTextColor);
                }
            }
            updateTabWidths();
            // set local variable to be final so anonymous class can access the value
            final int finalSelectedTabTextColor = selectedTabTextColor;
            // Selecting a tab recolors its title and moves the pager to it, while unselected
            // titles return to the normal tab color. Together with the page listener added in
            // setupViewPager, this keeps tabs and pages in step.
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    View customView = tab.getCustomView();
                    if (customView == null) {
                        return;
                    }

                    TextView tabText = customView.findViewById(R.id.wp_medications_tabbar_text);
                    tabText.setTextColor(AndroidCompat.getColorCompat(MedicationsTabFragment.this.getContext(), R.color.wp_TabBarItemColor));
                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    View customView = tab.getCustomView();
                    if (customView == null) {
                        return;
                    }

                    TextView tabText = customView.findViewById(R.id.wp_medications_tabbar_text);
                    tabText.setTextColor(finalSelectedTabTextColor);
                    int tabPosition = tab.getPosition();
                    if (MedicationsTabFragment.this.viewPager != null) {
                        MedicationsTabFragment.this.viewPager.setCurrentItem(tabPosition);
                    }
                }
            });
        }else{
            tabLayout.setVisibility(View.GONE);
        }

    }
    /**
     * Uses the child fragment manager because the pages are fragments nested inside this one.
     */
    private void setupViewPager(){
        MedicationsPagerAdapter adapter = new MedicationsPagerAdapter(childFragmentManager, medications, organizations);
        viewPager.setAdapter(adapter);
        // Keeps up to two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);
        IPETheme theme = ContextProvider.getTheme();
        if(theme != null){
            viewPager.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
        viewPager.setVisibility(View.VISIBLE);
        // Swiping pages updates the tab selection.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));//Add attachListener viewpager change

        //If RTL language start at last index. If LTR language start at 0th index.
        int startIndex = rightToLeft ? (adapter.getCount() - 1) : 0;
        viewPager.setCurrentItem(startIndex);
    }

    /**
     * Writes a GetMedicationsRequest in the 2016 namespace, with addPatientEntered fixed to "0".
     */
    private static String buildMedicationsRequest() throws IOException {
        XmlWriter out = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2016_Service);
        out.startDocument();
        out.startDefaultTag("GetMedicationsRequest");
        out.writeElement("addPatientEntered", "0");
        out.endDefaultTag("GetMedicationsRequest");
        out.endDocument();
        return out.toString();
    }

    /**
     * Writes the same request in the 2017 namespace and adds showExternal. The only caller passes
     * true.
     */
    private static String buildMedicationsRequestWithExternal(boolean showExternal) throws IOException {
        XmlWriter out = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2017_Service);
        out.startDocument();
        out.startDefaultTag("GetMedicationsRequest");
        out.writeElement("addPatientEntered", "0");
        out.writeElement("showExternal", Boolean.toString(showExternal));
        out.endDefaultTag("GetMedicationsRequest");
        out.endDocument();
        return out.toString();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The screen width changes on rotation, so the tab widths are computed again.
        updateTabWidths();
    }

    /**
     * Updates the width of each tab to fill the entire screen as if they were all one tab on the screen
     */
    private void updateTabWidths(){
        if (tabLayout != null) {
            tabLayout.post(new Runnable() {
                @Override
                public void run() {
                    // The posted runnable may run after the fragment has detached, when
                    // getResources would fail.
                    if(getContext() == null){
                        return;
                    }
                    float desiredTabWidth = 104; // dp value
                    desiredTabWidth = ThemeUiUtil.dpToPx(getContext(), desiredTabWidth);
                    int computedWidth = Math.round(ThemeUiUtil.computeSnapWidth(getResources().getDisplayMetrics().widthPixels, desiredTabWidth, medications.size(), true));
                    for (int i = 0; i < tabLayout.getTabCount(); i++) {
                        TabLayout.Tab tab = tabLayout.getTabAt(i);
                        if (tab != null && tab.getCustomView() != null && tab.getCustomView().getLayoutParams() != null) {
                            tab.getCustomView().getLayoutParams().width = computedWidth;
                        }
                    }
                    if (tabLayout.getTabCount() * computedWidth <= getResources().getDisplayMetrics().widthPixels)
                        tabLayout.setTabMode(TabLayout.MODE_FIXED);
                    else
                        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                }
            });
        }
    }
    /**
     * Used by the non-h2g paths. All returned medications are wrapped in a single
     * CommunityMedication whose new OrganizationInfo is marked not external, and each medication
     * is stamped with that organization. The list always ends with exactly one entry, so setupTabs
     * hides the tab bar.
     */
    private void populateMedications(List<CommunityMedication> medications, MedicationListParser response){
        medications.clear();
        OrganizationInfo organization = new OrganizationInfo();
        CommunityMedication model = new CommunityMedication(response.getMedications().getObjectList(), response.isPossiblyFiltered(), organization);
        model.getOrganizationInfo().setExternalFromText("false");
        for(epic.mychart.android.library.medications.Medication med : response.getMedications().getObjectList()){
            med.setOrganization(model.getOrganizationInfo());
        }
        medications.add(model);
    }
    /**
     * @return a new instance of this MedicationsTabFragment.
     */
    public static MedicationsTabFragment newInstance() {
        return new MedicationsTabFragment();
    }
    /**
     * Appends an empty CommunityMedication page for each organization in the list, skipping those
     * with the Dxr link type.
     */
    private void addCommunityMedications() {
        for (OrganizationInfo org : organizations) {
            if (org.getOrganizationLinkType() == PEOrganizationInfo.OrganizationLinkType.Dxr) {
                continue;
            }
            CommunityMedication communityMedication = new CommunityMedication();
            communityMedication.setOrganizationInfo(org);
            medications.add(communityMedication);
        }
    }
    /**
     * Shows the icon when the organization's id matches any entry in organizations, ignoring case,
     * and stops at the first match. Pages added by addCommunityMedications hold an organization
     * object taken from this same list, so they always match.
     */
    private void applyFailedOrgIndicator(OrganizationInfo currentOrganizationInfo, ImageView failedOrgIcon){
        for (OrganizationInfo failedOrgInfo : organizations) {
            if (failedOrgInfo.getOrganizationId().equalsIgnoreCase(currentOrganizationInfo.getOrganizationId())) {
                failedOrgIcon.setVisibility(View.VISIBLE);
                IPETheme theme = ContextProvider.getTheme();
                if (theme != null) {
                    failedOrgIcon.setColorFilter(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TAB_BAR_SELECTED_ITEM_COLOR));
                }
                break;
            }
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout direction comes from a resource boolean rather than from the view.
        rightToLeft = getResources().getBoolean(R.bool.wp_is_right_to_left);
        medicationsServiceAvailable = Session.hasFeature2014(AuthenticateResponse.Available2014Features.GetMedications);
        h2gEnabled = Session.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED);
        // The host activity is cast once here and used by every request callback for error
        // handling.
        activity = (MyChartActivity) getActivity();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wp_med_medications_viewpager, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Stored for setupViewPager, which runs later from a request callback.
        childFragmentManager = getChildFragmentManager();
        loadingView = view.findViewById(R.id.Medications_Loading);
        tabLayout = view.findViewById(R.id.wp_medications_tab_layout);
        viewPager = view.findViewById(R.id.wp_medications_viewpager);
        // A new request starts each time the view is created.
        loadMedications();
    }

    /**
     * If no medications came back, only the loading view is hidden and neither tabs nor pager are
     * built.
     */
    protected void onMedicationsLoaded() {
        loadingView.setVisibility(View.GONE);
        if(medications.size() > 0) {
            if (isLoaded()) {
                setupTabs();
                setupViewPager();
            }
        }

    }
    /**
     * Branches in priority order: h2g uses a 2017 POST that returns XML plus organizations;
     * PATIENT_FRIENDLY_NAME uses a 2016 POST that returns raw XML; the 2014 feature uses
     * getObject; otherwise the 2012 getList is used. Only the h2g path can produce more than one
     * page.
     */
    public void loadMedications() {
        if (h2gEnabled) {
            CustomAsyncTask medicationRequest = new CustomAsyncTask<ClinicalInfoResponse>(activity, new Callback<ClinicalInfoResponse>() {
                @Override
                public void onError(ServerResponse errorResponse) {
                    activity.handleErrorResult(errorResponse, true);
                }

                @Override
                public void onSuccess(ClinicalInfoResponse response) {
                    medicationResponse = XmlUtils.parseObject(response.getXmlContent(), "MedicationListResponse", MedicationListParser.class);
                    // The organizations must be replaced before addCommunityMedications reads
                    // them.
                    organizations  = response.getOrganizations();
                    loaded = true;
                    // The list is cleared before it is refilled, so a repeated load does not stack
                    // entries.
                    medications.clear();
                    medications.addAll(medicationResponse.getCommunityMedications());
                    addCommunityMedications();
                    onMedicationsLoaded();
                }
            });
            // Building the request body can throw IOException. Any exception is wrapped in a
            // ServerResponse and sent to the same handler as server errors.
            try {
                medicationRequest.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
                medicationRequest.setShowLoading(false);
                medicationRequest.setResponseClass(ClinicalInfoResponse.class);
                medicationRequest.postWithTimeout("ClinicalInfo/medications", buildMedicationsRequestWithExternal(true), Session.getLocalUserIndex());
            } catch (Exception e) {
                ServerResponse errorResponse = new ServerResponse();
                errorResponse.setException(e);
                activity.handleErrorResult(errorResponse, true);
            }
        } else if (Session.hasFeature2016(AuthenticateResponse.Available2016Features.PATIENT_FRIENDLY_NAME)) {
            CustomAsyncTask medicationRequest = new CustomAsyncTask<String>(activity, new Callback<String>() {
                @Override
                public void onError(ServerResponse errorResponse) {
                    activity.handleErrorResult(errorResponse, true);
                }

                @Override
                public void onSuccess(String response) {
                    medicationResponse = XmlUtils.parseObject(response, "MedicationListResponse", MedicationListParser.class);
                    loaded = true;
                    populateMedications(medications, medicationResponse);
                    onMedicationsLoaded();
                }
            });
            try {
                medicationRequest.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
                medicationRequest.setShowLoading(false);
                medicationRequest.postWithTimeout("ClinicalInfo/medications", buildMedicationsRequest(), Session.getLocalUserIndex());
            } catch (Exception e) {
                ServerResponse errorResponse = new ServerResponse();
                errorResponse.setException(e);
                activity.handleErrorResult(errorResponse, true);
            }
        } else if (medicationsServiceAvailable) {
            CustomAsyncTask medicationRequest = new CustomAsyncTask<MedicationListParser>(activity, new Callback<MedicationListParser>() {
                @Override
                public void onError(ServerResponse errorResponse) {
                    activity.handleErrorResult(errorResponse, true);
                }

                @Override
                public void onSuccess(MedicationListParser response) {
                    medicationResponse = response;
                    loaded = true;
                    populateMedications(medications, medicationResponse);
                    onMedicationsLoaded();
                }
            });
            // No try block is needed here because no request body is built.
            medicationRequest.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
            medicationRequest.setShowLoading(false);
            medicationRequest.getObject("medications", null, MedicationListParser.class, "MedicationListResponse");
        } else {
            CustomAsyncTask medicationRequest = new CustomAsyncTask<ServerListResult<epic.mychart.android.library.medications.Medication>>(activity, new Callback<ServerListResult<epic.mychart.android.library.medications.Medication>>() {
                @Override
                public void onError(ServerResponse errorResponse) {
                    activity.handleErrorResult(errorResponse, true);
                }

                @Override
                public void onSuccess(ServerListResult<epic.mychart.android.library.medications.Medication> response) {
                    // The plain list is wrapped in a parser object marked not filtered, so this
                    // path never shows the filter warning.
                    medicationResponse = new MedicationListParser();
                    medicationResponse.setMedications(response);
                    medicationResponse.setPossiblyFiltered(false);
                    loaded = true;
                    populateMedications(medications, medicationResponse);
                    onMedicationsLoaded();
                }
            });
            medicationRequest.setNamespace(CustomAsyncTask.Namespace.MyChart_2012_Service);
            medicationRequest.setShowLoading(false);
            medicationRequest.getList("medications", null, epic.mychart.android.library.medications.Medication.class, "Medication");
        }
    }
    protected boolean isLoaded() {
        return loaded;
    }
}
