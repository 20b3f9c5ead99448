/*
 * Shows one organization's medications as a card list on a pager page, together with an
 * admitted-patient banner, a possibly-filtered warning, an empty-state message and a refill
 * button. newInstance packs a CommunityMedication, the tab count and the failed-organization list
 * into arguments. onAttach reads session flags and creates the medications list, and onCreateView
 * unpacks the arguments. onViewCreated then runs setupList, which builds the adapter and the
 * button, before refreshContent fills the list and sets the banners. updateList clears and refills
 * the medications list in place, then notifies the adapter that was built with it. Row taps and
 * context menu choices index into that same list to open the detail screen or the refill list.
 */
package epic.mychart.android.library.medications;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.BottomButton;

import epic.mychart.android.library.R;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.ThemeUiUtil;

import java.util.ArrayList;
import java.util.List;

/*
 * MedicationListFragment
 * --------------------
 * Description:
 *      Shows the medication list of one organization, used in conjunction with MedicationsPagerAdapter
 */
public class MedicationListFragment extends MyChartFragment implements AdapterView.OnItemClickListener {

    /**
     * Set in onAttach from the session's refill permission, and cleared in onCreateView for
     * external organizations when h2g is on. It controls the refill button, the extra admitted
     * banner text and the context menu's refill item.
     */
    private boolean refillEnabled; // True, if rx refill is enabled for this MedicationListFragment

    private View rootView;
    private List<Medication> medications;
    private BottomButton refillButton;
    private MedicationCardAdapter medicationAdapter;
    private Context context;
    private CommunityMedication communityMedication;
    /**
     * Only ever set to true, by updateList when some medication can be refilled. The refill
     * button's click handler uses it to choose between opening the refill list and showing an
     * alert.
     */
    private boolean refillAvailable;
    /**
     * Starts empty and is replaced by the "FAILED_ORGS" argument in onCreateView. Entries are
     * matched to this page's organization by id.
     */
    private List<OrganizationInfo> failedOrganizations = new ArrayList<>();
    // True, if the patient is admitted (false, otherwise). Connected to the banner at the top of our screen
    private boolean admitted;
    private boolean h2gEnabled;
    /**
     * Read from the arguments with a default of 1. A value above 1, together with h2g, switches
     * the empty message to the organization-specific wording.
     */
    private int communityTabSize;

    /**
     * updateList must run first because it can make the refill button visible.
     * updateAdmittedBanner then hides the button for admitted patients; in the reverse order,
     * updateList would show the button again.
     */
    private void refreshContent() {
        updateList();
        updateAdmittedBanner();
    }

    private void updateAdmittedBanner() {
        PatientAccess patientAccess = Session.getCurrentPatientAccess();
        // The patient counts as admitted if either the session patient access says so or this
        // organization's medication data does.
        boolean patientAdmitted = (patientAccess != null && patientAccess.isAdmitted()) || admitted;
        TextView admittedBannerView = rootView.findViewById(R.id.Medications_AdmittedBanner);
        // We want to notify the user that they are admitted if that is the case and they have medications
        if (patientAdmitted && !medications.isEmpty()) {
            String admittedBannerText = getAdmittedWarning();
            if (refillEnabled) {
                admittedBannerText += "\n" + CustomStrings.lookupString(context, CustomStrings.StringType.RX_REFILL_ERROR_ADMITTED);
                // An admitted patient cannot request refills here, so the button is hidden even if
                // updateList just showed it.
                refillButton.setVisibility(View.GONE);
            }
            admittedBannerView.setText(admittedBannerText);
            admittedBannerView.setVisibility(View.VISIBLE);
        }
    }

