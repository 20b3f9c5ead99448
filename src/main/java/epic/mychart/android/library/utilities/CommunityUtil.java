/*
 * Helper functions for linked-organization ("community") data. Two int-coded status enums turn
 * server codes into values. Feature checks read Session flags. Three methods announce connection,
 * data-updating and refresh-banner changes through LocalBroadcastManager. A SharedPreferences file
 * named per server and account maps organization ids to organization names:
 * storeOrRemovePreference writes it and getPrefsKeys reads back its keys. getManageAccountsIntent
 * picks one of two web activities by a 2019 feature flag and returns null when
 * canManageExternalAccounts is false. Update results are shown as toasts.
 */
package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.ui.CommunityDataSourceRefreshView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.community.WebCommunityUpdateMyAccountsActivity;
import epic.mychart.android.library.community.CommunityUpdateResponse;
import epic.mychart.android.library.customobjects.PatientImageDrawable;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.images.ImageCallback;
import epic.mychart.android.library.images.ImageLoader2;
import epic.mychart.android.library.images.ImageRequest;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.webapp.WebLoginTokens;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static members and the two nested enums.
 */
public final class CommunityUtil {
    /**
     * Status of community data loading task
     */
    public enum CommunityLinkStatus {
        /**
         * Blank is also the fallback that getEnum returns for any code it does not recognise.
         */
        Blank(0),
        Success(1),
        SessionTokenRequested(2),
        SessionTokenObtained(3),
        SessionTokenFailed(4),
        TicketObtained(5),
        TicketFailed(6),
        DataRequestFailed(7),
        /**
         * Lookups compare this stored code, not the ordinal, so getEnum(1000) returns this
         * constant even though its ordinal is 8.
         */
        MissingDataDueToInactiveAccount(1000);

        private int _value;

        CommunityLinkStatus(int value) {
            _value = value;
        }

