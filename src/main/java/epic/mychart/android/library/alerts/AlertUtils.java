package epic.mychart.android.library.alerts;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.alerts.models.BlankAlert;
import epic.mychart.android.library.alerts.models.DummyAlert;
import epic.mychart.android.library.alerts.models.NewFeatureAlert;
import epic.mychart.android.library.alerts.models.ProxyAccessExpirationAlert;
import epic.mychart.android.library.alerts.models.PushNotificationRegistrationAlert;
import epic.mychart.android.library.alerts.models.TelemedicineAlert;
import epic.mychart.android.library.alerts.models.UpcomingAppointmentsAlert;
import epic.mychart.android.library.alerts.models.WebOnlyAlert;
import epic.mychart.android.library.api.alerts.IWPNewFeatureAlert;
import epic.mychart.android.library.community.CommunityOnboardingActivity;
import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.familyaccess.WebFamilyAccessActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.ThisDeviceUtil;
import epic.mychart.android.library.webapp.WebLoginTokens;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * AlertUtils provides a number of utilities for alerts.
 */
public final class AlertUtils {

    /**
     * Returns a {@link List} of {@link BaseAlert}s created from the provided list of
     * {@link DummyAlert}s
     *
     * @param context the {@link Context} from which to grab resources
     * @param alerts the list of {@link DummyAlert}s from which to create {@link BaseAlert}s
     * @return a list of {@link BaseAlert}s
     */
    static List<BaseAlert> createAlerts(Context context, List<DummyAlert> alerts) {
        List<BaseAlert> resultAlerts = new LinkedList<>();
        if (context == null) {
            return resultAlerts;
        }
        // A null context returns an empty list before the alerts list is read, so a null list is
        // only tolerated in that case.
        for (DummyAlert dummyAlert : alerts) {
            // Each server alert builds itself through its alert type; a null result means that
            // type produced nothing and it is dropped rather than added.
            BaseAlert newAlert = dummyAlert.getAlertType().createAlert(context, dummyAlert);
            if (newAlert != null) {
                resultAlerts.add(newAlert);
            }
        }

        return resultAlerts;
    }

    /**
     * Returns a {@link ProxyAccessExpirationAlert} that has the provided content.
     *
     * @param patientIndex the patient index to which the new alert is being tied
     * @param alertContent the displayable content/text for the new alert
     * @return a {@link ProxyAccessExpirationAlert}
     */
    static BaseAlert createProxyAccessExpirationAlert(int patientIndex, String alertContent) {
        return new ProxyAccessExpirationAlert(patientIndex, alertContent);
    }

    /**
     * Returns a {@link WebOnlyAlert} whose content is built from the provided keys and which is
     * tied to the provided patientIndex.
     * @param context the {@link Context} from which to grab resources
     * @param webOnlyAlertTypeKeys the list of alerttype keys to generate a single {@link BaseAlert} from.
     * @param patientIndex the patient index with which to tie the new alert
     * @return a {@link WebOnlyAlert}
     */
    public static BaseAlert createWebOnlyAlert(Context context,
                                  List<String> webOnlyAlertTypeKeys,
                                  int patientIndex) {
        // The content joins every key into one string, and the count passed alongside is the
        // number of keys, so one alert stands for several web-only types.
        String content = StringUtilities.formatList(context, webOnlyAlertTypeKeys);
        return new WebOnlyAlert(content,
                webOnlyAlertTypeKeys.size(),
                patientIndex);
    }

