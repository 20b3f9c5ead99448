package epic.mychart.android.library.api.alerts;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.alerts.AlertLoader;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.SessionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A public API class for handling requests surrounding the Alerts functionality of WebPatient Android. This functionality allows users to read informational alerts.
 * */
public final class WPAPIAlerts {
    /**
     * The broadcast action sent when a patient's alerts are invalidated.
     * Use getPatientFromInvalidateBroadcast to read the patient from the received intent.
     */
    public static final String PATIENT_ALERT_INVALIDATED = "WPAPIAlerts.Patient_Alert_Invalidated";

    /**
     * Holds a strong reference to each in-flight listener until all its patients finish loading,
     * so a listener is not dropped while loads are still pending. Entries are removed in
     * notifyIfFinished.
     */
    private static final Set<AlertCache.AlertListener> pendingListeners = new HashSet<>();

    //region Inner Classes
        /**
         * An interface containing the callbacks for asynchronous Alerts requests.
         */
        public interface IWPAlertsCallback{
            /**
             * Called when the Alerts fail to get downloaded.
             *
             * @param patient The patient the alerts belonged to.
             * @param error   The WPError that describes why the operation failed.
             */
            void onAlertsFailed(IWPPatient patient, WPError error);

            /**
             * Called when the Alerts have been received.
             *
             * @param alerts All Alerts for the requested patients.
             */
            void onAlertsReceived(List<IWPAlert> alerts);
        }
    //endregion

    //region Constructors
        private WPAPIAlerts() {
        }
    //endregion

    //region Static Methods

        /**
         * Determines whether or not the user can access Alerts functionality.
         *
         * @param account The account (patient) for whom to check Alerts access.
         */
        public static WPAccessResult accessResultForAlerts(IWPPatient account) {
            if (!SessionUtil.isLoggedIn()) {
                return WPAccessResult.NOT_AUTHENTICATED;
            }

            if(!AlertLoader.isAlertsEnabledForPatient(account)){
                return WPAccessResult.MISSING_SECURITY;
            }

            return WPAccessResult.ACCESS_ALLOWED;
        }

        /**
         * Gets the activity intent for the specified alert. Returns null if the alert does not provide one.
         *
         * @param packageContext Package Context from the activity/fragment
         * @param alert          The alert that requires an activity intent.
         * @return the activity intent associated to the specified alert
         */
        public static Intent getActivityIntent(Context packageContext, IWPAlert alert) {
            Intent activityIntent = null;

            // Only BaseAlert instances can build an intent; any other IWPAlert implementation
            // yields null.
            if (alert instanceof BaseAlert) {
                activityIntent = ((BaseAlert) alert).createIntent(packageContext);
            }
            return activityIntent;
        }

        /**
         * Gets the alerts for a specified account.
         *
         * @param packageContext Package Context from the activity/fragment
         * @param patient        The patient for whom to find Alerts.
         * @param callback       The callback for when the Alerts are finished gathering.
         */
        public static void getAlertsForPatient(Context packageContext, IWPPatient patient, IWPAlertsCallback callback) {
            // A single patient goes through the list path, so the callbacks behave the same as for
            // a batch of one.
            List<IWPPatient> patients = Collections.singletonList(patient);
            getAlertsForPatients(packageContext, patients, callback);
        }

        /**
         * Gets the alerts for a list of specified accounts.
         *
         * @param packageContext Package Context from the activity/fragment
         * @param patients       The patients for whom to find Alerts.
         * @param callback       The callback for when the Alerts are finished gathering.
         */
        public static void getAlertsForPatients(Context packageContext, List<IWPPatient> patients, final IWPAlertsCallback callback) {
            //Determine accounts for whom security has been granted to view alerts.
            final List<IWPPatient> accountsWithAlerts = new LinkedList<>();
            // Patients without access are reported one by one through onAlertsFailed
            // synchronously, before any loading starts, and are left out of the load.
            for (IWPPatient patient : patients) {
                WPAccessResult access = accessResultForAlerts(patient);

                if (access == WPAccessResult.ACCESS_ALLOWED) {
                    accountsWithAlerts.add(patient);
                } else if (access == WPAccessResult.MISSING_SECURITY) {
                    callback.onAlertsFailed(patient, new WPError("Invalid security access for patient", WPError.WPErrorType.MISSING_SECURITY));
                } else if (access == WPAccessResult.NOT_AUTHENTICATED) {
                    callback.onAlertsFailed(patient, new WPError("User not authenticated", WPError.WPErrorType.NOT_AUTHENTICATED));
                } else {
                    callback.onAlertsFailed(patient, new WPError("Invalid access for patient", WPError.WPErrorType.GENERIC_FAILURE));
                }
            }

            //Retrieve the alerts for the patients listed above. alertListener will be notified as each patient's alerts finish loading.
            //If there were no patients with security for alerts, do nothing.
            if (!accountsWithAlerts.isEmpty()) {
                // One listener serves every permitted patient. It counts completions until the
                // count equals the number of patients; for example, three patients with one
                // failure still finish at a count of 3.
                final AlertCache.AlertListener alertListener = new AlertCache.AlertListener() {
                    private boolean hasAlerts = false;
                    private final AtomicInteger completedCount = new AtomicInteger(0);

                    @Override
                    public void onAlertsFailed(PatientAccess patient) {
                        completedCount.getAndIncrement();
                        callback.onAlertsFailed(patient, new WPError("Failed to retrieve alerts", WPError.WPErrorType.GENERIC_FAILURE));
                        notifyIfFinished();
                    }

                    @Override
                    public void onAlertsUpdated(PatientAccess patient, List<BaseAlert> alerts) {
                        completedCount.getAndIncrement();
                        // A single successful patient is enough to make the final onAlertsReceived
                        // fire; if every patient fails, only per-patient failures are reported.
                        hasAlerts = true;
                        notifyIfFinished();
                    }

                    private void notifyIfFinished() {
                        // Relies on each patient completing exactly once; an extra update for the
                        // same patient would push the count past the size so it never equals it
                        // again.
                        if (completedCount.get() == accountsWithAlerts.size()) {
                            //Finished loading. Notify the callback if any patient's alerts were updated.
                            if (hasAlerts) {
                                List<IWPAlert> allAlerts = new ArrayList<>();

                                for (IWPPatient account : accountsWithAlerts) {
                                    // The combined list is read back from the cache for every
                                    // permitted patient, not taken from the per-update lists, and
                                    // it includes patients whose load failed. The cast assumes
                                    // each IWPPatient is a PatientAccess.
                                    allAlerts.addAll(AlertCache.getInstance().getAlerts((PatientAccess) account));
                                }

                                callback.onAlertsReceived(allAlerts);
                            }

                            //Unregister the listener and drop the reference held for it
                            AlertCache.getInstance().unregisterListener(this);
                            pendingListeners.remove(this);
                        }
                    }
                };

                //Keep a reference to the listener until loading completes
                pendingListeners.add(alertListener);

                //Register the listener for these patients and start loading their alerts.
                AlertCache.getInstance().registerListenerForPatients(alertListener, accountsWithAlerts);
                // Registration must come before loading, so that completions fired during the load
                // reach this listener.
                AlertCache.getInstance().loadForListener(packageContext, alertListener);
            }
        }

        /**
         * Use this method in your broadcast receiver for the PATIENT_ALERT_INVALIDATED event to determine which patient account has had their Alerts invalidated.
         */
        public static IWPPatient getPatientFromInvalidateBroadcast(Intent alertInvalidatedIntent){
            return AlertCache.getPatientFromIntent(alertInvalidatedIntent);
        }

    //endregion
}
