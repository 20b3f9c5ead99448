package com.brivitra.patientengagement.core.inlineeducation;

import com.brivitra.patientengagement.core.session.IPEPatient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to hold context related to the current session's Inline Education
 */

public class InlineEducationContextProvider {
    private static InlineEducationContextProvider instance;

    private InlineEducationContextProvider(){}

    public static InlineEducationContextProvider getInstance(){
        if(instance == null){
            instance = new InlineEducationContextProvider();
        }
        return instance;
    }

    /**
     * After a reset, the next getInstance call builds a fresh provider with no enabled types.
     */
    public static void resetInstance(){
        if(instance != null){
            instance = null;
        }
    }

    /**
     * Keyed by the type's numeric value as a string, for example "4" for LAB_RESULTS, so lookups
     * must use getStringValue.
     */
    private Map<String, InlineEducationType> enabledTypes = new HashMap<>();

    /**
     * Checks if a given inline education type can occur based on the patient's security access.
     *
     * @param type one of the InlineEducationContextProvider.InlineEducationType enum values
     * @param session  the patient whose security points are checked
     * @return true if the InlineEducationContextProvider.InlineEducationType's security point is allowed, false otherwise
     */
    public static boolean isAllowedForPatient(InlineEducationType type, IPEPatient session) {
        boolean isAllowed = false;
        // A null patient denies every type, including those the default branch would otherwise
        // allow.
        if (session == null) {
            return false;
        }
        switch (type) {
            case IMMUNIZATIONS:
                isAllowed = session.hasSecurityPoint("IMMUNIZATIONCONTENT");
                break;
            case ALLERGIES:
                isAllowed = session.hasSecurityPoint("ALLERGYCONTENT");
                break;
            case DIAGNOSES:
                isAllowed = session.hasSecurityPoint("ICDDETAILS");
                break;
            case KEYWORD_DIAGNOSES:
                isAllowed = session.hasSecurityPoint("KEYWORDSEARCH");
                break;
            case LAB_RESULTS:
                isAllowed = session.hasSecurityPoint("LABCPTDETAILS");
                break;
            case KEYWORD_LAB_RESULTS:
                // The keyword lab type needs both points; lacking either one denies it.
                isAllowed = session.hasSecurityPoint("KEYWORDSEARCH") && session.hasSecurityPoint("LABCPTDETAILS");
                break;
            default:
                // MEDICATIONS and PROCEDURES have no security point of their own and are always
                // allowed for a non-null patient.
                isAllowed = true;
                break;
        }
        return isAllowed;
    }

    /**
     * Determines whether the given inline education type is enabled.
     *
     * @param type a inline education type
     * @return <tt>true</tt> if the given InlineEducationType is enabled, <tt>false</tt> otherwise.
     */
    public boolean isTypeEnabled(InlineEducationType type) {
        // An empty map means no type is enabled, not all of them.
        return enabledTypes.size() > 0 && enabledTypes.containsKey(type.getStringValue());
    }

    /**
     * Set the list of enabled types
     *
     * @param value list of enabled types by id (e.g. {"1","2","3","5"})
     */
    public void setEnabledTypes(List<String> value){
        // The map is cleared before the null check, so passing null disables every type.
        enabledTypes.clear();
        if(value == null){
            return;
        }

        for(String s:value){
            // A non-numeric id throws NumberFormatException partway through, leaving only the ids
            // before it enabled. Unknown numbers such as "9" are silently skipped.
            InlineEducationType tempEducationType = InlineEducationType.getEnum(Integer.valueOf(s));
            if(tempEducationType != null){
                enabledTypes.put(s, tempEducationType);
            }
        }
    }

    /**
     * An enum of the possible inline education types
     * " 1 Diagnosis
     * " 2 Medication
     * " 3 Procedure
     * " 4 Lab Results
     * " 5 Allergies
     * - 6 Immunizations
     * " 7 Diagnosis (keyword)
     * " 8 Lab Results (keyword)
     */
    public enum InlineEducationType {
        /**
         * The ini code is shared between types, for example "LPL" for DIAGNOSES, ALLERGIES and
         * KEYWORD_DIAGNOSES, so it cannot identify a type; the number can.
         */
        DIAGNOSES(1, "LPL"),
        MEDICATIONS(2, "ORD"),
        PROCEDURES(3, "ORP"),
        LAB_RESULTS(4, "ORD"),
        ALLERGIES(5, "LPL"),
        IMMUNIZATIONS(6, "LIM"),
        KEYWORD_DIAGNOSES(7, "LPL"),
        KEYWORD_LAB_RESULTS(8, "ORD");

        private final String _ini;
        private int _value;

        InlineEducationType(int value, String ini) {
            _ini = ini;
            _value = value;
        }

        /**
         * Returns null for a value with no matching type; callers must check.
         */
        public static InlineEducationType getEnum(int value) {
            for(InlineEducationType e:InlineEducationType.values()) {
                if(e.getValue() == value){
                    return e;
                }
            }
            return null;
        }

        public String getINI() {
            return _ini;
        }

        public String getStringValue() {
            return String.valueOf(_value);
        }

        public int getValue() {
            return _value;
        }
    }
}