    /**
     * Returns a {@link NewFeatureAlert} for the given key, or null if none should be shown.
     *
     * @param context the {@link Context} from which to grab resources
     * @param key the new feature key that defines alert content and state
     * @return a {@link NewFeatureAlert}, or null
     */
    @SuppressWarnings("SpellCheckingInspection")
    static BaseAlert createNewFeatureAlert(Context context,
                                    IWPNewFeatureAlert.WPAPINewFeatureKey key) {
        BaseAlert alert = null;
        Intent alertIntent = null;
        switch (key) {
            case HappyTogether:
                // Both flags are read up front, but the 2018 manage-accounts flag takes priority;
                // link onboarding is only consulted when it is off.
                boolean isLinkOnboarding = Session.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED);
                boolean isCommunityManageMyAccounts = Session.hasFeature2018(AuthenticateResponse.Available2018Features.COMMUNITY_MANAGE_EXTERNAL_ACCOUNTS);
                if (isCommunityManageMyAccounts) {
                    // Without a mobile-optimized jump the user is sent to onboarding that points
                    // to the website; otherwise straight to the web manage-accounts screen with a
                    // toast.
                    if (!WebLoginTokens.isMobileOptimizedJumpAvailable(Session.isProxyLoggedIn())) {
                        alertIntent = CommunityOnboardingActivity.newIntent(context, R.string.wp_community_onboarding_title_generic, R.string.wp_community_onboarding_go_to_website);
                    } else {
                        alertIntent = WebCommunityManageMyAccountsActivity.newIntentWithToast(context, true);
                    }
                } else if (isLinkOnboarding && !ThisDeviceUtil.hasFeatureAlertBeenDismissed(String.valueOf(AuthenticateResponse.Available2017Features.H2G_ENABLED))) {
                    alertIntent = CommunityOnboardingActivity.newIntent(context, R.string.wp_community_onboarding_title_generic, R.string.wp_community_onboarding_go_to_website);
                }
                // Only create the alert if there is an intent going somewhere.
                if (alertIntent != null) {
                    // An empty or null brand name falls back to the app name resource, so the
                    // message always has a name to format in.
                    String appName = !StringUtilities.isNullOrEmpty(Session.getBrandName()) ? Session.getBrandName()
                            : context.getString(R.string.app_name);
                    alert = new NewFeatureAlert(context.getString(R.string.wp_alert_happy_together_onboarding, appName),
                            R.drawable.wp_colored_external_data_icon,
                            alertIntent,
                            -1,
                            key);
                }
                break;

            case FamilyAccess:

                // The dismissal is keyed by the string form of the FamilyAccess key itself, while
                // HappyTogether is keyed by the 2017 feature flag name.
                if (BaseFeatureType.FAMILY_ACCESS.isFeatureEnabled()
                        && !ThisDeviceUtil.hasFeatureAlertBeenDismissed(String.valueOf(IWPNewFeatureAlert.WPAPINewFeatureKey.FamilyAccess))) {
                    alertIntent = WebFamilyAccessActivity.newIntent(context);
                    // If there is an intent going somewhere
                    if (alertIntent != null) {
                        String appName = !StringUtilities.isNullOrEmpty(Session.getBrandName()) ? Session.getBrandName()
                                : context.getString(R.string.app_name);
                        alert = new NewFeatureAlert(
                                context.getString(R.string.wp_family_access_onboarding_alert_text, appName),
                                R.drawable.wp_icon_familyaccess_colored,
                                alertIntent,
                                -1,
                                key);
                    }
                }
                break;
        }

