package epic.mychart.android.library.api.springboard;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.shared.IWPPerson;
import epic.mychart.android.library.api.shared.WPAPIActivity;
import epic.mychart.android.library.api.user.WPAPIUserManager;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.Session;

/**
 * The WPAPIHomepage controller contains Android Homepage (aka Springboard) related functions.
 *
 */
public class WPAPIHomepage {

    /**
     * The private constructor of WPAPIHomepage.
     */
    private WPAPIHomepage() {
        // Empty private constructor
    }

    /**
     * @param activity The activity to check.
     * @param person   The person to check the activity for.
     * @return {@link WPAccessResult} indicating if the activity is accessible.
     * @deprecated This method is being replaced by {@code WPAPIActivity.accessResultForActivity(activity, person)}
     */
    @Deprecated
    public static WPAccessResult accessResultForActivity(String activity, IWPPerson person) {
        // Kept only as a pass-through so older callers keep compiling.
        return WPAPIActivity.accessResultForActivity(activity, person);
    }

    /**
     * Determines whether or not homepage (aka springboard) is accessible.
     *
     * Returns {@link WPAccessResult#NOT_AUTHENTICATED} if the user is not fully authenticated in the application.
     * Returns {@link WPAccessResult#ACCESS_ALLOWED} if the homepage is accessible.
     * Returns {@link WPAccessResult#MISSING_SERVER_UPDATE} if the home page component is not available.
     * Returns {@link WPAccessResult#MISSING_SECURITY} if the home page component denies access.
     *
     * @return {@link WPAccessResult} indicating if homepage is accessed.
     */
    public static WPAccessResult accessResultForHomepage() {
        // Unlike the other access checks, the component presence is checked before authentication,
        // so a missing component reports MISSING_SERVER_UPDATE even when logged out.
        IHomePageComponentAPI proxy = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);

        if (proxy == null)
            return WPAccessResult.MISSING_SERVER_UPDATE;

        // Requires full authentication, which is stricter than the plain logged-in check used
        // elsewhere.
        if (WPAPIUserManager.getAuthenticationStatus() != WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED)
            return WPAccessResult.NOT_AUTHENTICATED;

        // Any component result other than ACCESS_ALLOWED, including a server-update result, is
        // reported as MISSING_SECURITY.
        if (proxy.checkHomePageProxyAccess(Session.getUserContext()) != ComponentAccessResult.ACCESS_ALLOWED)
            return WPAccessResult.MISSING_SECURITY;

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Returns an intent that can be used to launch the Homepage (aka Highlights or Springboard).
     *
     * @param context The application context used to make the intent.
     * @return An intent that can be used to launch MyChartMain, NULL if request fails.
     */
    public static Intent makeHomepageIntent(Context context) {
        // No access check is made here, unlike the deprecated springboard intent.
        return MyChartManager.getMainActivityIntentInternal(context);
    }

    /**
     * Returns an intent that can be used to launch an Activity
     *
     * @param activity The activity to launch.
     * @param context  The application context used to make the intent.
     * @return An intent that can be used to launch an Activity, NULL if request fails.
     * @deprecated This method is being replaced by {@code WPAPIActivity.makeIntentForActivity(activity, context)}
     */
    @Deprecated
    public static Intent makeIntentForActivity(String activity, Context context) {
        return WPAPIActivity.makeIntentForActivity(activity, context);
    }

    /**
     * Gets the Health feed View.
     *
     * @param context         The context to use.
     * @param lifecycleOwner  The activity that owns the view.
     * @return The health feed view. Null if the home page component or user context is not available.
     */
    public static View makeHealthFeed(Context context, FragmentActivity lifecycleOwner) {
        // Returns null instead of failing when either the component or the user context is absent;
        // callers must handle null.
        IHomePageComponentAPI proxy = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        UserContext userContext = Session.getUserContext();
        if (proxy != null && userContext != null) {
            return proxy.createHomePageView(context, lifecycleOwner, userContext);
        }
        return null;
    }

    /**
     * Gets the Health feed View.
     *
     * @param context         The context to use.
     * @param lifecycleOwner  The fragment that owns the view.
     * @return The health feed view. Null if the home page component or user context is not available.
     */
    public static View makeHealthFeed(Context context, Fragment lifecycleOwner) {
        IHomePageComponentAPI proxy = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        UserContext userContext = Session.getUserContext();
        if (proxy != null && userContext != null) {
            // The fragment-owned variant builds the overlay form of the home page view, not the
            // same view as the activity overlay.
            return proxy.createHomePageOverlayView(context, lifecycleOwner, userContext);
        }
        return null;
    }

    /**
     * Sets the person whose health feed is shown in the given view.
     *
     * @param healthFeedView The health feed view.
     * @param person         IPEPerson instance to be associated to get health feeds.
     */
    public static void setHealthFeedContext(View healthFeedView, IWPPerson person) {
        IHomePageComponentAPI proxy = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        UserContext userContext = Session.getUserContext();
        // Persons that are not IPEPerson instances are silently ignored, as is a missing component
        // or user context.
        if (proxy != null && userContext != null && person instanceof IPEPerson) {
            proxy.configureHomePageView(healthFeedView, userContext, (IPEPerson) person);
        }
    }
}
