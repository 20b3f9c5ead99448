/*
 * Chooses, for each appointment, which sections its future-details screen shows and in what order,
 * plus the order of items in the get-ready area. displayConfigurationForAppointment maps an
 * Appointment to one of six constants by testing its flags in a fixed priority. The caller then
 * asks that constant for its two ordered lists. Every call builds and returns a new list, so a
 * caller may reorder or trim the result without affecting later calls.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Models.Appointment;

import java.util.ArrayList;
import java.util.List;

/**
 * An enum to describe the section ordering for individual appointments' Future Details view, along with other variations like ordering of check-in items, etc
 */
public enum AppointmentDisplayConfiguration {
    /**
     * Fallback layout with the most sections (13). It is the only constant with VISIT_MODE,
     * ECHECKIN_BANNER, USER_INITIATED_ARRIVAL, WAIT_LIST_OFFER and VIDEO_VISIT_QUEUE_TIME.
     */
    REGULAR {
        @Override
        public List<FutureDetailsSectionType> getOrderedFutureAppointmentDetailSections() {
            // List position is display position, so CANCELLED_INDICATOR sits above HEADER here;
            // moving an entry moves that section on screen.
            return new ArrayList<FutureDetailsSectionType>() {{
                add(FutureDetailsSectionType.CANCELLED_INDICATOR);
                add(FutureDetailsSectionType.HEADER);
                add(FutureDetailsSectionType.VISIT_MODE);
                add(FutureDetailsSectionType.JUST_SCHEDULED_BANNER);
                add(FutureDetailsSectionType.ECHECKIN_BANNER);
                add(FutureDetailsSectionType.USER_INITIATED_ARRIVAL);
                add(FutureDetailsSectionType.WAIT_LIST_OFFER);
                add(FutureDetailsSectionType.BARCODE);
                add(FutureDetailsSectionType.VIDEO_VISIT_QUEUE_TIME);
                add(FutureDetailsSectionType.TIME_AND_WAIT_LIST);
                add(FutureDetailsSectionType.PROVIDER_DEPARTMENT);
                add(FutureDetailsSectionType.CASES);
                add(FutureDetailsSectionType.GET_READY);
            }};
        }

        @Override
        public List<GetReadyItemType> getOrderedGetReadyItems() {
            // HARDWARE_TEST appears only in this constant's get-ready list.
            return new ArrayList<GetReadyItemType>() {{
                add(GetReadyItemType.ECHECKIN);
                add(GetReadyItemType.HARDWARE_TEST);
                add(GetReadyItemType.CONFIRMATION);
                add(GetReadyItemType.COPAY);
                add(GetReadyItemType.QUESTIONNAIRES);
                add(GetReadyItemType.CUSTOM_FEATURES);
                add(GetReadyItemType.VISIT_GUIDE);
                add(GetReadyItemType.HELLO_PATIENT);
                add(GetReadyItemType.PATIENT_INSTRUCTIONS);
            }};
        }
    },
    /**
     * Used for admission-category appointments. It has an INPATIENT section where others have
     * TIME_AND_WAIT_LIST, and no cancelled indicator.
     */
    INPATIENT {
        @Override
        public List<FutureDetailsSectionType> getOrderedFutureAppointmentDetailSections() {
            return new ArrayList<FutureDetailsSectionType>() {{
                add(FutureDetailsSectionType.HEADER);
                add(FutureDetailsSectionType.JUST_SCHEDULED_BANNER);
                add(FutureDetailsSectionType.BARCODE);
                add(FutureDetailsSectionType.INPATIENT);
                add(FutureDetailsSectionType.PROVIDER_DEPARTMENT);
                add(FutureDetailsSectionType.CASES);
                add(FutureDetailsSectionType.GET_READY);
            }};
        }

        @Override
        public List<GetReadyItemType> getOrderedGetReadyItems() {
            return new ArrayList<GetReadyItemType>() {{
                add(GetReadyItemType.ECHECKIN);
                add(GetReadyItemType.CONFIRMATION);
                add(GetReadyItemType.COPAY);
                add(GetReadyItemType.QUESTIONNAIRES);
                add(GetReadyItemType.CUSTOM_FEATURES);
                add(GetReadyItemType.VISIT_GUIDE);
                add(GetReadyItemType.PATIENT_INSTRUCTIONS);
            }};
        }
    },
    /**
     * Chosen whenever the appointment has component appointments, ahead of every other check.
     * COMPONENT_APPOINTMENTS is placed just before GET_READY.
     */
    COMPOSITE {
        @Override
        public List<FutureDetailsSectionType> getOrderedFutureAppointmentDetailSections() {
            return new ArrayList<FutureDetailsSectionType>() {{
                add(FutureDetailsSectionType.CANCELLED_INDICATOR);
                add(FutureDetailsSectionType.HEADER);
                add(FutureDetailsSectionType.JUST_SCHEDULED_BANNER);
                add(FutureDetailsSectionType.BARCODE);
                add(FutureDetailsSectionType.TIME_AND_WAIT_LIST);
                add(FutureDetailsSectionType.PROVIDER_DEPARTMENT);
                add(FutureDetailsSectionType.COMPONENT_APPOINTMENTS);
                add(FutureDetailsSectionType.GET_READY);
            }};
        }

        @Override
        public List<GetReadyItemType> getOrderedGetReadyItems() {
            return new ArrayList<GetReadyItemType>() {{
                add(GetReadyItemType.ECHECKIN);
                add(GetReadyItemType.CONFIRMATION);
                add(GetReadyItemType.COPAY);
                add(GetReadyItemType.QUESTIONNAIRES);
                add(GetReadyItemType.CUSTOM_FEATURES);
                add(GetReadyItemType.VISIT_GUIDE);
                add(GetReadyItemType.HELLO_PATIENT);
                // COMPOSITE_INSTRUCTIONS takes the slot PATIENT_INSTRUCTIONS holds in REGULAR and
                // INPATIENT, and occurs in no other constant.
                add(GetReadyItemType.COMPOSITE_INSTRUCTIONS);
            }};
        }
    },
    /**
     * Upcoming emergency-department visit that is not yet in progress. It has no GET_READY
     * section, which matches its empty get-ready list.
     */
    EMERGENCY {
        @Override
        public List<FutureDetailsSectionType> getOrderedFutureAppointmentDetailSections() {
            return new ArrayList<FutureDetailsSectionType>() {{
                add(FutureDetailsSectionType.HEADER);
                add(FutureDetailsSectionType.JUST_SCHEDULED_BANNER);
                add(FutureDetailsSectionType.BARCODE);
                add(FutureDetailsSectionType.TIME_AND_WAIT_LIST);
                add(FutureDetailsSectionType.PROVIDER_DEPARTMENT);
            }};
        }

        @Override
        public List<GetReadyItemType> getOrderedGetReadyItems() {
            // Empty but never null, so callers can iterate it without a null check.
            return new ArrayList<>();
        }
    },
    /**
     * Emergency visit already in progress. GET_READY is placed above PROVIDER_DEPARTMENT, and its
     * items put QUESTIONNAIRES before COPAY, the reverse of the other constants that list both.
     */
    INPROGRESSEMERGENCY {
        @Override
        public List<FutureDetailsSectionType> getOrderedFutureAppointmentDetailSections() {
            return new ArrayList<FutureDetailsSectionType>() {{
                add(FutureDetailsSectionType.HEADER);
                add(FutureDetailsSectionType.BARCODE);
                add(FutureDetailsSectionType.GET_READY);
                add(FutureDetailsSectionType.PROVIDER_DEPARTMENT);
            }};
        }

        @Override
        public List<GetReadyItemType> getOrderedGetReadyItems() {
            return new ArrayList<GetReadyItemType>() {{
                add(GetReadyItemType.ECHECKIN);
                add(GetReadyItemType.QUESTIONNAIRES);
                add(GetReadyItemType.COPAY);
                add(GetReadyItemType.VISIT_GUIDE);
            }};
        }
    },
    /**
     * GET_READY comes directly after HEADER, and CANCELLED_INDICATOR follows it rather than
     * leading the list as in REGULAR and COMPOSITE.
     */
    EVISIT {
        @Override
        public List<FutureDetailsSectionType> getOrderedFutureAppointmentDetailSections() {
            return new ArrayList<FutureDetailsSectionType>() {{
                add(FutureDetailsSectionType.HEADER);
                add(FutureDetailsSectionType.GET_READY);
                add(FutureDetailsSectionType.CANCELLED_INDICATOR);
                add(FutureDetailsSectionType.TIME_AND_WAIT_LIST);
                add(FutureDetailsSectionType.PROVIDER_DEPARTMENT);
            }};
        }

        @Override
        public List<GetReadyItemType> getOrderedGetReadyItems() {
            return new ArrayList<GetReadyItemType>() {{
                add(GetReadyItemType.ECHECKIN);
                add(GetReadyItemType.COPAY);
                add(GetReadyItemType.CUSTOM_FEATURES);
                add(GetReadyItemType.PATIENT_INSTRUCTIONS);
            }};
        }
    };