        // Stays null when no intent was built, the feature is disabled or already dismissed, so
        // callers must check for null.
        return alert;
    }

    /**
     * Returns a {@link PushNotificationRegistrationAlert}.
     *
     * @return a {@link PushNotificationRegistrationAlert}
     */
    public static BaseAlert createPushNotificationRegistrationAlert() {
        // The registration alert is always tied to patient index 0.
        return new PushNotificationRegistrationAlert(0);
    }

    /**
     * Given a {@link List} of {@link BaseAlert}s, iterate over those alerts, aggregating patient indexes for those
     * alerts that are dismissible. Remove dismissible {@link BaseAlert}s from the provided list.
     *
     * @return a {@link Set} of patient indexes of those patients with dismissible alerts.
     */
    public static Set<Integer> getPatientsWithDismissibleAlerts(List<BaseAlert> alerts) {
        Set<Integer> patientIndexes = new HashSet<>();
        // Walks backwards so removing by index does not shift items still to be visited.
        for (int i = alerts.size() - 1; i >= 0; i--) {
            BaseAlert alert = alerts.get(i);
            // Selection is by isHidden, which is the condition the method name calls dismissible;
            // matching alerts are removed from the caller's list in place.
            if (alert.isHidden()) {
                // A patient with several hidden alerts appears once, since the result is a set.
                patientIndexes.add(alert.getPatientIndex());
                alerts.remove(i);
            }
        }
        return patientIndexes;
    }

    /**
     * Detects duplicate {@link BaseAlert}s for the same appointment.
     *
     * Alerts are identified through a combination of their type and appointmentId:
     * <ul>
     * <li>{@link UpcomingAppointmentsAlert}</li>
     * <li>{@link TelemedicineAlert}</li>
     * </ul>
     * @param alerts The alerts
     */
    static void removeDuplicateAppointmentAlerts(List<? extends BaseAlert> alerts) {
        String appointmentId;
        BaseAlert alert;
        Map<String, BaseAlert> previousAlerts = new HashMap<>();

        // Start at the end of the list (to make removal easier)
        for (int idx = alerts.size() - 1; idx >= 0; idx--) {
            alert = alerts.get(idx);
            if (alert instanceof UpcomingAppointmentsAlert) {
                // Do not remove alerts with counts other than 1
                if (alert.getCount() != 1) {
                    continue;
                }

                appointmentId = ((UpcomingAppointmentsAlert) alert).getAppointmentId();
                if (StringUtilities.isNullOrEmpty(appointmentId)) {
                    continue;
                }

                // Remove the alert if it is a duplicate
                if (previousAlerts.containsKey(appointmentId)) {
                    // For appointment alerts the later-listed one already seen is kept and the
                    // current, earlier one is removed; removal is by object, relying on its
                    // equality.
                    alerts.remove(alert);
                } else {
                    previousAlerts.put(appointmentId, alert);
                }
            } else if (alert instanceof TelemedicineAlert) {
                // Do not remove alerts with counts other than 1
                if (alert.getCount() != 1) {
                    continue;
                }

                appointmentId = ((TelemedicineAlert) alert).getAppointmentId();
                if (StringUtilities.isNullOrEmpty(appointmentId)) {
                    continue;
                }

                // Remove the previously seen alert with the same appointmentId
                if (previousAlerts.containsKey(appointmentId)) {
                    // For telemedicine alerts the opposite holds: the previously seen,
                    // later-listed alert is removed and the current one replaces it in the map.
                    alerts.remove(previousAlerts.get(appointmentId));
                }
                // The map is shared by both types, so an appointment alert and a telemedicine
                // alert with the same id also interact.
                previousAlerts.put(appointmentId, alert);
            }
        }
    }

    /**
     * Determines whether a new feature alert is needed for the given {@link epic.mychart.android.library.api.alerts.IWPNewFeatureAlert.WPAPINewFeatureKey}.
     * @param type The type of the new feature alert to be created
     * @return True if an alert should be shown, false if not
     */
    static boolean isNewFeatureAlertNeeded(IWPNewFeatureAlert.WPAPINewFeatureKey type) {
        boolean isNewFeatureAlertNeeded = false;
        switch (type) {
            case HappyTogether:
                // Show the Happy Together alert if the consent status is set to Prompt,
                // the user has MANAGEEXTERNALACCOUNTS, and the new community connection alert is not available.
                boolean shouldPromptUser = Session.getCommunityConsentStatus() == CommunityUtil.CommunityConsentStatus.Prompt;
                // Session.getUser() must not be null here; the feature code check is on the
                // logged-in user, not the patient.
                boolean isCmma = Session.getUser().getFeatureCodes().contains("MANAGEEXTERNALACCOUNTS");
                boolean isAtLeastFY19 = Session.hasFeature2019(AuthenticateResponse.Available2019Features.NewCommunityConnectionAlert);
                // Example: prompt status true, code present, new connection alert available gives
                // false, so the newer alert takes over.
                isNewFeatureAlertNeeded = shouldPromptUser && isCmma && !isAtLeastFY19;
                break;
            case FamilyAccess:
                // FamilyAccess needs only the feature flag here; the dismissal check happens later
                // in createNewFeatureAlert.
                isNewFeatureAlertNeeded = BaseFeatureType.FAMILY_ACCESS.isFeatureEnabled();
                break;
        }
        return isNewFeatureAlertNeeded;
    }

    // region the same helpers under the names other callers use

    /** Takes the hidden alerts out of the list; returns the indexes of their patients. */
    public static Set<Integer> extractAlertTypes(List<BaseAlert> alerts) {
        return getPatientsWithDismissibleAlerts(alerts);
    }

    /** One alert standing for the listed alert types (shown on the web only). */
    public static BaseAlert createFeatureAlert(Context context, List<String> alertTypeKeys, int patientIndex) {
        return createWebOnlyAlert(context, alertTypeKeys, patientIndex);
    }

    /**
     * A blank alert (always suppressed, for patient index 0): adding it in place of a removed
     * alert makes the alert listeners refresh without showing anything.
     */
    public static BaseAlert createEmptyAlert() {
        return new BlankAlert(new DummyAlert());
    }

    // endregion
}