        /**
         * Linear scan over values(); for example getEnum(4) returns SessionTokenFailed, while
         * getEnum(8) or any negative code falls through to Blank.
         */
        static public CommunityLinkStatus getEnum(int nValue) {
            for (CommunityLinkStatus status: values()) {
                if(status._value == nValue) {
                    return status;
                }
            }
            return CommunityLinkStatus.Blank;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * Status of whether the user has opted in to receive notifications from community links
     * 'CommunityActive' = user opted in, status can be deduced from logic
     * 'CommunityInactive' = user opted out, status can be deduced from logic
     */
    public enum CommunityConsentStatus {
        NoStatus(0),
        CommunityInactive(1),
        Prompt(2),
        CommunityActive(3);

        private int _value;

        CommunityConsentStatus(int value) {
            _value = value;
        }

        /**
         * Same lookup scheme as CommunityLinkStatus.getEnum; any code outside 0 to 3 yields
         * NoStatus.
         */
        static public CommunityConsentStatus getEnum(int nValue) {
            for (CommunityConsentStatus status: values()) {
                if(status.getValue() == nValue) {
                    return status;
                }
            }
            return CommunityConsentStatus.NoStatus;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * Checks the url to verify that it is valid
     *
     * @param url the url to be verified
     * @return true if valid, false otherwise
     */
    public static boolean isUrlValid(String url) {
        Uri uri = Uri.parse(url);
        String lastSegment = uri.getLastPathSegment();
        // Only the last path segment is compared, ignoring case, so a url ending in ERR.ASP with
        // any query string is rejected.
        if (!StringUtilities.isEmpty(lastSegment) && lastSegment.equalsIgnoreCase("err.asp")) {
            return false;
        } else if (!StringUtilities.isEmpty(lastSegment) && lastSegment.equalsIgnoreCase("inside.asp")) {
            // For inside.asp only the first comma-separated mode counts: mode=error,x is invalid,
            // mode=x,error is valid, and a missing mode parameter leaves the url valid.
            String modes = uri.getQueryParameter("mode");
            if (modes != null) {
                String[] modesArr = modes.split(",");
                if (modesArr.length > 0 && modesArr[0].equalsIgnoreCase("error")) {
                    return false;
                }
            }
        }

        // Any other page, including a url with no path segment, counts as valid.
        return true;
    }

    /**
     * Whether the H2GPP_ASYN_LOADING 2019 feature is enabled
     */
    public static boolean isAsyncLoadingEnabled() {
        return Session.hasFeature2019(AuthenticateResponse.Available2019Features.H2GPP_ASYN_LOADING);
    }

    /** Whether the user's organizations are linked (the H2G_ENABLED 2017 feature). */
    public static boolean isCommunityEnabled() {
        return Session.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED);
    }

    /** How long refreshed community data counts as current. */
    private static final long COMMUNITY_DATA_STALE_MILLIS = 15 * 60 * 1000L;

    /**
     * Whether the linked organizations' data should be refreshed: asynchronous loading is on, no
     * update is running and the last refresh request is older than 15 minutes.
     */
    public static boolean shouldRefreshCommunityData() {
        // With asynchronous loading off this is always false, whatever the manager's state.
        if (!isAsyncLoadingEnabled()) {
            return false;
        }
        epic.mychart.android.library.community.CommunityStatusManager manager =
                epic.mychart.android.library.community.CommunityStatusManager.getInstance();
        // Update state 0 combined with a feature value other than "-1" blocks the refresh even
        // when the data is old; any other state, or the value "-1", goes on to the age check.
        if (manager.getUpdateState() == 0 && !"-1".equals(manager.getFeature())) {
            return false;
        }
        // The comparison is strict: a request exactly 900000 ms ago is still current, one 900001
        // ms ago triggers a refresh.
        return System.currentTimeMillis() - manager.getLastRefreshRequestMillis() > COMMUNITY_DATA_STALE_MILLIS;
    }

    /**
     * Broadcasts that the community connections were updated
     */
    public static void sendConnectionUpdate(Context context) {
        Intent intent = new Intent("epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE");
        // Only receivers registered with LocalBroadcastManager in this process for this action
        // string get the broadcast.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Send an update about community connection updating
     * status
     */
    public static void sendDataUpdatingBroadcast(Context context, CommunityUpdateResponse response, boolean isDataUpdating) {
        Intent intent = new Intent("epic.mychart.android.library.utilities.COMMUNITY_DATA_UPDATING");
        Bundle bundle = new Bundle();
        // The response is left out when null, so receivers must handle its absence; the updating
        // flag is always present.
        if (response != null) {
            bundle.putSerializable("epic.mychart.android.library.utilities.ARG_KEY_COMMUNITY_ASYNC_UPDATING_RESPONSE", response);
        }
        bundle.putBoolean("epic.mychart.android.library.utilities.COMMUNITY_UPDATING_STATUS", isDataUpdating);

        // Both values are nested in one Bundle extra, so receivers first read the Bundle under
        // this key and then the two inner keys.
        intent.putExtra("epic.mychart.android.library.utilities.COMMUNITY_UPDATING_RESPONSE", bundle);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Broadcasts the new status for the community refresh banner
     */
    public static void sendRefreshBannerUpdate(Context context, CommunityDataSourceRefreshView.CommunityDataRefreshStatus status) {
        Intent intent = new Intent("epic.mychart.android.library.utilities.COMMUNITY_REFRESH_BANNER_NEED_UPDATE");
        // The enum status travels as a Serializable extra.
        intent.putExtra("epic.mychart.android.library.utilities.COMMUNITY_NOTIFICATION_REFRESH_BANNER_UPDATE_KEY", status);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Build the deep link url that starts the requested link flow in mobile community
     */
    public static String buildDeepLinkUrl(String deepLinkPagePath, String wprId, String orgId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("wprid", wprId);
        params.put("orgid", orgId);

        return DeepLinkManager.buildEpicMyChartUrl(deepLinkPagePath, params);
    }

    /**
     * Activate community by setting the
     * community consent state to active
     * and refresh alerts.
     */
    public static void activateCommunity(Context context) {
        // user opted in, so we activate community setting
        Session.setCommunityConsentStatus(CommunityUtil.CommunityConsentStatus.CommunityActive);

        // refresh alerts
        AlertCache.getInstance().refreshPatient(context, Session.getPatientAccess(0));
    }

    /**
     * Load the current organization's image into the given ImageView.
     * If the image cannot be loaded and the organization is external,
     * the generic external organization image is shown instead.
     */
    public static void loadOrganizationImage(final Context context, final OrganizationInfo organization, final ImageView imageView) {
        // Resolved once outside the callback and used for both colour arguments of
        // PatientImageDrawable.
        final int headerBackgroundColor = AndroidCompat.getColorCompat(context, R.color.wp_LightGrey);
        ImageLoader2.loadCacheable(context, organization, new ImageCallback() {
            @Override
            public void onSuccess(BitmapDrawable drawable, ImageRequest request) {
                // The loaded bitmap is wrapped in a PatientImageDrawable rather than set directly.
                PatientImageDrawable imageDrawable = new PatientImageDrawable(context, headerBackgroundColor, headerBackgroundColor);
                imageDrawable.setBitmap(drawable.getBitmap());
                imageView.setImageDrawable(imageDrawable);
            }

            @Override
            public void onFailure(ImageRequest request) {
                // Set external organization image to show when there is no specific organization image yet
                if(organization.getExternal()) {
                    // For an organization that is not external, a failed load leaves whatever
                    // drawable the ImageView already shows.
                    imageView.setImageResource(R.drawable.wp_external_h2g_organization);
                }
            }
        });
    }

    public static void showUpdateCompleteMessage(Context context, String success, String failed) {
        // Nothing is shown when both name strings are blank.
        if(StringUtils.isBlank(success) && StringUtils.isBlank(failed)) {
            return;
        }

        String notificationTitle;
        String brand = Session.getBrandName();
        String patientName = Session.getUser().getNickname();
        // Three cases: success only, failure only, or both; each format receives the brand, the
        // organization names, the user's nickname and a trailing empty string.
        if(!StringUtils.isBlank(success) && StringUtils.isBlank(failed)) {
            notificationTitle = context.getString(R.string.wp_community_update_complete_notification_title, brand, success, patientName, "");
        } else if(StringUtils.isBlank(success) && !StringUtils.isBlank(failed)) {
            notificationTitle = context.getString(R.string.wp_community_update_complete_with_error_notification_title, brand, failed, patientName, "");
            // The failure-only case shows its toast through ToastUtil and returns early; the other
            // two cases reach the plain Toast at the end.
            ToastUtil.makeText(context, notificationTitle, Toast.LENGTH_LONG).show();
            return;
        } else {
            notificationTitle = context.getString(R.string.wp_community_update_complete_with_success_and_error_notification_title, brand, success, failed, patientName, "");
        }

        Toast.makeText(context, notificationTitle, Toast.LENGTH_LONG).show();
    }

    public static String getUpdatingPrefsName() {
        // Server identifier and account id are appended with no separator, so server "A" with
        // account "12" gives the prefix followed by "A12".
        return "epic.mychart.android.library.utilities.COMMUNITY_DATA_ISUPDATING_PREFS_PREFIX" + Session.getServer().getIdentifier() + Session.getAccountId();
    }

    /**
     * Get intent for manage my accounts screen used to update community orgs
     */
    /** Same as getManageAccountsIntent. */
    public static Intent getManageMyAccountIntent(Context context, IH2GManageMyAccountComponentAPI.CommunityUpdateContext communityUpdateContext) {
        // Delegates, so it returns null in exactly the cases getManageAccountsIntent does.
        return getManageAccountsIntent(context, communityUpdateContext);
    }

    public static Intent getManageAccountsIntent(Context context, IH2GManageMyAccountComponentAPI.CommunityUpdateContext communityUpdateContext) {
        // Callers get null when the feature, tag or jump check fails and must check for it before
        // starting an activity.
        if (!canManageExternalAccounts()) {
            return null;
        }

        Intent intent;

        // The H2GPPR2D2 2019 feature selects the update activity; without it the link-organization
        // activity is used.
        if (Session.hasFeature2019(AuthenticateResponse.Available2019Features.H2GPPR2D2)) {
            intent = WebCommunityUpdateMyAccountsActivity.newUpdateIntent(context, communityUpdateContext);
        } else {
            intent = WebCommunityManageMyAccountsActivity.newLinkOrgIntent(context, communityUpdateContext);
        }
        return intent;
    }

    public static List<String> getPrefsKeys(Context context) {
        List<String> result = new ArrayList<>();
        // Only the keys (organization ids) are returned; SharedPreferences.getAll gives no defined
        // key order.
        Map<String, ?> entries = context.getSharedPreferences(CommunityUtil.getUpdatingPrefsName(), Activity.MODE_PRIVATE).getAll();

        for (String orgId : entries.keySet()) {
            result.add(orgId);
        }
        return result;
    }

    /**
     * Checks if the user has manage external accounts feature available
     */
    public static boolean canManageExternalAccounts() {
        // All three must hold: the 2018 feature, the MANAGEEXTERNALACCOUNTS tag on the user as
        // patient, and mobile-optimized jump availability for the current proxy login state.
        return (Session.hasFeature2018(AuthenticateResponse.Available2018Features.COMMUNITY_MANAGE_EXTERNAL_ACCOUNTS) &&
                Session.hasPatientTag("MANAGEEXTERNALACCOUNTS", Session.getUserAsPatient())) &&
                WebLoginTokens.isMobileOptimizedJumpAvailable(Session.isProxyLoggedIn());
    }

    public static void storeOrRemovePreference(Context context, Boolean isStore, String orgId, String successOrgName) {
        SharedPreferences prefs = context.getSharedPreferences(CommunityUtil.getUpdatingPrefsName(), Activity.MODE_PRIVATE);
        // A null name falls back to the name already stored for orgId; if none is stored the
        // method returns without storing or removing anything.
        if (successOrgName == null) {
            successOrgName = prefs.getString(orgId, null);
            if (successOrgName == null) {
                return;
            }
        }

        // isStore is unboxed here, so it must not be null.
        if (isStore) {
            // apply() updates the in-memory preferences at once and writes to disk asynchronously.
            prefs.edit().putString(orgId, successOrgName).apply();
        } else {
            prefs.edit().remove(orgId).apply();
        }
    }

    public static void loadOrganizationLogo(Context context, OrganizationInfo organization, ImageView imageView) {
        // Same as loadOrganizationImage, including the external-organization fallback on failure.
        loadOrganizationImage(context, organization, imageView);
    }
}