    private String getAdmittedWarning() {
        // getString needs an attached fragment, so an empty warning is returned while the fragment
        // is detached.
        if (getContext() == null) {
            return "";
        }

        // For a proxy user, the nickname of the patient being viewed is inserted into the warning.
        if (Session.isCurrentProxy() && Session.getCurrentPatientAccess() != null) {
            return getString(R.string.wp_medications_admitted_dont_take_meds_warning_proxy, Session.getCurrentPatientAccess().getNickname());
        }

        return getString(R.string.wp_medications_admitted_dont_take_meds_warning);
    }

    /**
     * compare taken organization with failed organization list and find out if it is one of them or not
     *
     * @return boolean True, if taken organization is a match with failed organization.
     * False, otherwise.
     */
    private boolean isCommunityConnectionFailed(OrganizationInfo organizationInfo) {
        // Matches by organization id with case-sensitive equals. An empty failed list always
        // yields false.
        for (OrganizationInfo failedOrganized : failedOrganizations) {
            if (organizationInfo.getOrganizationId().equals(failedOrganized.getOrganizationId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param medications         medications of one organization to be displayed
     * @param communityTabSize    number of community tabs
     * @param failedOrganizations list of failed organization
     * @return an instance of Fragment which is attached with custom made param.
     */
    public static MedicationListFragment newInstance(CommunityMedication medications, int communityTabSize,
                                              List<OrganizationInfo> failedOrganizations) {
        MedicationListFragment fragment = new MedicationListFragment();
        Bundle args = new Bundle();
        // These keys must match the ones read back in onCreateView.
        args.putParcelable("MED_LIST", medications);
        args.putInt("MED_COMMUNITY_TAB_SIZE", communityTabSize);
        // The list is copied into an ArrayList because putParcelableArrayList accepts only that
        // type.
        args.putParcelableArrayList("FAILED_ORGS", new ArrayList<>(failedOrganizations));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Puts the message into the empty view, then hides both the list and the refill button so that
     * only the message is visible.
     */
    private void showEmptyView(String msg) {
        TextView emptyText = rootView.findViewById(R.id.Medications_EmptyView);
        emptyText.setText(msg);
        emptyText.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.Medications_MedicationHeadersList).setVisibility(View.GONE);
        refillButton.setVisibility(View.GONE);
    }

    private void setupList() {
        // The adapter gets the still-empty medications list and the flags as they stand now. For
        // that reason this must run after onCreateView has set admitted and possibly cleared
        // refillEnabled.
        medicationAdapter = new MedicationCardAdapter(context, medications, refillEnabled, admitted);

        refillButton = rootView.findViewById(R.id.Medications_Refill);
        refillButton.setText(CustomStrings.lookupString(getActivity(), CustomStrings.StringType.RX_REFILL_BUTTON_DESCRIPTION));

        final ListView medicationList = rootView.findViewById(R.id.Medications_MedicationHeadersList);
        // If the layout has no list, no click, empty-view or context menu wiring happens. The
        // refill button is still looked up and labelled.
        if (medicationList != null) {
            View emptyView = rootView.findViewById(R.id.Medications_EmptyView);
            medicationList.setEmptyView(emptyView);
            medicationList.setOnItemClickListener(this);
            medicationList.setAdapter(medicationAdapter);
            // The distance is given as 300 dp, converted to pixels for the current screen density.
            refillButton.attachToListView(medicationList, (int) ThemeUiUtil.dpToPx(context, 300));
            refillButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (refillAvailable) {
                        // Passing null opens the refill list without a preselected medication.
                        openRefillList(null);
                    } else {
                        displayOkAlertForFragment(R.string.wp_medicationrefill_listEmpty, 0, false);
                    }
                }
            });
            // setNestedScrollingEnabled and startNestedScroll exist on views only from API 21
            // (Lollipop).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                medicationList.setNestedScrollingEnabled(true);
                medicationList.startNestedScroll(0);
            }
            // Long-pressing a row then builds the menu in onCreateContextMenu.
            registerForContextMenu(medicationList);
        }
    }

