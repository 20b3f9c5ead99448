package com.brivitra.patientengagement.core.utilities;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Utility class for creating and submitting audit entries to be recorded in E1M.
 */
public class AuditUtil {

    /**
     * Creates an audit log entry of the provided type.  ONLY FOR INSTANCE-LEVEL AUDIT EVENTS.
     * Audits which are tied to a particular patient and WPR ID of the user performing the action.
     *
     * @param type the type of the audit to create.
     * @return the constructed audit log entry.
     */
    public static E1MAuditLogEntry createEntry(E1MEntryType type) {
        return new E1MAuditLogEntry(type);
    }

    /**
     * Submits an array of audit log entries to E1M. Will automatically update the ActionDateTime value
     * to the current time.
     * @param entries the entries to submit.
     */
    public static void submitEntries(List<E1MAuditLogEntry> entries) {
        // Nothing is submitted and timestamps are left untouched when there is no application API
        // or no signed-in user.
        IApplicationComponentAPI applicationAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (applicationAPI != null && applicationAPI.getUserContext() != null) {
            for (E1MAuditLogEntry entry : entries) {
                // Each entry gets its own new Date at submission time, overwriting any earlier
                // value.
                entry.setActionDateTime(new Date());
            }
            WebService webService = (WebService) GeneratedAuditWebServiceAPI.getInstance().sendAuditLog(applicationAPI.getUserContext(), entries);
            // The request runs right away on the calling thread's call to run().
            webService.run();
        }
    }

    /**
     * Submits a single audit log entry to E1M.
     *
     * @param entry the entry to submit.
     */
    public static void submitEntry(E1MAuditLogEntry entry) {
        submitEntries(Collections.singletonList(entry));
    }

    static class Mnemonic {
        @SerializedName("Name")
        private String name;
        @SerializedName("Value")
        private String value;

        Mnemonic(String name, String value) {
            this.name = name;
            this.value = value;
        }

        private Mnemonic() { }
    }

    /**
     * Internal class for serializing each entry to an appropriate format for the web service.
     */
    public static class E1MAuditLogEntry {
        @SerializedName("WprId")
        private String wprId;
        @SerializedName("PatientIndex")
        private String patientIndex;
        @SerializedName("IsSystemLevelEvent")
        private boolean isSystemLevelEvent;
        @SerializedName("ActionDateTime")
        private Date actionDateTime;
        @SerializedName("DefinitionDescriptor")
        private String definitionDescriptor;
        @SerializedName("Mnemonics")
        private List<Mnemonic> mnemonics;

        private void setActionDateTime(Date actionDateTime) {
            this.actionDateTime = actionDateTime;
        }

        public void addMnemonic(String name, String value) {
            this.mnemonics.add(new Mnemonic(name, value));
        }

        /**
         * Without an application API, wprId and patientIndex stay null. patientIndex is set only
         * when the patient implements IPEPatientIndex.
         */
        private E1MAuditLogEntry(E1MEntryType entryType) {
            IApplicationComponentAPI applicationAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            if (applicationAPI != null) {
                UserContext userContext = applicationAPI.getUserContext();
                PatientContext patientContext = applicationAPI.getPatientContext();
                IPEPerson user = userContext != null ? userContext.getUser() : null;
                IPEPatient patient = (patientContext != null) ? patientContext.getPatient() : null;

                this.wprId = user != null ? user.getIdentifier() : null;
                this.patientIndex = (patient instanceof IPEPatientIndex) ? Integer.toString(((IPEPatientIndex) patient).getPatientIndex()) : null;
                this.isSystemLevelEvent = false;
                this.actionDateTime = null;
            }

            // Always initialized, so addMnemonic never sees a null list.
            this.mnemonics = new ArrayList<>();
            this.definitionDescriptor = entryType._descriptor;
        }
    }

    /**
     * Enumeration of all the possible types of audit log entries.
     */
    public enum E1MEntryType {
        /**
         * The descriptor strings are sent as DefinitionDescriptor and must match values the audit
         * service recognizes.
         */
        DOCUMENT_DETAILS_DOWNLOADED("WPAUD_DOC_GETDOC_DOWNLOAD"),
        DOCUMENT_DETAILS_VIEWED("WPAUD_DOC_GETDOC"),
        ACTIVITY_OPENED_IN_BROWSER("WPAUD_ACTIVITY_OPEN_IN_BROWSER");


        private String _descriptor;
        E1MEntryType(String descriptor) {
            _descriptor = descriptor;
        }
    }
}
