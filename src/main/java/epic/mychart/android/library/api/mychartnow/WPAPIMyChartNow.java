package epic.mychart.android.library.api.mychartnow;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.components.ComponentHostFragment;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * APIs to access MyChart Now features
 */
public class WPAPIMyChartNow {

    /**
     * Do not instantiate
     */
    private WPAPIMyChartNow() {}

    /**
     * Enum with features available in MyChart Now
     */
    public enum WPAPIMyChartNowActivity {
        CARE_TEAM,
        MEDICATIONS,
        EDUCATION,
        QUESTIONNAIRES,
        TEST_RESULTS
    }

    /**
     * Return the feature name (or WPAPI name) for the given MyChart Now activity
     * @param activity the MyChart Now activity to get feature name for.
     * @return the feature name (or WPAPI name)
     */
    public static String getMyChartNowFeatureNameForActivity(WPAPIMyChartNowActivity activity) {
        // UNSUPPORTED is kept for any activity the switch does not map, so its descriptor is
        // returned in that case.
        BaseFeatureType featureType = BaseFeatureType.UNSUPPORTED;
        // A null activity throws NullPointerException here, since switching on an enum
        // dereferences it.
        switch (activity) {
            case CARE_TEAM:
                featureType = BaseFeatureType.CARE_TEAM;
                break;
            case EDUCATION:
                featureType = BaseFeatureType.EDUCATION;
                break;
            case MEDICATIONS:
                // MEDICATIONS and TEST_RESULTS map to the list feature types, not to differently
                // named types.
                featureType = BaseFeatureType.MEDICATIONS_LIST;
                break;
            case QUESTIONNAIRES:
                featureType = BaseFeatureType.QUESTIONNAIRES;
                break;
            case TEST_RESULTS:
                featureType = BaseFeatureType.TEST_RESULTS_LIST;
                break;
            default:
                break;
        }
        return featureType.getActivityDescriptor();
    }

    /**
     * Get the MyChart Now access result for the currently selected patient
     * @return the access result for MyChart Now
     */
    public static WPAccessResult accessResultForMyChartNow() {
        IMyChartNowComponentAPI componentAPI =
                ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        // The patient context is built from the current session's server, user and selected
        // patient, so it follows the active patient.
        PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess());
        // Authentication is reported before a missing component, so a signed-out user never sees
        // MISSING_CLIENT_COMPONENT.
        if (!SessionUtil.isAuthenticated() || patientContext == null) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        if (componentAPI == null) {
           return WPAccessResult.MISSING_CLIENT_COMPONENT;
        }

        ComponentAccessResult accessResult = componentAPI.checkMyChartNowAccess(patientContext);
        if (accessResult == ComponentAccessResult.MISSING_SERVER_UPDATE) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }
        if (accessResult == ComponentAccessResult.MISSING_SECURITY) {
            return WPAccessResult.MISSING_SECURITY;
        }
        // Any component result not mapped above is reported as UNKNOWN_ERROR rather than passed
        // through.
        if (accessResult != ComponentAccessResult.ACCESS_ALLOWED) {
            return WPAccessResult.UNKNOWN_ERROR;
        }
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Reports through the listener only; the listener must not be null, as every path calls it.
     */
    public static void getMyChartNowFeatureList(final IWPAPIMyChartNowFeatureListListener listener) {
        IMyChartNowComponentAPI componentAPI =
                ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess());
        // Here the component check comes before the patient context check, the reverse of
        // accessResultForMyChartNow.
        if (componentAPI == null) {
            listener.onNotGetMyChartNowFeaturesWithError(
                    new WPError("MyChart Now component is not registered.", WPError.WPErrorType.GENERIC_FAILURE));
            return;
        }

        if (patientContext == null) {
            listener.onNotGetMyChartNowFeaturesWithError(
                    new WPError("Patient context was not available.", WPError.WPErrorType.GENERIC_FAILURE));
            return;
        }

        componentAPI.loadMyChartNowActivities(patientContext, new IMyChartNowComponentAPI.OnMyChartNowActivitiesLoaded() {
            @Override
            public void myChartNowActivitiesLoaded(List<String> activityAbrevs) {
                // An empty list is treated as an error, so onGetMyChartNowFeatures always receives
                // at least one entry.
                if (activityAbrevs == null || activityAbrevs.size() <=0) {
                    listener.onNotGetMyChartNowFeaturesWithError(
                            new WPError("MyChart Now activities are not available.", WPError.WPErrorType.GENERIC_FAILURE));
                }
                else {
                    // Hands the listener its own copy, so changes on either side do not affect the
                    // other.
                    List<String> activities = new ArrayList<>(activityAbrevs) ;
                    listener.onGetMyChartNowFeatures(activities);
                }
            }

            @Override
            public void myChartNowActivitiesError(int errorCode) {
                listener.onNotGetMyChartNowFeaturesWithError(
                        new WPError("MyChart Now activities are not available.", WPError.WPErrorType.GENERIC_FAILURE));
            }
        });
    }

    /**
     * Get the MyChart Now fragment for the currently selected user.
     * @return a fragment that implements and is hosting MyChart Now.
     */
    public static Fragment getMyChartNowFragment() {
        IMyChartNowComponentAPI componentAPI =
                ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess());
        if (patientContext == null || componentAPI == null) {
            return null;
        }

        Fragment fragment = componentAPI.getMyChartNowFragment(patientContext);
        if (fragment == null) {
            return null;
        }
        // The component fragment is wrapped in ComponentHostFragment before being returned.
        return ComponentHostFragment.wrapFragment(fragment);
    }

    /**
     * Gives an intent that can be used to start MyChart Now screen for the selected patient
     * @param context context that will be used to create the intent
     * @param params helpful params that can be passed to the intent
     * @return the MyChart Now intent or null if we cannot get an intent
     */
    public static Intent makeMyChartNowDeepLinkIntent(Context context, Map<String, String> params) {
        IMyChartNowComponentAPI componentAPI =
                ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        // Unlike the other entry points, this checks neither authentication nor patient context.
        if (componentAPI != null) {
            return componentAPI.createMyChartNowIntent(context, params);
        }
        return null;
    }

    /**
     * Listener for when MyChart Now features are retrieved or not retrieved.
     */
    @SuppressWarnings("unused")
    public interface IWPAPIMyChartNowFeatureListListener {
        /**
         * Called when MyChart Now features are retrieved.
         * @param activities a list of strings naming the features available for MyChart Now.
         */
        void onGetMyChartNowFeatures (List<String> activities);

        /**
         * Called when MyChart Now features are not retrieved.
         * @param error the error.
         */
        void onNotGetMyChartNowFeaturesWithError (WPError error);
    }
}
