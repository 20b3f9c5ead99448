/*
 * Caches alerts for each patient in the session, loads missing ones one patient at a time through
 * AlertLoader, and fans results out to listeners held by weak reference. Patients wait in a FIFO
 * queue: enqueuePatient starts processPendingPatients only when the queue was empty, and each
 * finished load (onAlertsLoaded) removes its patient and starts the next one. Every public and
 * private mutator is synchronized on the singleton, so the nested calls re-enter the same lock.
 * Alerts added locally (addAlert) are kept apart from server-loaded ones and survive reloads, and
 * each notification also sends a local broadcast with the patient's index.
 */
package epic.mychart.android.library.alerts;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;

import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.Session;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class AlertCache {

    public interface AlertListener {
        void onAlertsUpdated(PatientAccess patient,
                             List<BaseAlert> alerts);

        void onAlertsFailed(PatientAccess patient);
    }

    private static final AlertCache instance = new AlertCache();
    /**
     * Keys are session patient indexes. Each list can hold the same listener more than once, and a
     * listener registered twice for a patient is called twice per notification.
     */
    private final SparseArray<List<WeakReference<AlertListener>>> listenersByPatientIndex = new SparseArray<>();
    private final SortedMap<PatientAccess, PatientAlerts> alertsByPatient = new TreeMap<>(new Comparator<PatientAccess>() {
        @Override
        public int compare(PatientAccess pa1, PatientAccess pa2) {
            int patientIndex1 = Session.indexOfPatient(pa1);
            int patientIndex2 = Session.indexOfPatient(pa2);
            // The order follows the session index, so getAllAlerts walks patients from the lowest
            // index up. Two PatientAccess objects with the same index compare as 0 and share one
            // entry.
            return patientIndex1 == patientIndex2 ? 0 : patientIndex1 > patientIndex2 ? 1 : -1;
        }
    });
    /**
     * Head of the list is the patient whose load is in progress or about to start, and
     * enqueuePatient keeps entries unique.
     */
    private final List<PatientAccess> pendingPatients = new LinkedList<>();

    private AlertCache() {
    }

    /**
     * Runs after every notification to drop references whose listener has been collected. It walks
     * each list backwards so removals don't shift the entries still to be checked.
     */
    private synchronized void pruneListeners() {
        for (int i = 0; i < listenersByPatientIndex.size(); i++) {
            Integer key = listenersByPatientIndex.keyAt(i);
            if (listenersByPatientIndex.get(key) != null) {
                for (int j = listenersByPatientIndex.get(key).size() - 1; j >= 0; j--) {
                    if (listenersByPatientIndex.get(key).get(j).get() == null) {
                        listenersByPatientIndex.get(key).remove(j);
                    }
                }
            }
        }
    }

    public static AlertCache getInstance() {
        return instance;
    }

    public static IWPPatient getPatientFromIntent(Intent intent) {
        // The default of 0 is never used because the extra is checked first. The result is null
        // when the intent carries no patient index.
        if (intent.hasExtra("patient_intent_index_key")) {
            int patientIndex = intent.getIntExtra("patient_intent_index_key", 0);
            return Session.getPatientAccess(patientIndex);
        }
        return null;
    }

    /**
     * Returns each patient the listener is registered for. The break adds an index once even with
     * duplicate registrations, so a listener registered for indexes 0 and 2 yields the session
     * patients at 0 and 2.
     */
    private synchronized List<PatientAccess> getPatientsForListener(AlertListener listener) {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < listenersByPatientIndex.size(); i++) {
            Integer key = listenersByPatientIndex.keyAt(i);
            if (listenersByPatientIndex.get(key) != null) {
                for (WeakReference<AlertListener> alertListenerRef : listenersByPatientIndex.get(key)) {
                    AlertListener currentListener = alertListenerRef.get();
                    if (currentListener != null && currentListener.equals(listener)) {
                        indices.add(key);
                        break;
                    }
                }
            }
        }

        List<PatientAccess> patients;
        if (indices.isEmpty()) {
            patients = Collections.emptyList();
        } else {
            patients = new ArrayList<>();
            for (Integer i : indices) {
                patients.add(Session.getPatientAccess(i));
            }
        }
        return patients;
    }

    private synchronized boolean hasLoadedAlerts(PatientAccess patient) {
        return alertsByPatient.containsKey(patient) && alertsByPatient.get(patient).isLoaded();
    }

    private synchronized void invalidatePatientAlerts(Context context,
                                                      PatientAccess patient,
                                                      boolean refreshPage) {
        // Patients never loaded or added to the cache are not queued here. markUnloaded must come
        // before enqueuePatient, or processPendingPatients would see loaded alerts and skip the
        // reload.
        if (alertsByPatient.containsKey(patient)) {
            alertsByPatient.get(patient).markUnloaded();
            enqueuePatient(context, patient);
            broadcastAlertInvalidated(context, patient);
        }
        // Ask the home page to refresh itself
        if (refreshPage) {
            IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
            if (homePageComponentAPI != null) {
                homePageComponentAPI.refreshHomePage(context);
            }
        }
    }

    private synchronized void processPendingPatients(final Context context) {
        final PatientAccess patient = pendingPatients.get(0);
        // A patient already loaded, or without the ALERTS tag, is dequeued without a server call.
        // Passing false sends listeners onAlertsFailed, and the recursion moves on to the next
        // queued patient.
        if (hasLoadedAlerts(patient) || !AlertLoader.isAlertsEnabledForPatient(patient)) {
            pendingPatients.remove(0);
            notifyListeners(context, patient, false);
            if (pendingPatients.size() > 0) {
                processPendingPatients(context);
            }
            return;
        }

        // Both outcomes go to onAlertsLoaded; a failure passes null alerts, which leaves the cache
        // entry untouched but still dequeues the patient.
        AlertLoader.loadAlerts(context, patient, new AlertLoader.AlertLoadCallback() {
            @Override
            public void onLoaded(List<BaseAlert> loadedAlerts) {
                onAlertsLoaded(context, loadedAlerts, patient);
            }

            @Override
            public void onFailure(IWPPatient failedPatient,
                                  ServerResponse error) {
                onAlertsLoaded(context, null, patient);
            }
        });
    }

    /**
     * Other components listen for this action with LocalBroadcastManager and read the patient
     * index from the extra; notifyListeners sends it too, not only invalidation.
     */
    private synchronized void broadcastAlertInvalidated(Context context,
                                                        PatientAccess patient) {
        Intent intent = new Intent("WPAPIAlerts.Patient_Alert_Invalidated");
        intent.putExtra("patient_intent_index_key", patient.getPatientIndex());
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Given loaded true, each live listener gets a fresh copy of the patient's combined alerts
     * from getAlerts; given false, it gets onAlertsFailed. A null patient skips notification and
     * only prunes.
     */
    private synchronized void notifyListeners(Context context,
                                              PatientAccess patient,
                                              boolean loaded) {
        if (patient != null) {
            int patientIndex = patient.getPatientIndex();
            if (listenersByPatientIndex.get(patientIndex) != null) {
                for (int i = 0; i < listenersByPatientIndex.get(patientIndex).size(); i++) {
                    AlertListener listener = listenersByPatientIndex.get(patientIndex).get(i).get();
                    if (listener != null) {
                        if (loaded) {
                            listener.onAlertsUpdated(patient, getAlerts(patient));
                        } else {
                            listener.onAlertsFailed(patient);
                        }
                    }
                }
            }
            broadcastAlertInvalidated(context, patient);
        }
        pruneListeners();
    }

    private synchronized void onAlertsLoaded(Context context,
                                             List<BaseAlert> alerts,
                                             PatientAccess patient) {
        final ArrayList<BaseAlert> originalAlerts;
        if (alerts != null) {
            // The copy is taken before de-duplication and filtering change the list in place.
            originalAlerts = new ArrayList<>(alerts);
            AlertUtils.removeDuplicateAppointmentAlerts(alerts);
            // Drop dismissible alerts when the alerts feature is not enabled
            if (!AlertLoader.isAlertsFeatureEnabled()) {
                // This removes the alerts whose isHidden() is true from the list in place; the
                // returned index set is not used.
                AlertUtils.getPatientsWithDismissibleAlerts(alerts);
            }
            if (alertsByPatient.containsKey(patient)) {
                // The filtered list itself becomes the entry's loadedAlerts, replacing earlier
                // loaded alerts while leaving pending ones.
                alertsByPatient.get(patient).setLoadedAlerts(alerts, originalAlerts);
            } else {
                alertsByPatient.put(patient, new PatientAlerts(alerts, originalAlerts));
            }
        }
        // List removal matches by equals, unlike the map's index comparator.
        pendingPatients.remove(patient);
        notifyListeners(context, patient, alerts != null);
        if (pendingPatients.size() > 0) {
            processPendingPatients(context);
        }
    }

    private synchronized void enqueuePatient(Context context, PatientAccess patient) {
        // Captured before adding, so a load chain already running is not started a second time;
        // the new patient is reached when earlier loads finish.
        boolean shouldProcess = pendingPatients.isEmpty();
        if (!pendingPatients.contains(patient)) {
            pendingPatients.add(patient);
        }
        if (shouldProcess) {
            processPendingPatients(context);
        }
    }

    /**
     * The patient comes from the alert's own index, and an unknown index drops the alert silently.
     * Pending alerts are listed before loaded ones and outlive reloads.
     */
    public synchronized void addAlert(Context context, BaseAlert alert) {
        PatientAccess patient = Session.getPatientAccess(alert.getPatientIndex());
        if (patient != null) {
            if (!alertsByPatient.containsKey(patient)) {
                alertsByPatient.put(patient, new PatientAlerts());
            }
            alertsByPatient.get(patient).addPendingAlert(alert);
            notifyListeners(context, patient, true);
        }
    }

    /**
     * Only locally added pending alerts are removed; server-loaded alerts of the same type stay
     * until the next load.
     */
    public synchronized void removeAlertsOfType(Context context,
                                                PatientAccess patient,
                                                AlertType alertType) {
        if (alertsByPatient.containsKey(patient)) {
            alertsByPatient.get(patient).removeAlertsOfType(alertType);
            notifyListeners(context, patient, true);
        }
    }

    /**
     * Result is a new list built from each patient's combined pending and loaded alerts in index
     * order.
     */
    public synchronized List<BaseAlert> getAllAlerts() {
        List<BaseAlert> allAlerts = new ArrayList<>();
        for (PatientAccess patient : alertsByPatient.keySet()) {
            allAlerts.addAll(alertsByPatient.get(patient).getAllAlerts());
        }
        return allAlerts;
    }

    /**
     * The copy lets callers change the result without touching the cache; an unknown patient gets
     * an empty immutable list.
     */
    public synchronized List<BaseAlert> getAlerts(PatientAccess patient) {
        if (alertsByPatient.containsKey(patient)) {
            return new ArrayList<>(alertsByPatient.get(patient).getAllAlerts());
        }
        return Collections.emptyList();
    }

    public synchronized void refreshAll(Context context) {
        // Without a context no broadcast, load or home page refresh can be sent, so nothing is
        // invalidated.
        if (context == null) {
            return;
        }
        for (PatientAccess patient : alertsByPatient.keySet()) {
            // The home page refresh is suppressed per patient and done once after the loop
            // instead.
            this.invalidatePatientAlerts(context, patient, false);
        }
        IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        if (homePageComponentAPI != null) {
            homePageComponentAPI.refreshHomePage(context);
        }
    }

    public synchronized void refreshPatient(Context context, PatientAccess patient) {
        invalidatePatientAlerts(context, patient, true);
    }

    /** Same as {@link #refreshPatient(Context, PatientAccess)}. */
    public void refresh(Context context, PatientAccess patient) {
        refreshPatient(context, patient);
    }

    /** Same as {@link #refreshPatient(Context, PatientAccess)}. */
    public void refreshAlerts(Context context, PatientAccess patient) {
        refreshPatient(context, patient);
    }

    /**
     * True from the moment a patient is queued until its load finishes or it is dequeued.
     */
    public synchronized boolean isLoading() {
        return pendingPatients.size() > 0;
    }

    public synchronized boolean isLoadingForListener(AlertListener listener) {
        for (PatientAccess patient : getPatientsForListener(listener)) {
            if (pendingPatients.contains(patient)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loaded patients are answered at once, to this listener only. Others are queued, and when
     * their load finishes every listener registered for them is notified.
     */
    public synchronized void loadForListener(Context context, AlertListener listener) {
        for (PatientAccess patient : getPatientsForListener(listener)) {
            if (alertsByPatient.containsKey(patient) && alertsByPatient.get(patient).isLoaded()) {
                listener.onAlertsUpdated(patient, getAlerts(patient));
            } else {
                enqueuePatient(context, patient);
            }
        }
    }

    /**
     * Clears cached alerts, the load queue and all listener registrations; a listener must
     * register again to be notified.
     */
    public synchronized void reset() {
        alertsByPatient.clear();
        pendingPatients.clear();
        listenersByPatientIndex.clear();
    }

    public synchronized void registerListener(AlertListener listener) {
        registerListenerForPatient(listener, null);
    }

    public synchronized void registerListenerForPatient(AlertListener listener,
                                                        PatientAccess patient) {
        List<Integer> patientIndexes;
        // A null patient means every patient in the session at this moment; patients added later
        // need another registration.
        if (patient == null) {
            patientIndexes = new ArrayList<>();
            for (PatientAccess pa : Session.getPatientAccessList()) {
                patientIndexes.add(pa.getPatientIndex());
            }
        } else {
            patientIndexes = Collections.singletonList(patient.getPatientIndex());
        }

        for (Integer patientIndex : patientIndexes) {
            if (listenersByPatientIndex.get(patientIndex) == null) {
                listenersByPatientIndex.put(patientIndex, new ArrayList<WeakReference<AlertListener>>());
            }
            listenersByPatientIndex.get(patientIndex).add(new WeakReference<>(listener));
        }
    }

    public synchronized void registerListenerForPatients(AlertListener listener,
                                                         List<IWPPatient> patientList) {
        for (IWPPatient patient : patientList) {
            // Matches by equals against the session list, and patients not found there are
            // skipped.
            int patientIndex = Session.getPatientAccessList().indexOf(patient);
            if (patientIndex >= 0) {
                registerListenerForPatient(listener, Session.getPatientAccessList().get(patientIndex));
            }
        }
    }

    public synchronized void unregisterListener(AlertListener listener) {
        // Removes every registration of the listener under every patient index, walking each list
        // backwards so removals don't skip entries.
        for (int i = 0; i < listenersByPatientIndex.size(); i++) {
            int key = listenersByPatientIndex.keyAt(i);
            if (listenersByPatientIndex.get(key) != null) {
                for (int j = listenersByPatientIndex.get(key).size() - 1; j >= 0; j--) {
                    AlertListener currentListener = listenersByPatientIndex.get(key).get(j).get();
                    if (currentListener != null && currentListener.equals(listener)) {
                        listenersByPatientIndex.get(key).remove(j);
                    }
                }
            }
        }
    }

    /**
     * Holds one patient's alerts in two lists: pendingAlerts from addAlert and loadedAlerts from
     * the server. The loaded flag decides whether loadForListener and processPendingPatients can
     * answer from the cache.
     */
    private static class PatientAlerts {
        List<BaseAlert> loadedAlerts = new ArrayList<>();
        List<BaseAlert> pendingAlerts = new ArrayList<>();
        boolean loaded = false;

        private PatientAlerts(List<BaseAlert> alerts, List<BaseAlert> originalAlerts) {
            this.setLoadedAlerts(alerts, originalAlerts);
        }

        /**
         * An entry made this way by addAlert starts unloaded, so a later loadForListener still
         * queues the patient for a server load.
         */
        private PatientAlerts() {
        }

        private void addPendingAlert(BaseAlert alert) {
            pendingAlerts.add(alert);
        }

        private void removeAlertsOfType(AlertType alertType) {
            for (int i = pendingAlerts.size() - 1; i >= 0; i--) {
                if (pendingAlerts.get(i).getAlertType().equals(alertType)) {
                    pendingAlerts.remove(i);
                }
            }
        }

        private void markUnloaded() {
            loaded = false;
        }

        private void setLoadedAlerts(List<BaseAlert> alerts, List<BaseAlert> originalAlerts) {
            // Loaded alerts are replaced wholesale, and pending alerts are not touched.
            this.loadedAlerts = alerts;
            loaded = true;
        }

        public List<BaseAlert> getAllAlerts() {
            List<BaseAlert> allAlerts = new ArrayList<>();
            allAlerts.addAll(pendingAlerts);
            allAlerts.addAll(loadedAlerts);
            return allAlerts;
        }

        public boolean isLoaded() {
            return loaded;
        }
    }
}
