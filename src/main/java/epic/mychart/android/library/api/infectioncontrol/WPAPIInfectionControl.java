package epic.mychart.android.library.api.infectioncontrol;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * Methods to interact with the Infection Control features in MyChart.
 */
public class WPAPIInfectionControl {

    /**
     * Static-only holder; not meant to be constructed.
     */
    private WPAPIInfectionControl() { }

    /**
     * Checks if the current user can access their own COVID Status. For the user to have access,
     * they must be authenticated, the organization must be running a MyChart version that supports
     * the feature, and the feature must be enabled for the user's account.
     *
     * @return {@link WPAccessResult#ACCESS_ALLOWED} if the user can access their own COVID Status,
     * otherwise the {@link WPAccessResult} that indicates why the user cannot access their own
     * COVID Status.
     */
    @Deprecated
    public static WPAccessResult accessResultForCovidStatus() {
        // The component API lookup may return null when the Infection Control component is not
        // present; that is checked after authentication so a signed-out user is reported first.
        IInfectionControlComponentAPI infectionControlApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);
        PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess());
        // A missing PatientContext is treated the same as being signed out.
        if (!SessionUtil.isAuthenticated() || patientContext == null) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        if (infectionControlApi == null) {
            return WPAccessResult.MISSING_CLIENT_COMPONENT;
        }
        // Only MISSING_SERVER_UPDATE and MISSING_SECURITY are mapped one to one; every other
        // non-allowed component result collapses to UNKNOWN_ERROR.
        ComponentAccessResult accessResult = infectionControlApi.checkInfectionControlAccess(patientContext);
        if (accessResult == ComponentAccessResult.MISSING_SERVER_UPDATE) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }
        if (accessResult == ComponentAccessResult.MISSING_SECURITY) {
            return WPAccessResult.MISSING_SECURITY;
        }
        if (accessResult != ComponentAccessResult.ACCESS_ALLOWED) {
            return WPAccessResult.UNKNOWN_ERROR;
        }
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Determines whether prelogin access to COVID Status has been enabled for the current organization.
     *
     * @param context Current context.
     * @return If true, prelogin access to COVID Status will work. Otherwise, this will return false.
     */
    public static boolean isPreloginCovidStatusEnabled(final Context context) {
        // Unlike the widget methods, this one does not check authenticationApi for null before
        // calling it.
        IAuthenticationComponentAPI authenticationApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        WebServer organization = MyChartManager.getOrganization();
        // Falls back to the branded organization for this context and stores it, so later calls
        // reuse the same organization.
        if (organization == null) {
            organization = WebServer.getBrandedInstance(context);
            MyChartManager.setOrganization(organization);
        }
        // Prelogin access is decided solely by whether a restricted access token of the
        // PreloginCovidStatus type exists for this organization's identifier.
        return authenticationApi.hasRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus, organization.getIdentifier());
    }

    /**
     * Creates an {@code Intent} that can be used to launch the activity to view a user's COVID
     * Status. Performs access checking to ensure the user is allowed to access their own COVID
     * Status.
     *
     * @param context The current {@code Context}.
     * @return An Intent that can be used to launch the COVID Status activity if the user has access
     * to their own COVID Status, or {@code null} if the user is not allowed to access their own
     * COVID Status.
     */
    @Deprecated
    public static Intent makeCovidStatusIntent(final Context context) {
        if (accessResultForCovidStatus() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        // Rebuilt from the session rather than reused, so it reflects the current patient access
        // at the time the Intent is made.
        PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess());
        return BaseFeatureType.COVID_STATUS.getComponentIntent(context, patientContext);
    }

    /**
     * Creates a COVID Status prelogin widget if prelogin COVID Status has been enabled for the current organization.
     *
     * @param context    The context which the Android system will use to create the widget.
     * @param fragment   The fragment which will host the widget.
     * @return The prelogin COVID Status widget.
     */
    public static View makePreloginCovidStatusWidget(final Context context, final Fragment fragment) {
        // Either component may be absent; the returned View is null in that case, despite the
        // return description.
        IInfectionControlComponentAPI infectionControlApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);
        IAuthenticationComponentAPI authenticationApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        WebServer organization = MyChartManager.getOrganization();
        // Same organization fallback as isPreloginCovidStatusEnabled, caching the branded instance
        // on the manager.
        if (organization == null) {
            organization = WebServer.getBrandedInstance(context);
            MyChartManager.setOrganization(organization);
        }
        // Returns null when the Infection Control component is missing, no organization can be
        // resolved, or no prelogin token exists; the null organization check guards the
        // getIdentifier call.
        if (infectionControlApi == null || organization == null || !authenticationApi.hasRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus, organization.getIdentifier())) {
            return null;
        }
        // The fragment variant builds the overlay view; the organization is passed for both
        // trailing parameters.
        return infectionControlApi.createInfectionControlOverlayView(context, fragment, organization, organization);
    }

    /**
     * Creates a COVID Status prelogin widget if prelogin COVID Status has been enabled for the current organization.
     *
     * @param context    The context which the Android system will use to create the widget.
     * @param activity   The fragment activity which will host the widget.
     * @return The prelogin COVID Status widget.
     */
    public static View makePreloginCovidStatusWidget(final Context context, final FragmentActivity activity) {
        // Same lookups as the fragment variant; only the view creation call differs.
        IInfectionControlComponentAPI infectionControlApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);
        IAuthenticationComponentAPI authenticationApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        WebServer organization = MyChartManager.getOrganization();
        if (organization == null) {
            organization = WebServer.getBrandedInstance(context);
            MyChartManager.setOrganization(organization);
        }
        // Same null conditions as the fragment variant: missing component, unresolved organization
        // or no prelogin token yields null.
        if (infectionControlApi == null || organization == null || !authenticationApi.hasRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus, organization.getIdentifier())) {
            return null;
        }
        // The activity variant builds the regular (non-overlay) view, again with the organization
        // for both trailing parameters.
        return infectionControlApi.createInfectionControlView(context, activity, organization, organization);
    }
}
