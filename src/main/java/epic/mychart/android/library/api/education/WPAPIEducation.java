/*
 * Decides whether the current session may open personalized education and, if so, builds the
 * Intent for it. The access check asks a component API, looked up through a shared provider, to
 * judge a patient context built from the session's server, user and current patient, then maps its
 * result onto WPAccessResult. The intent builder runs that check first and returns null unless it
 * yields ACCESS_ALLOWED.
 */
package epic.mychart.android.library.api.education;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IEducationComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * Access checks and intents for the Personalized Education feature.
 */
public final class WPAPIEducation {
    private WPAPIEducation() {}

    /**
     * Determine whether the user can access the Personalized Education feature.
     *
     * @return The result of the check
     */
    @Deprecated
    public static WPAccessResult accessResultForEducation() {
        // Both the component API and the patient context are fetched before the login check, so
        // these lookups run even for a logged-out session.
        IEducationComponentAPI educationAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Education, IEducationComponentAPI.class);
        PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess());
        // Authentication is checked before the component's presence, so a logged-out user gets
        // NOT_AUTHENTICATED even when no education component exists.
        if (!SessionUtil.isLoggedIn() || patientContext == null)
            return WPAccessResult.NOT_AUTHENTICATED;
        else if (educationAPI == null)
            return WPAccessResult.MISSING_CLIENT_COMPONENT;
        else {
            ComponentAccessResult educationResult = educationAPI.checkPatientEducationAccess(patientContext);
            // Only two component results have a named WPAccessResult counterpart; any other value
            // that is not ACCESS_ALLOWED becomes UNKNOWN_ERROR.
            if (educationResult == ComponentAccessResult.MISSING_SERVER_UPDATE)
                return WPAccessResult.MISSING_SERVER_UPDATE;
            else if (educationResult == ComponentAccessResult.MISSING_SECURITY)
                return WPAccessResult.MISSING_SECURITY;
            else if (educationResult != ComponentAccessResult.ACCESS_ALLOWED)
                return WPAccessResult.UNKNOWN_ERROR;
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    /**
     * Get the "MyChart Now" feature name for personalized education.
     *
     * @return The string value
     */
    @Deprecated
    public static String getMyChartNowFeatureName() { return BaseFeatureType.EDUCATION.getActivityDescriptor(); }

    /**
     * Make the Personalized Education feature.
     *
     * @param context The context
     *
     * @return A Personalized Education feature
     */
    @Deprecated
    public static Intent makeEducationIntent(Context context) {
        if (accessResultForEducation() != WPAccessResult.ACCESS_ALLOWED)
            return null;

        // The patient context is looked up again here rather than reused from the access check.
        return BaseFeatureType.EDUCATION.getComponentIntent(context, ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess()));
    }
}