    /**
     * Adds a one-shot layout listener that gives the list enough bottom padding to clear the
     * admitted banner. The listener removes itself first so that it runs only once. It measures
     * the banner at exactly the root's width with an unconstrained height. For example, a 120px
     * banner with 32px of double padding gives the list a 152px bottom padding.
     */
    private void addHeaderPaddingListener(final View rootView) {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        ListView listView = rootView.findViewById(R.id.Medications_MedicationHeadersList);
                        TextView bannerView = rootView.findViewById(R.id.Medications_AdmittedBanner);

                        if (bannerView != null && listView != null) {
                            bannerView.measure(View.MeasureSpec.makeMeasureSpec(rootView.getWidth(), View.MeasureSpec.EXACTLY),
                                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                            // The listener can fire after the fragment has detached, so the
                            // resource lookup is skipped when there is no context.
                            if (MedicationListFragment.this.getContext() == null || MedicationListFragment.this.getContext().getResources() == null) {
                                return;
                            }
                            int baseDoublePadding = MedicationListFragment.this.getContext().getResources().getDimensionPixelSize(R.dimen.wp_general_padding_double);
                            listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(),
                                    listView.getPaddingRight(), bannerView.getMeasuredHeight() + baseDoublePadding);
                        }
                    }
                }

        );
    }

    private void openMedicationDetail(Medication medication) {
        // The whole current list is stored in Session before either screen is launched.
        Session.setMedications(medications);

        Intent medicationIntent = new Intent(getActivity(), MedicationBodyActivity.class);
        medicationIntent.putExtra("Medication", medication);
        medicationIntent.putExtra("Organization", communityMedication.getOrganizationInfo());
        // The admitted flag travels under this full key, separate from the admission check used
        // for the banner.
        medicationIntent.putExtra(".medications.MedicationBodyActivity#isAdmittedForMedRefill", communityMedication.isAdmittedForMedRefill());

        startActivity(medicationIntent);
    }

    private void openRefillList(Medication selectedMedication) {
        Session.setMedications(medications);

        Intent intent = new Intent(getActivity(), MedRefillListActivity.class);
        if (selectedMedication != null) {
            intent.putExtra("SelectMedication", selectedMedication);
        }
        startActivity(intent);
    }

    /**
     * First refills the list from communityMedication and shows the filter warning if needed. It
     * then takes exactly one of three outcomes: a connection-failed message, an empty message, or
     * the populated list with the refill button state.
     */
    private void updateList() {
        medications.clear();
        medications.addAll(communityMedication.getMedications());
        // The filter warning is only ever shown here, never hidden.
        if (communityMedication.isPossiblyFiltered()) {
            // show banner
            TextView filterWarningBannerTextView = rootView.findViewById(R.id.Medications_FilterWarning);
            filterWarningBannerTextView.setVisibility(View.VISIBLE);
            IPETheme theme = ContextProvider.getTheme();
            if (theme != null) {
                filterWarningBannerTextView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
            }
        }
        // A failed connection wins over everything else: the failure message replaces the list
        // even if medications were returned.
        if (isCommunityConnectionFailed(communityMedication.getOrganizationInfo())) {
            showEmptyView(getString(R.string.wp_medicationbody_community_connection_failed_message));
        } else if (medications.isEmpty()) {
            Boolean isProxy = Session.isCurrentProxy();
            String emptyMessage;
            // With 3 tabs and h2g on, the message names the organization. With a single tab, the
            // generic wording is used, with the patient's nickname for proxies.
            if (communityTabSize > 1 && h2gEnabled) {
                emptyMessage = (isProxy ? String.format(getString(R.string.wp_medications_community_empty_proxy), Session.getPatientNickname(), communityMedication.getOrganizationInfo().getOrganizationName())
                        : String.format(getString((R.string.wp_medications_community_empty_you)), communityMedication.getOrganizationInfo().getOrganizationName()));

            } else {
                emptyMessage = (isProxy ? String.format(getString(R.string.wp_medications_empty_proxy), Session.getPatientNickname()) : getString(R.string.wp_medications_empty_you));
            }
            showEmptyView(emptyMessage);
        } else {
            medicationAdapter.notifyDataSetChanged();
            if (refillEnabled) {
                int numberOfMeds = 0;
                for (Medication med : medications) {
                    if (med.isCanRefill()) {
                        refillAvailable = true;
                        numberOfMeds++;
                    }
                }
                // Check if refill is available on the list
                if (refillAvailable && medications.size() >= 1) {
                    if (medications.size() == 1 || numberOfMeds == 1) {
                        refillButton.setText(CustomStrings.lookupString(getActivity(), CustomStrings.StringType.RX_REFILL_BUTTON_DESCRIPTION_SINGLE));
                    }
                    // If refill is enabled but nothing can be refilled, the button's visibility is
                    // left unchanged here.
                    refillButton.setVisibility(View.VISIBLE);
                }
            } else {
                refillButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is stored for the adapter and the custom string lookups made later.
        this.context = context;
        h2gEnabled = Session.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED);
        refillEnabled = Session.isAllowRxRefill() && Session.hasAccessForCurrent("MEDSREFILL");
        // The list is created here so that it exists before onViewCreated builds the adapter
        // around it.
        medications = new ArrayList<>();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // In a pager, a context item selection can reach every page's fragment. Only the visible
        // page handles it; the others return false so the dispatch continues.
        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            // The menu position indexes medications directly, because the list has no header rows
            // added.
            Medication medication = medications.get(info.position);

            int itemId = item.getItemId();
            if (itemId == R.id.ShowDetails) {
                openMedicationDetail(medication);
                return true;
            }
            if (itemId == R.id.RequestRefill) {
                openRefillList(medication);
                return true;
            }
            return super.onContextItemSelected(item);
        }
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (getActivity() == null) {
            return;
        }

        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.wp_medications, menu);
        MenuItem refillMenuItem = menu.findItem(R.id.RequestRefill);
        if (null != refillMenuItem) {
            refillMenuItem.setTitle(CustomStrings.lookupString(getActivity(), CustomStrings.StringType.RX_REFILL_BUTTON_TEXT_ENABLED));
        }
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The long-pressed row decides whether the refill entry stays in the menu.
        Medication medication = medications.get(info.position);

        // The refill entry is removed when refill is disabled for this page or the medication
        // cannot be refilled.
        if (!refillEnabled || !medication.isCanRefill()) {
            menu.removeItem(R.id.RequestRefill);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.wp_med_medications, container, false);
        Bundle bundle = this.getArguments();
        // Without arguments, the view is returned unconfigured and communityMedication stays null.
        if (bundle == null) {
            return rootView;
        }
        communityMedication  = bundle.getParcelable("MED_LIST");
        communityTabSize = bundle.getInt("MED_COMMUNITY_TAB_SIZE", 1);
        failedOrganizations = bundle.getParcelableArrayList("FAILED_ORGS");
        // Under h2g, refill is switched off for external organizations, overriding the value set
        // in onAttach.
        if(h2gEnabled && communityMedication.getOrganizationInfo().getExternal()){
            refillEnabled = false;
        }
        admitted = communityMedication.isAdmittedForMedRefill();
        PatientAccess patientAccess = Session.getCurrentPatientAccess();
        boolean patientAdmitted = (patientAccess != null && patientAccess.isAdmitted()) || admitted;
        // The padding listener is needed only when the admitted banner may appear.
        if (patientAdmitted) {
            // We're setting a padding listener so that we can set the padding equal to bannerview height+doublepadding
            addHeaderPaddingListener(rootView);
        }
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The row position is used directly as the index into medications.
        Medication medication = medications.get(position);
        openMedicationDetail(medication);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupList must come first because refreshContent uses the adapter and the refill button
        // that it creates.
        setupList();
        refreshContent();
    }
}
