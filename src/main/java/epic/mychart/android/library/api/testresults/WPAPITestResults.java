package epic.mychart.android.library.api.testresults;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.shared.WPAPIActivity;
import epic.mychart.android.library.api.springboard.WPAPIHomepage;
import epic.mychart.android.library.api.user.WPAPIUserManager;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.testresults.TestResultDetailActivity;
import epic.mychart.android.library.utilities.Session;

/**
 * Provides methods to access test results in the application.
 */
public final class WPAPITestResults {
    /** {@hide} Hide the constructor on utility classes */
    private WPAPITestResults() { }

    /**
     * @return The result for accessing test results related activities.
     */
    @Deprecated
    public static WPAccessResult accessResultForTestResultDetails() {
        // Checks run in a fixed order, so the first failing one decides the result:
        // authentication, then server support, then security.
        if (WPAPIUserManager.getAuthenticationStatus() != WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        // Server support is checked before security, so a server lacking the feature reports
        // MISSING_SERVER_UPDATE even when security is also off.
        if (!BaseFeatureType.TEST_RESULTS_DETAIL.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }
        if (!BaseFeatureType.TEST_RESULTS_DETAIL.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * @return The result for accessing test results related activities.
     */
    @Deprecated
    public static WPAccessResult accessResultForTestResultsList() {
        // Same ordered checks as the detail variant, but against the list feature type, so the two
        // can return different results.
        if (WPAPIUserManager.getAuthenticationStatus() != WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        if (!BaseFeatureType.TEST_RESULTS_LIST.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }
        if (!BaseFeatureType.TEST_RESULTS_LIST.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * @return The name of the "Test Results" feature.
     */
    @Deprecated
    public static String getMyChartNowFeatureName() {
        return BaseFeatureType.TEST_RESULTS_LIST.getActivityDescriptor();
    }

    /**
     * @param testResultId The unique identifier of the test result to create an intent to view
     * @return An {@link Intent} which will display test results details for the given test to the user when launched.
     */
    @Deprecated
    public static Intent makeTestResultDetailsIntent(Context context, String testResultId) {
        // A blank id yields null rather than an intent, so callers must null-check before
        // launching.
        if (StringUtils.isBlank(testResultId)) {
            return null; // If testResultId is blank, we can't make the intent.
        }

        // If the Homepage is available, use DeepLinkManager.
        if (WPAPIHomepage.accessResultForHomepage() == WPAccessResult.ACCESS_ALLOWED) {
            return DeepLinkManager.getIntentForUrlIfAllowed(WPAPIActivity.TestResultDetails(testResultId), context);
        }

        if (accessResultForTestResultDetails() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        // Reached only when the homepage is not reachable and detail access is allowed.
        return TestResultDetailActivity.createIntent(context, Session.getLocalUserIndex(), testResultId);
    }

    /**
     * @return An {@link Intent} which will display the test results list when launched.
     */
    @Deprecated
    public static Intent makeTestResultsListIntent(Context context) {
        // Returns null unless list access is allowed; the intent carries the patient context built
        // from the current session.
        if (accessResultForTestResultsList() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        return (BaseFeatureType.TEST_RESULTS_LIST).getComponentIntent(context,
                ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(),
                        Session.getCurrentPatientAccess()));
    }
}
