package epic.mychart.android.library.testresults;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentHostState;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.sharedmodel.ClinicalInfoResponse;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.testresults.listeners.TestResultsListener;
import epic.mychart.android.library.testresults.detail.HtmlComponentSection;
import epic.mychart.android.library.testresults.detail.TestResultDetailSection;
import epic.mychart.android.library.testresults.views.TestResultDetailSectionHeader;
import epic.mychart.android.library.testresults.views.TestResultDetailSectionStickyHeader;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.Callback;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.ThemeUiUtil;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TestResultDetailActivity extends TitledMyChartActivity implements TestResultsListener, ViewTreeObserver.OnScrollChangedListener, IComponentHost {
    // Intent parameters
    public static String orderIdParamName = "orderid";
    private static String orderIdEncryptedParamName = "isOrderIdEncrypted";

    // The loaded test result detail.
    private TestResultDetail testDetail;

    // View elements
    private View loadingContainer;
    private NestedScrollView scrollView;
    private LinearLayout contentLayout;
    private TestResultDetailSectionStickyHeader stickyHeader;

    // State variables
    private boolean hasDetailData, detailLoaded;
    private boolean webViewShown;

    // Section variables
    private List<TestResultDetailSection> sectionViews;
    private TestResultDetailSection currentStickySection;

    private PatientContext patientContext;
    private EncounterContext encounterContext;
    private String overrideUri;
    private String activityTitle;
    private TestScan testScan;
    private boolean logEncounterCsn; //specifies whether or not we want to log encounter CSN

    /***
     * Adds a single result detailSection to the main linear layout.
     * @param detailSection The detailSection that we want to add to the layout
     */
    private void addSectionView(TestResultDetailSection detailSection) {
        // Get a View to add
        View sectionView = detailSection.getView(this);
        // A section that produces no view is skipped and leaves the spacing of the earlier
        // sections unchanged.
        if (sectionView == null) {
            return;
        }

        // The spacing goes on the previously last child, so the final section never gets bottom
        // padding. Example: 8dp becomes 16 pixels at a density of 2.
        int childCount = contentLayout.getChildCount();
        // Add bottom padding to the previously last section.
        if (childCount > 0) {
            int px = (int)ThemeUiUtil.convertDpToPixels(this, 8f);
            contentLayout.getChildAt(childCount - 1).setPadding(0, 0, 0, px);
        }

        contentLayout.addView(sectionView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Attempts to show an alert stating that the result details are not available.
     *
     * @param organization The organization for the result.
     * @param accountName The name of the test result.
     */
    private void showDetailsUnavailableAlert(OrganizationInfo organization, String accountName)
    {
        if (Session.getUser().isPatient() && Session.getCurrentPatientIndex() == 0) {
            if (organization != null && !StringUtils.isNullOrWhiteSpace(organization.getOrganizationName())) {
                showTextAlertDialog(getBaseContext().getString(R.string.wp_alert_message_test_details_not_available_org, organization.getOrganizationName(), accountName),
                        getBaseContext().getString(R.string.wp_alert_title_details_not_available),
                        true, false);
            } else {
                showAlertDialog(R.string.wp_alert_message_test_details_not_available, R.string.wp_alert_title_details_not_available, true, false);
            }
        } else {
            if (organization != null && !StringUtils.isNullOrWhiteSpace(organization.getOrganizationName()) && !StringUtils.isNullOrWhiteSpace(accountName)) {
                showTextAlertDialog(getBaseContext().getString(R.string.wp_alert_message_test_details_not_available_org_proxy, organization.getOrganizationName(), Session.getCurrentPatient().getNickname(), accountName),
                        getBaseContext().getString(R.string.wp_alert_title_details_not_available),
                        true, false);
            } else {
                showTextAlertDialog(getBaseContext().getString(R.string.wp_alert_message_test_details_not_available_proxy, Session.getCurrentPatient().getNickname()),
                        getBaseContext().getString(R.string.wp_alert_title_details_not_available),
                        true, false);
            }
        }
    }

    @Override
    protected void displayData() {
        // Results that are shown in MyChart web are loaded into a web view fragment.
        if (!testDetail.getOrganization().isExternal() && testDetail.shouldUseCustomReport() && Session.isMyChartWebAvailable()) {
            UserContext userContext = ContextProvider.get().getUserContext(Session.getOrganization(), Session.getUser());
            // Without a user context the web page cannot be built, so nothing is shown and the
            // loading view stays.
            if (userContext == null) {
                return;
            }
            ArrayList<Parameter> parameters = new ArrayList<>();
            try {
                // The encrypted order ID is URL-encoded because it is passed as a query value;
                // UTF-8 is always supported, so the catch only satisfies the compiler.
                parameters.add(new Parameter("eorderid", URLEncoder.encode(testDetail.getEncryptedOrderId(), "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                return;
            }
            MyChartWebViewFragment fragment = MyChartWebViewFragment.newInstance(new MyChartWebArgs(userContext, patientContext, "labdetail",
                    parameters), null, null, MyChartWebViewFragment.ButtonStyle.NONE);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.wp_testdetail_root, fragment);
            transaction.commitAllowingStateLoss();
        } else {
            hideLoadingAndAddSections();
            // This flag is what isDataDisplayed reports. It is set only on the native path, so on
            // the web path a later load calls displayData again.
            webViewShown = true;
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.wp_tes_test_detail;
    }

    @Override
    public void onServerError(ServerResponse serverResponse, boolean showError) {
        // An HTTP 500 is reported as "no details" rather than as a general server error.
        if (serverResponse != null && serverResponse.getStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            showAlert(R.string.wp_testdetail_no_details, R.string.wp_alert_title_details_not_available, showError);
        } else if (serverResponse != null && serverResponse.getException() != null && serverResponse.getException().getClass().equals(OutOfMemoryError.class)) {
            showAlert(R.string.wp_test_results_outofmemory_error, R.string.wp_alert_title_details_not_available, showError);
        } else {
            super.onServerError(serverResponse, showError);
        }
    }

    @Override
    public void loadData() {
        // Grab the data out of the bundle.
        Bundle bExtras = getIntent().getExtras();
        String sResultID = bExtras.getString("id");
        overrideUri = bExtras.getString("overrideUri");
        OrganizationInfo org = bExtras.getParcelable("fromOrganization");
        String accountName = bExtras.getString("testResultName");
        patientContext = bExtras.getParcelable("patientContext");
        encounterContext = bExtras.getParcelable("encounterContext");
        logEncounterCsn = bExtras.getBoolean("logencountercsn"); //specifies whether or not we should log the Encounter CSN

        String h2gOrgId = null;
        String encounterCsn = "";
        String encounterUci = "";
        // Empty strings are sent when the CSN is not to be logged, so the request always contains
        // both encounter elements.
        if(logEncounterCsn && encounterContext != null){ // only send the encounter identifiers when logging was requested
            encounterCsn = encounterContext.getEncounter().getIdentifier();
            encounterUci = encounterContext.getEncounter().getUci();
        }

        // If this came from Deep Link, then there may also be query parameters in the intent.
        // Grab the orderid parameter if it is there.
        boolean isOrderIdEncrypted = false;
        Intent currentIntent = getIntent();
        // Deep-link parameters override the "id" extra. An order ID from a link is assumed to be
        // encrypted unless an explicit flag says otherwise.
        if (currentIntent != null && getIntent().hasExtra("queryparameters")) {
            // Loop through the list of params, and grab the right ones
            ArrayList<epic.mychart.android.library.webapp.Parameter> arParams = getIntent().getParcelableArrayListExtra("queryparameters");
            String isEnc = null;
            for (epic.mychart.android.library.webapp.Parameter p: arParams) {
                if (p.getName().equalsIgnoreCase(orderIdParamName)) {
                    sResultID = p.getValue();
                    isOrderIdEncrypted = true;
                }

                if (p.getName().equalsIgnoreCase(orderIdEncryptedParamName)) {
                    isEnc = p.getValue();
                }

                if (p.getName().equalsIgnoreCase("h2g_org_id")) {
                    h2gOrgId = p.getValue();
                }
            }

            // The explicit flag wins over the default set by the order ID. Any value other than
            // "true" (case-insensitive) parses as false.
            if (isEnc != null) {
                isOrderIdEncrypted = Boolean.valueOf(isEnc);
            }
        }

        if (Session.isFeatureAvailable(AuthenticateResponse.Available2017Features.H2G_ENABLED)) {
            CustomAsyncTask<ClinicalInfoResponse> task = new CustomAsyncTask<>(
                    this, new Callback<ClinicalInfoResponse>() {
                @Override
                public void onSuccess(ClinicalInfoResponse clinicalInfoResponse) {
                    // A blank XML body means there are no details; the user gets the unavailable
                    // alert instead of a parse attempt.
                    if (StringUtils.isNullOrWhiteSpace(clinicalInfoResponse.getXml())) {
                        showDetailsUnavailableAlert(org, accountName);
                        return;
                    }

                    testDetail = XmlUtils.parseXml(clinicalInfoResponse.getXml(), "TestDetail", TestResultDetail.class);
                    // Was there a response message given? Then there are no test details to show.
                    if (testDetail.hasResponseMessage()) {
                        String responseMessage = StringUtils.isNullOrWhiteSpace(testDetail.getResponseMessage()) ? getBaseContext().getString(R.string.wp_testdetail_no_details) : testDetail.getResponseMessage();
                        String title = getBaseContext().getString(R.string.wp_alert_title_details_not_available);
                        showTextAlert(responseMessage, title, true);
                        return;
                    }

                    // Set the organization info from the original result in the test detail.
                    if (org != null) {
                        testDetail.setOrganization(org);
                    }

                    detailLoaded = true;
                    if (!isDataDisplayed()) { // Only lay out the detail if it has not been displayed yet.
                        displayData();
                    }

                    // Alerts are refreshed on both success and failure, so the alert cache stays
                    // current whatever the load outcome.
                    AlertCache.getInstance().refreshAlerts(TestResultDetailActivity.this, Session.getCurrentPatient());

                    //Log encounter CSN here if we have one
                    if (encounterContext != null) {
                        IMyChartNowComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
                        if (api != null) {
                            api.launchMyChartNow(TestResultDetailActivity.this, encounterContext, "WB_RESULTS");
                        }
                    }
                }

                @Override
                public void onFailure(ServerResponse response) {
                    AlertCache.getInstance().refreshAlerts(TestResultDetailActivity.this, Session.getCurrentPatient());
                    onServerError(response, true);
                }
            });

            // Only building the request XML can throw here; that error goes through the normal
            // server error handling.
            try {
                task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
                task.setShowsProgress(false);
                task.setResponseClass(ClinicalInfoResponse.class);
                task.sendXmlRequest("testDetail", buildTestDetailRequest(sResultID, org, h2gOrgId, isOrderIdEncrypted, encounterCsn, encounterUci), Session.getCurrentPatientIndex(), overrideUri);
            } catch (IOException e) {
                ServerResponse response = new ServerResponse();
                response.setException(e);
                onServerError(response, true);
            }
        } else {
            // Without H2G, the older service is used, which takes just the ID and ignores
            // organization, encryption and encounter values.
            CustomAsyncTask<TestResultDetail> task = new CustomAsyncTask<>(this, new Callback<TestResultDetail>() {
                @Override
                public void onSuccess(TestResultDetail arInfo) {
                    testDetail = arInfo;
                    detailLoaded = true;
                    if (!isDataDisplayed()) { // Only lay out the detail if it has not been displayed yet.
                        displayData();
                    }

                    AlertCache.getInstance().refreshAlerts(TestResultDetailActivity.this, Session.getCurrentPatient());
                }

                @Override
                public void onFailure(ServerResponse response) {
                    AlertCache.getInstance().refreshAlerts(TestResultDetailActivity.this, Session.getCurrentPatient());
                    onServerError(response, true);
                }
            });

            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2011_Service);
            task.setShowsProgress(false);
            task.sendRequest("testDetail", new String[]{sResultID}, TestResultDetail.class, "TestDetail", overrideUri);
        }
    }

    @Override
    protected boolean isDataDisplayed() {
        return webViewShown;
    }

    @Override
    protected boolean hasData() {
        // Data counts as present either when it was restored from a retained instance or when it
        // was freshly loaded.
        return hasDetailData || detailLoaded;
    }

    @Override
    public void navigateTo(Fragment fragment, NavigationType navigationType) {
        startActivity(ComponentActivity.makeIntent(this, fragment));
    }

    @Override
    protected Object getRetainedData() {
        return testDetail;
    }

    @Override
    public void showMessageAlert(String s) {
        OrganizationContext organizationContext = ContextProvider.get().getOrganizationContext();
        if (organizationContext == null) {
            return;
        }
        AlertUtil.AlertDialogFragment dialogFragment = AlertUtil.createAlertForOrganization(this, organizationContext, null, s, Boolean.TRUE);
        dialogFragment.setOkButton(this, null);
        dialogFragment.show(getSupportFragmentManager(), null);
    }

    @Override
    protected void initializeViews() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            activityTitle = bundle.getString("activityTitle");
        }
        if (StringUtils.isNullOrWhiteSpace(activityTitle)) {
            activityTitle = BaseFeatureType.TEST_RESULTS_LIST.getName(this);
        }
        setTitle(activityTitle);

        // Style the background.
        ViewGroup rootView = findViewById(R.id.wp_testdetail_root);
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (rootView != null) {
            rootView.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        loadingContainer = findViewById(R.id.Loading_Container);
        scrollView = findViewById(R.id.wp_testdetail_scrollview);
        contentLayout = findViewById(R.id.wp_testdetail_content_linearlayout);
        stickyHeader = findViewById(R.id.wp_testdetail_stickyheader);

        stickyHeader.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
        stickyHeader.setListener(this);

        scrollView.getViewTreeObserver().addOnScrollChangedListener(this);
    }

    @Override
    public void onScrollChanged() {
        TestResultDetailSection detailSection = findSectionAtScrollY(scrollView.getScrollY());

        // Is there a section at the given scroll position?
        // Does that section have sticky headers?
        if (detailSection != null && detailSection.hasHeader()) {
            updateStickyHeader(detailSection);
        }
        else {
            hideStickyHeader();
        }
    }

    @Override
    public void onSectionHeaderTapped(View headerView) {
        TestResultDetailSection detailSection = findSectionForHeader(headerView);
        if (detailSection == null) {
            return;
        }
        scrollToSection(detailSection);
    }

    /**
     * Build the xml to make the ClinicalInfo API call.
     *
     * @param testDetailId The ID of the test result detail.
     * @param organizationInfo The OrganizationInfo for the test result.
     * @param h2gOrgId The H2G id for a result from a deep link.
     *                 Both the organizationInfo and h2gOrgId can be null.
     * @param isEncrypted True if the ID is already encrypted. False otherwise.
     * @param encounterCsn The encounter CSN.
     * @param encounterUci The encounter UCI.
     *
     * @return The xml string to send to the ClinicalInfo API call.
     *
     * @throws IOException If the xml cannot be written.
     */
    private String buildTestDetailRequest(String testDetailId, OrganizationInfo organizationInfo, String h2gOrgId,
                                          boolean isEncrypted, String encounterCsn, String encounterUci) throws IOException {
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2017_Service);
        writer.writeStartDocument();

        writer.writeStartElement("GetTestDetailsRequest");

        writer.writeElement("TestDetailID", testDetailId);

        if (organizationInfo != null) {
            writer.writeElement("OrganizationID", organizationInfo.getOrganizationId());
            writer.writeElement("IsExternal", String.valueOf(organizationInfo.isExternal()));
            // Cached H2G data is requested only for organizations linked by the Dxr link type.
            writer.writeElement("loadCachedH2GData", Boolean.toString(organizationInfo.getLinkType() == PEOrganizationInfo.OrganizationLinkType.Dxr));
        }
        else if (!StringUtils.isNullOrWhiteSpace(h2gOrgId)) {
            writer.writeElement("OrganizationID", h2gOrgId);
            writer.writeElement("IsExternal", "true");
            writer.writeElement("loadCachedH2GData", "false");
        }
        else {
            // With no organization known, an empty ID and non-external flags are still written, so
            // the element set is the same in every case.
            writer.writeElement("OrganizationID", "");
            writer.writeElement("IsExternal", "false");
            writer.writeElement("loadCachedH2GData", "false");
        }

        writer.writeElement("IsTestDetailIDEncrypted", Boolean.toString(isEncrypted));
        writer.writeElement("NowEncounterCSN", encounterCsn);
        writer.writeElement("NowEncounterUCI", encounterUci);
        writer.writeEndElement("GetTestDetailsRequest");

        writer.writeEndDocument();
        return writer.toString();
    }

    /**
     * Finds the section whose content area contain the provided scrollViewY value.
     * Note: this is relative to the top of the scrollview, not the screen.
     *
     * @param scrollViewY Y coordinate
     *
     * @return A section if a section's content contains the y coordinate. Null otherwise.
     */
    private TestResultDetailSection findSectionAtScrollY(int scrollViewY) {
        // Sections exist only after the detail has been laid out; scroll events before that find
        // no section.
        if (sectionViews == null) {
            return null;
        }

        for (TestResultDetailSection detailSection : sectionViews) {
            View sectionView = detailSection.getCachedView();
            // Top is inclusive and bottom exclusive, so a position exactly on a boundary belongs
            // to the lower section. Sections are checked in layout order and the first match wins.
            if (sectionView.getTop() > scrollViewY || sectionView.getBottom() <= scrollViewY) {
                continue;
            }

            return detailSection;
        }

        return null;
    }

    /**
     * Finds the section whose header matches the passed in headerView.
     *
     * @param headerView The header view to test for.
     *
     * @return If a section's header matches the view, return that section. Null otherwise.
     */
    private TestResultDetailSection findSectionForHeader(View headerView) {
        // A tap on the sticky header maps to whichever section it currently mirrors, which may be
        // null when it is hidden.
        if (headerView instanceof TestResultDetailSectionStickyHeader) {
            return currentStickySection;
        }
        else if (!(headerView instanceof TestResultDetailSectionHeader)) {
            return null;
        }

        TestResultDetailSectionHeader sectionHeader = (TestResultDetailSectionHeader)headerView;
        // Matching is by header instance, so a section's header view must come from that section's
        // own createView.
        for (TestResultDetailSection detailSection : sectionViews) {
            // Must be a section with a header
            if (!detailSection.hasHeader()) {
                continue;
            }

            // Must be the same header view instance to be considered a match.
            if (!detailSection.isHeader(sectionHeader)) {
                continue;
            }

            return detailSection;
        }

        return null;
    }

    /**
     * @return The height to treat as the sticky header's height.
     */
    private int getStickyHeaderHeight() {
        return stickyHeader.getHeight();
    }

    /**
     * Hides the sticky header and resets the offset.
     */
    private void hideStickyHeader() {
        stickyHeader.setVisibility(View.GONE);
        // Resetting the offset by the full height moves the header completely up, so the next show
        // starts from a fully hidden margin.
        setStickyHeaderOffset(stickyHeader.getHeight());
        // Clearing the current section makes the next showStickyHeaderFor call redraw the header
        // even for the same section.
        currentStickySection = null;
    }

    /**
     * Sets the offset for the sticky header being displayed to be the specified pixel value.
     *
     * @param yOffset Offset in pixels.
     */
    private void setStickyHeaderOffset(int yOffset) {
        // Only positive offsets move the header; zero or negative values leave the top margin at
        // 0.
        int top = 0;
        if (yOffset > 0) {
            top = -yOffset;
        }
        // This cast requires the sticky header to be a direct child of a CoordinatorLayout.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)stickyHeader.getLayoutParams();
        params.setMargins(0, top, 0, 0);
        stickyHeader.setLayoutParams(params);
    }

    /**
     * Adds a list of TestResultDetailSections to the activity.
     *
     * @param testDetail The TestResultDetail model that contains TestResultDetailSection instances.
     */
    private void addSections(TestResultDetail testDetail) {
        if (testDetail == null) {
            return;
        }

        // Archive the list of section strategies as we need them for scrolling purposes.
        // Also add the section views to the layout.
        this.sectionViews = TestResultHelper.buildDetailItems(testDetail, this, this, this, overrideUri, patientContext);
        for (TestResultDetailSection detailSection : sectionViews) {
            addSectionView(detailSection);
        }
    }

    private void showStickyHeaderFor(TestResultDetailSection detailSection) {
        // The same section is already shown, so the header labels are not set again on every
        // scroll event.
        if (detailSection == currentStickySection) {
            return;
        }

        if (detailSection instanceof HtmlComponentSection) {
            HtmlComponentSection componentSection = (HtmlComponentSection)detailSection;
            stickyHeader.setSectionDetails(
                componentSection.getTitle(this),
                componentSection.getSubtitle(),
                componentSection.isHeaderEmphasized()
            );
        }
        else {
            stickyHeader.setSectionNameOnly(detailSection.getTitle(this), detailSection.isHeaderEmphasized());
        }
        currentStickySection = detailSection;
    }

    private void scrollToSection(TestResultDetailSection detailSection) {
        // This scrolls to the section's top edge, where its own header sits.
        scrollView.smoothScrollTo(0, detailSection.getCachedView().getTop());
    }

    private void hideLoadingAndAddSections() {
        loadingContainer.setVisibility(View.GONE);
        addSections(testDetail);
    }

    private void updateStickyHeader(TestResultDetailSection detailSection) {
        showStickyHeaderFor(detailSection);

        // How far is the user from the end of the section content?
        LinearLayout contentLayout = detailSection.getContentLayout();
        if (contentLayout == null) {
            hideStickyHeader();
            return;
        }

        // Distance from the current scroll position to the section's bottom edge. Example: section
        // bottom at 1500 and scrollY 1200 gives 300 pixels of the section still below the top of
        // the scroll view.
        int sectionEndToScrollY = detailSection.getCachedView().getBottom() - scrollView.getScrollY();

        int sectionContentHeight = contentLayout.getHeight();
        // Content height minus the part of the section already scrolled past. Example: content
        // 800, section height 1000, sectionEndToScrollY 300 gives 800 - (1000 - 300) = 100 pixels
        // of content still below the top edge.
        int spaceLeftAtTheBottomOfTheSectionContent =
                sectionContentHeight - (detailSection.getCachedView().getHeight() - sectionEndToScrollY);

        // Is the user far enough to hide the sticky header?
        int headerHeight = getStickyHeaderHeight();
        int minimumAmountOfVisibleSectionRequired = headerHeight;
        // When less than one header height of content remains, the sticky copy is hidden.
        if (spaceLeftAtTheBottomOfTheSectionContent < minimumAmountOfVisibleSectionRequired) {
            hideStickyHeader();
            return;
        }

        // How far is the section header from the top of the screen?
        if (sectionEndToScrollY < headerHeight) {
            // Hide all the sticky header except for the overlap amount
            int sectionHeaderHiddenYOffset = headerHeight - sectionEndToScrollY;
            setStickyHeaderOffset(sectionHeaderHiddenYOffset);
        }
        else {
            // Don't hide any part of the header
            setStickyHeaderOffset(0);
        }
        // Visibility is set last so the header appears already at its new margin.
        stickyHeader.setVisibility(View.VISIBLE);
    }

    @Override
    protected void restoreState(Bundle state) {

    }

    @Override
    protected void saveState(Bundle state) {

    }

    @Override
    protected boolean restoreRetainedData(Object obj) {
        // A retained null leaves hasDetailData unchanged, so a value set earlier still counts.
        testDetail = (TestResultDetail) obj;
        if (testDetail != null) {
            hasDetailData = true;
        }

        return hasDetailData;
    }

    @Override
    public void composeMessage() {
        // Results from an external organization open the compose activity directly.
        if (testDetail.getOrganization().isExternal() && testDetail.hasAccessToCommCenter()) {
            startActivity(ComposeActivity.makeIntentForTestResult(this, testDetail));
        } else {
            // Otherwise go to the legacy medical advice compose.
            HashMap<String, String> params = new HashMap<>();
            params.put("subject", String.format(getString(R.string.wp_testdetail_composesubject), testDetail.getName()));
            params.put("fromActivity", Integer.toString(2));

            // If we came from a H2G organization here, we need to add the h2g_org_id tag.
            if (testDetail.getOrganization().isExternal()) {
                params.put("h2g_org_id", testDetail.getOrganization().getOrganizationId());
            }

            String sURIPartial = DeepLinkManager.buildDeepLinkUri("medadvice", params);
            DeepLinkManager.launchDeepLink(this, sURIPartial, null);
        }
    }

    public static Intent createIntent(Context context, int iMsgType, String sID) {
        // Empty IDs and users without LABDETAILS access get a null intent, so callers must check
        // for null.
        if (StringUtilities.isEmpty(sID)) return null;

        if (!Session.hasAccess("LABDETAILS", iMsgType)) return null;
        Intent intent = new Intent(context, TestResultDetailActivity.class);
        intent.putExtra("id", sID);
        return intent;
    }

    public static Intent createIntentWithEncounter(Context context, int iMsgType, String iTestResultID, EncounterContext encounterContext) {
        Intent intent = createIntent(context, iMsgType, iTestResultID);
        if (intent != null && encounterContext != null) {
            intent.putExtra("encounterContext", encounterContext);
        }
        return intent;
    }

    /**
     * Creates an intent for a test result whose ID may already be encrypted.
     * @param context Any context
     * @param iMsgType Msg type
     * @param iTestResultID Test Result ID
     * @param iOverrideUri Override URL for the request
     * @param iIsIdEncrypted If ID is already Encrypted
     * @return Intent that will open the test detail, or null
     */
    public static Intent createIntentWithOverrideUri(Context context, int iMsgType, String iTestResultID, String iOverrideUri, boolean iIsIdEncrypted)  {
        if (StringUtilities.isEmpty(iTestResultID)) return null;

        // An already encrypted ID skips the LABDETAILS access check.
        if (iIsIdEncrypted || (Session.hasAccess("LABDETAILS", iMsgType))) {
            Intent intent = new Intent(context, TestResultDetailActivity.class);
            intent.putExtra("id", iTestResultID);
            intent.putExtra("overrideUri", iOverrideUri);
            return intent;
        } else {
            return null;
        }
    }

    @Override
    public void setProgressVisible(boolean show) {
        ComponentHostState.setHostReady(this, !show);
    }

    @Override
    public void setNavigationEnabled(boolean enabled) {
        ComponentHostState.setHostLocked(this, !enabled);
    }

    @Override
    public boolean canGoBack() {
        return !ComponentHostState.isHostLocked(this);
    }

    @Override
    public void finishComponent(int resId) {
        setTitle(resId);
    }

    @Override
    public boolean isHostActive() {
        return !isFinishing();
    }

    @Override
    public void resetNavigation() {
        ComponentHostState.resetHostState(this);
    }

    @Override
    public boolean handleServiceError(WebServiceFailedException e) {
        return false;
    }

    @Override
    public boolean handleWebServiceFailure(WebServiceFailedException e) {
        return false;
    }

    public void showMessage(int messageTextResourceId) {

    }

    @Override
    public void setHostTitle(String title) {

    }

    @Override
    public void setRefreshing(boolean refreshing) {

    }

    @Override
    public void navigateWithTransitions(Fragment fragment, NavigationType navigationType, Pair<View, String>[] sharedElements) {
        startActivity(ComponentActivity.makeIntent(this, fragment));
    }

    @Override
    public void onTestScanSelected(TestScan testScan) {
        this.testScan = testScan;
    }

    // Handles results from activities started by this screen.
    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);

        //if we are returning from a file picker to select where to store the file
        if (requestCode == 733 && resultCode == Activity.RESULT_OK) {
            //get the data-file of the file that will be created
            Uri returnUri = null;

            if (data != null) {
                returnUri = data.getData();
            }

            //if we got the file from the storage access framework
            if (returnUri != null) {
                //write the file to the filePath where we saved it
                if (testScan != null && testScan.getData() != null) {

                    try {

                        // The location is opened for writing in "w" mode; any IO failure other
                        // than FileNotFoundException is not caught here.
                        ParcelFileDescriptor pfd = getContentResolver().
                                openFileDescriptor(returnUri, "w");

                        DeviceUtil.writeToFileDescriptor(pfd, testScan.getData());

                        ToastUtil.makeToast(this, R.string.wp_file_download_success_message, Toast.LENGTH_SHORT).show();
                        // The notification opens the system downloads view; 50001 is its
                        // notification ID, so a repeat replaces the earlier one.
                        NotificationUtil.showNotification(this, getString(R.string.app_name), getString(R.string.wp_file_download_success_message), 50001, new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS), PendingIntent.FLAG_UPDATE_CURRENT);
                    } catch (FileNotFoundException e) {
                        ToastUtil.makeToast(this, R.string.wp_file_download_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
}
