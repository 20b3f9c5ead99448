/*
 * Shows a patient's past COVID test results and screening submissions as two lists, both built
 * from the PatientCovidStatus passed to newInstance. onCreate restores the patient context and the
 * status from the arguments bundle. onViewCreated then binds the views, works out lab access,
 * applies theme colors, and fills or hides each section. A tap on a row opens a deep link through
 * the deep link component API, and the full-list link opens the whole results list only for
 * patients with lab access. The helpers read the fields set in onCreate and onViewCreated, so
 * those two must run first.
 */
package com.brivitra.patientengagement.infectioncontrol.covid;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.models.CovidTestResult;
import com.brivitra.patientengagement.infectioncontrol.models.CovidTestingStatus;
import com.brivitra.patientengagement.infectioncontrol.models.PatientCovidStatus;
import com.brivitra.patientengagement.infectioncontrol.models.PreviousScreeningSubmission;
import com.brivitra.patientengagement.infectioncontrol.views.HxScreeningStatusRow;
import com.brivitra.patientengagement.infectioncontrol.views.HxTestStatusRow;

import java.util.HashMap;
import java.util.List;

public class CovidStatusHistoryFragment extends Fragment {

    /**
     * Argument keys that newInstance writes and onCreate reads back, so both sides must use these
     * same constants.
     */
    private static final String KEY_PATIENT_CONTEXT = ".infectioncontrol.CovidStatusHistoryFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_COVID_STATUS = ".infectioncontrol.CovidStatusHistoryFragment.KEY_COVID_STATUS";

    private PatientContext patientContext;
    private PatientCovidStatus covidStatus;
    /**
     * Set in onViewCreated from the patient's LABS security point. It decides whether the view-all
     * text is added and whether the full-list link gets a click listener.
     */
    private boolean hasLabsAccess;

    private LinearLayout resultsLayout;
    private TextView resultsHeader;
    private LinearLayout resultsList;
    private TextView fullListLink;
    private LinearLayout screeningsLayout;
    private TextView screeningsHeader;
    private LinearLayout screeningsList;

    /**
     * The patient context is stored as a Parcelable and the status as a Serializable in the
     * arguments, so a recreated fragment gets the same data back.
     */
    public static CovidStatusHistoryFragment newInstance(PatientContext patientContext, PatientCovidStatus status) {
        CovidStatusHistoryFragment fragment = new CovidStatusHistoryFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putSerializable(KEY_COVID_STATUS, status);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both values are read only when the patient context key is present; otherwise both fields
        // stay null.
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            patientContext = getArguments().getParcelable(KEY_PATIENT_CONTEXT);
            covidStatus = (PatientCovidStatus)getArguments().getSerializable(KEY_COVID_STATUS);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.covid_status_history_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        resultsLayout = view.findViewById(R.id.wp_covid_status_hx_results);
        resultsHeader = view.findViewById(R.id.wp_covid_status_hx_results_header);
        resultsList = view.findViewById(R.id.wp_covid_status_hx_results_list);
        fullListLink = view.findViewById(R.id.wp_covid_status_hx_results_full_list_link);
        screeningsLayout = view.findViewById(R.id.wp_covid_status_hx_screenings);
        screeningsHeader = view.findViewById(R.id.wp_covid_status_hx_screenings_header);
        screeningsList = view.findViewById(R.id.wp_covid_status_hx_screenings_list);
        TextView screeningsNotice = view.findViewById(R.id.wp_covid_status_hx_screenings_notice);

        // This must be worked out before applyThemeColors, because that method reads it to decide
        // the link text.
        hasLabsAccess = patientContext.getPatient().hasSecurityPoint("LABS");

        applyThemeColors();

        // A status with no resulted test hides the whole results section. One with results but
        // none Detected or NotDetected keeps the section visible with an empty list.
        if (covidStatus.hasResultedTest()) {
            addTestResultRows(covidStatus.getSupportingTestResults());
        } else {
            resultsLayout.setVisibility(View.GONE);
        }

        // A null or empty screening list hides the screenings section rather than showing a header
        // with no rows.
        if (covidStatus.getPreviousScreeningSubmissions() != null &&
                !covidStatus.getPreviousScreeningSubmissions().isEmpty()) {
            addScreeningRows(covidStatus.getPreviousScreeningSubmissions());
        } else {
            screeningsLayout.setVisibility(View.GONE);
        }
    }

