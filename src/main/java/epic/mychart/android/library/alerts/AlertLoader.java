package epic.mychart.android.library.alerts;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.EncryptionUtil;

import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.alerts.models.DummyAlert;
import epic.mychart.android.library.alerts.models.VisitSummaryAlert;
import epic.mychart.android.library.api.alerts.IWPNewFeatureAlert;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.general.AccessStatus;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.Callback;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.webapp.WebLoginTokens;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public final class AlertLoader {

    public interface AlertLoadCallback {
        void onLoaded(List<BaseAlert> alerts);

        void onFailure(IWPPatient patient, ServerResponse error);
    }

    /**
     * Checks to see if the feature 'ALERTS' is enabled on the given patient.
     *
     * @return True if the feature is enabled for the patient
     */
    public static boolean isAlertsEnabledForPatient(IWPPatient patient) {
        // The per-patient ALERTS tag decides whether a load is made at all; patients without it
        // are skipped by the cache.
        return Session.hasPatientTag("ALERTS", patient);
    }

    /**
     * Checks to see if the Alerts feature from 2016 is enabled.
     *
     * @return Whether or not the feature is enabled
     */
    public static boolean isAlertsFeatureEnabled() {
        return Session.hasFeature2016(AuthenticateResponse.Available2016Features.ALERTS);
    }

    /**
     * Loads alerts for the provided patient.
     *
     * @param context the context to use for grabbing resources from
     * @param patient the patient for which to load alerts
     * @param callback the {@link epic.mychart.android.library.alerts.AlertLoader.AlertLoadCallback} instance that will handle the results
     */
    public static void loadAlerts(final Context context, final IWPPatient patient, final AlertLoadCallback callback) {
        // Failures marked dismissible are dropped without a callback, so the cache queue relies on
        // a non-dismissible failure to advance.
        CustomAsyncTask task = new CustomAsyncTask<>(new Callback<ServerListResult<DummyAlert>>() {
            @Override
            public void onSuccess(ServerListResult<DummyAlert> result) {
                callback.onLoaded(buildAlertList(context, result, patient));
            }

            @Override
            public void onFailure(ServerResponse failure) {
                if (callback != null && !failure.isDismissible()) {
                    callback.onFailure(patient, failure);
                }
            }
        });

        // With the 2016 alerts feature the request goes to the 2016 service namespace; otherwise
        // the default one.
        if (isAlertsFeatureEnabled()) {
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
        }

        // Offline requests are skipped.
        task.setSkipIfOffline(true);
        task.getListWithFlag("alerts", null, DummyAlert.class, "Alert", Session.indexOfPatient(patient), true);
    }

    private static List<BaseAlert> buildAlertList(Context context, ServerListResult<DummyAlert> response, IWPPatient patient) {
        // A null response becomes an empty list, so expiring and feature alerts can still be
        // added.
        List<DummyAlert> dummyAlerts = response == null ? new ArrayList<DummyAlert>() : extractAlerts(response, Session.indexOfPatient(patient));
        List<BaseAlert> baseAlerts = AlertUtils.createAlerts(context, dummyAlerts);
        // Without the alerts feature dismissible alerts are removed here, before the cache also
        // removes hidden ones.
        if (!isAlertsFeatureEnabled()) {
            removeHiddenAlerts(baseAlerts);
        }
        // Remove viewed recent encounter alerts
        if (!Session.hasFeature2018(AuthenticateResponse.Available2018Features.RECENT_ENCOUNTER_ALERT)) {
            baseAlerts = filterViewedEncounterAlerts(baseAlerts, patient);
        }
        // Added after filtering so the proxy expiration alert is never removed by those steps.
        addExpiringSoonAlert(context, Session.indexOfPatient(patient), baseAlerts);
        // Community connection alerts are only kept when the mobile optimized web site is available
        if (!WebLoginTokens.isMobileOptimizedWebAvailable()) {
            removeCommunityConnectionAlerts(baseAlerts);
        }
        // New feature alerts only go on the list of the patient at index 0
        if (Session.indexOfPatient(patient) == 0) {
            addFeatureAlerts(baseAlerts, context);
        }
        return baseAlerts;
    }

    private static void removeCommunityConnectionAlerts(List<BaseAlert> basealerts) {
        for(int i=basealerts.size() - 1; i >= 0; i--) {
            if(basealerts.get(i).getAlertType()== AlertType.NEW_COMMUNITY_CONNECTION) {
                basealerts.remove(i);
            }
        }
    }

    /**
     * Remove dismissible alerts from the provided list of Base Alerts
     *
     * @param alerts the list of alerts from which to remove dismissible alerts
     */
    private static void removeHiddenAlerts(List<BaseAlert> alerts) {
        for (int i = alerts.size() - 1; i >= 0; i--) {
            if (alerts.get(i).isDismissible()) {
                alerts.remove(i);
            }
        }
    }

    private static List<BaseAlert> filterViewedEncounterAlerts(List<BaseAlert> basealerts,
                                                               IWPPatient patient) {
        String baseUrl = Session.getServer().getUrl();
        String userId = Session.getAccountId();
        String patientIdToSave = patient.getAccountId();
        // The key ties viewed state to server, account and patient; it is encrypted before use as
        // the preferences key.
        String alertViewedUserPrefsKey = baseUrl + "-" + userId + "-" + patientIdToSave + "-AVS_Alert_Viewed";
        String encryptedUserPrefsKey = EncryptionUtil.encryptWithKeyBytes(alertViewedUserPrefsKey, EncryptionUtil.keyMaterial);
        // Get the viewed alerts
        Set<String> viewedAlertSet = AppPreferences.getStringSet(encryptedUserPrefsKey);
        // If no viewed alerts, return
        if (viewedAlertSet.isEmpty()) return basealerts;

        // Used to get rid of viewed alerts that are not in the response
        Set<String> newViewedAlertSet = new HashSet<>();
        List<BaseAlert> filteredAlerts = new LinkedList<>();
        for (BaseAlert alert : basealerts) {
            if (alert.getAlertType() == AlertType.RECENT_ENCOUNTER) {
                String visitDat = ((VisitSummaryAlert) alert).getVisitDAT();
                // Viewed ids are matched by visit DAT; only ids still in the response are saved
                // back, so stale ids fall out of storage.
                if (viewedAlertSet.contains(visitDat)) {
                    newViewedAlertSet.add(visitDat);
                } else {
                    filteredAlerts.add(alert);
                }
            } else {
                filteredAlerts.add(alert);
            }
        }
        AppPreferences.saveStringSet(encryptedUserPrefsKey, newViewedAlertSet);
        return filteredAlerts;
    }

    private static void addFeatureAlerts(List<BaseAlert> baseAlerts, Context context) {
        if (AlertUtils.isNewFeatureAlertNeeded(IWPNewFeatureAlert.WPAPINewFeatureKey.HappyTogether)) {
            BaseAlert newFeature = AlertUtils.createNewFeatureAlert(context, IWPNewFeatureAlert.WPAPINewFeatureKey.HappyTogether);
            if (newFeature != null) {
                baseAlerts.add(0, newFeature);
            }
        }
        if (AlertUtils.isNewFeatureAlertNeeded(IWPNewFeatureAlert.WPAPINewFeatureKey.FamilyAccess)) {
            BaseAlert newFeature = AlertUtils.createNewFeatureAlert(context, IWPNewFeatureAlert.WPAPINewFeatureKey.FamilyAccess);
            if (newFeature != null) {
                baseAlerts.add(0, newFeature);
            }
        }
    }

    private static void addExpiringSoonAlert(Context context, int patientIndex, List<BaseAlert> baseAlerts) {
        PatientAccess patientAccess = Session.getPatientAccess(patientIndex);
        // Only proxies with status EXPIRING_SOON get an alert, showing their end date text.
        if (patientAccess == null || !patientAccess.getStatus().equals(AccessStatus.EXPIRING_SOON)) {
            return;
        }
        BaseAlert expiringSoonAlert = AlertUtils.createProxyAccessExpirationAlert(patientIndex, patientAccess.getTillDateDisplay(context));

        baseAlerts.add(0, expiringSoonAlert);
    }

    /**
     * Extract DummyAlert objects from the given ServerListResult. This method will assign the
     * patientIndex field on each DummyAlert object.
     */
    private static List<DummyAlert> extractAlerts(ServerListResult<DummyAlert> response, int patientIndex) {
        // The server's list is changed in place and returned, not copied.
        ArrayList<DummyAlert> list = response.getItems();
        assignPatientIndex(patientIndex, list);

        return list;
    }

    /**
     * Sets the patient index for an iterable list of DummyAlerts
     *
     * @param patientIndex the index of the patient to tie to the DummyAlerts
     * @param dummyAlerts  the iterable list of DummyAlerts to which the patientIndex is to be assigned
     */
    private static void assignPatientIndex(int patientIndex, Iterable<? extends DummyAlert> dummyAlerts) {
        for (DummyAlert alert : dummyAlerts) {
            alert.setPatientIndex(patientIndex);
        }
    }
}