    /**
     * Every constant must supply both orderings; the order of the returned list is the order the
     * entries are shown.
     */
    public abstract List<FutureDetailsSectionType> getOrderedFutureAppointmentDetailSections();
    public abstract List<GetReadyItemType> getOrderedGetReadyItems();

    /**
     * Return the configuration for this appointment
     * @param appointment The Appointment to look up the configuration for
     * @return The AppointmentDisplayConfiguration for the given appointment
     */
    public static AppointmentDisplayConfiguration displayConfigurationForAppointment(Appointment appointment) {
        // Checks run in priority order and the first match wins. An appointment with component
        // appointments that is also an upcoming ED visit gets COMPOSITE. An upcoming ED visit that
        // is also an e-visit gets EMERGENCY or INPROGRESSEMERGENCY. A null appointment throws
        // NullPointerException here.
        if(appointment.hasComponentAppointments()) {
            return COMPOSITE;
        }
        if(appointment.isUpcomingED()) {
            // The in-progress flag is read only inside the emergency branch; for other
            // appointments it does not affect the choice.
            if (appointment.isInProgress()) {
                return INPROGRESSEMERGENCY;
            }
            return EMERGENCY;
        }
        if(appointment.isAdmissionCategory()) {
            return INPATIENT;
        }
        if(appointment.isEVisit()){
            return EVISIT;
        }
        // Reached only when none of the four flag checks holds.
        return REGULAR;
    }
}