    private void applyThemeColors() {
        IPETheme theme = ContextProvider.getTheme();

        // Without a theme nothing below runs, so both headers keep their layout colors and the
        // full-list link keeps its layout text.
        if (theme == null) {
            return;
        }

        if (getView() != null) {
            int backColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR);
            getView().setBackgroundColor(backColor);
        }

        int tintColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
        resultsHeader.setTextColor(tintColor);

        // The notice text comes first. With lab access it is followed by a space and the view-all
        // text, and the tint color is spanned over the view-all text's whole length, so only that
        // part is tinted.
        SpannableStringBuilder linkText = new SpannableStringBuilder();
        linkText.append(getString(R.string.wp_infection_control_covid_hx_results_notice));
        if (hasLabsAccess) {
            linkText.append(" ");
            SpannableString viewAll = new SpannableString(getString(R.string.wp_infection_control_covid_hx_results_view_all));
            viewAll.setSpan(new ForegroundColorSpan(tintColor), 0, viewAll.length(), 0);
            linkText.append(viewAll);
        }

        fullListLink.setText(linkText);
        screeningsHeader.setTextColor(tintColor);
    }

    private void addTestResultRows(List<CovidTestResult> results) {
        // An empty list adds no rows and also leaves the full-list link without a click listener,
        // even with lab access.
        if(results.isEmpty()) {
            return;
        }

        // The API is looked up once and captured by every row listener. Each listener checks it
        // for null at click time, so a missing API makes taps do nothing.
        IDeepLinkComponentAPI deepLinkAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);

        for(CovidTestResult result : results) {
            // Only results with a Detected or NotDetected status get a row; any other status is
            // skipped.
            if(result.getStatus() == CovidTestingStatus.Detected || result.getStatus() == CovidTestingStatus.NotDetected) {

                HxTestStatusRow status = new HxTestStatusRow(getContext());
                status.setTestStatus(result);

                // A result with no organization of its own falls back to the status-level
                // organization. The same choice is used for the row's display and for the deep
                // link's organization id.
                PEOrganizationInfo orgInfo = result.getOrganizationInfo() != null ? result.getOrganizationInfo() : covidStatus.getOrganizationInfo();

                status.setOrg(orgInfo);

                status.setOnClickListener(view -> {
                    if(deepLinkAPI != null) {
                        HashMap<String, String> queryArgs = new HashMap<>();
                        // The result id goes in as the order id, flagged as not encrypted with
                        // "0".
                        queryArgs.put("orderid", result.getId());
                        queryArgs.put("isOrderIdEncrypted", "0");

                        String deepLinkUrl = deepLinkAPI.buildUrl("testresults/detail", queryArgs);
                        // An organization id is passed only when the organization is external;
                        // null is passed otherwise.
                        String orgId = orgInfo.isExternal() ? orgInfo.getOrganizationID() : null;
                        deepLinkAPI.openDeepLink(getContext(), patientContext.getPatient(), deepLinkUrl, orgId);
                    }
                });

                resultsList.addView(status);
            }
        }

        // The listener is attached only with lab access, which matches the view-all text that
        // applyThemeColors adds under the same condition.
        if(hasLabsAccess) {
            fullListLink.setOnClickListener(view -> {
                if(deepLinkAPI != null) {
                    String deepLinkUrl = deepLinkAPI.buildUrl("clinical/testresults", null);
                    deepLinkAPI.openDeepLink(getContext(), patientContext.getPatient(), deepLinkUrl, null);
                }
            });
        }
    }

    private void addScreeningRows(List<PreviousScreeningSubmission> submissions) {
        if(submissions.isEmpty()) {
            return;
        }

        IDeepLinkComponentAPI deepLinkAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);

        for(PreviousScreeningSubmission submission : submissions) {
            // Only the five screened statuses get a row; any other status is skipped.
            switch(submission.getScreeningStatus()) {
                case ScreenedNoScore:
                case ScreenedLowRisk:
                case ScreenedMediumRisk:
                case ScreenedHighRisk:
                case ScreenedPositiveTest:
                    HxScreeningStatusRow status = new HxScreeningStatusRow(getContext());
                    status.setScreeningStatus(submission);

                    status.setOnClickListener(view -> {
                        // A tap opens the submission's own screening link with no organization id.
                        // It does nothing when that link is blank or the API is missing.
                        if(deepLinkAPI != null && !StringUtils.isBlank(submission.getScreeningEpicHttp())) {
                            deepLinkAPI.openDeepLink(getContext(), patientContext.getPatient(), submission.getScreeningEpicHttp(), null);
                        }
                    });

                    screeningsList.addView(status);
                    break;
                default:
                    break;
            }
        }
    }
}
