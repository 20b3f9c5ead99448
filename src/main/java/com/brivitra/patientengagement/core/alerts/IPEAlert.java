package com.brivitra.patientengagement.core.alerts;

import com.brivitra.patientengagement.core.session.IPEPatient;

import java.util.List;

/**
 * An alert (badge) for a patient: what kind it is and how many items it counts.
 */
public interface IPEAlert {

    /**
     * The kinds of alerts the components badge on.
     */
    enum PEAlertType {
        ALERT_TYPE_UNKNOWN,
        ALERT_TYPE_TASK,
        ALERT_TYPE_TASK_CHANGES,
        ALERT_TYPE_HEALTH_REMINDER,
        ALERT_TYPE_NEW_OUTPATIENT_LAB,
        ALERT_TYPE_NEW_INPATIENT_LAB;

        /**
         * @return the sum of the counts of the alerts whose type is one of the given types, or 0
         * when either list is null.
         */
        public static int getBadgeCountForAlertTypes(List<? extends IPEAlert> alerts, List<PEAlertType> alertTypes) {
            // Null alerts in the list are skipped, and an alert adds its count once even when its
            // type appears twice in alertTypes. A negative count lowers the total.
            int count = 0;
            if (alerts == null || alertTypes == null) {
                return count;
            }
            for (IPEAlert alert : alerts) {
                if (alert != null && alertTypes.contains(alert.getType())) {
                    count += alert.getCount();
                }
            }
            return count;
        }

        /**
         * Same count as {@link #getBadgeCountForAlertTypes}, for the alerts of one encounter.
         */
        public static int getEncounterBadgeCountForAlertTypes(List<? extends IPEAlert> encounterAlerts, List<PEAlertType> alertTypes) {
            // Encounter alerts are counted by the same rule, with no further filtering here.
            return getBadgeCountForAlertTypes(encounterAlerts, alertTypes);
        }
    }

    IPEPatient getPatient();

    int getCount();

    PEAlertType getType();
}
