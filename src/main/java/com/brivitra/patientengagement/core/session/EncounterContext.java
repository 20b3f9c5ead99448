/*
 * Adds an encounter identifier to the patient-level context and resolves it on demand through
 * ContextProvider. Ids are the only state, so a context can be parcelled and compared without the
 * provider. getEncounter and getEncounterCsn return null once the provider no longer holds the
 * matching organization, user, patient and encounter chain.
 */
package com.brivitra.patientengagement.core.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.Objects;

public abstract class EncounterContext extends PatientContext implements Parcelable {

    /**
     * Package-private, so subclasses such as BedsideContext and the provider's lookups can read it
     * directly.
     */
    String encounterId;

    EncounterContext(){
        super();
    }

    /**
     * Hashes the stored encounterId, the same field that equals compares, so equal contexts hash
     * alike and the hash stays stable when ContextProvider contents change.
     */
    @Override
    public int hashCode() {
        return Objects.hash(userId, organizationId, patientId, encounterId);
    }

    /**
     * Resolves the organization, user and patient through the inherited getters first. If any of
     * them is missing, it skips the provider call and returns null.
     */
    public IPEEncounter getEncounter(){
        IPEEncounter ipeEncounter=null;

        IPEOrganization ipeOrganization =getOrganization();
        IPEUser ipeUser=getUser();
        IPEPerson ipePatient=getPatient();

        if(ipeOrganization != null && ipeUser != null && ipePatient != null){
            ipeEncounter=ContextProvider.getInstance().findEncounter(ipeOrganization.getIdentifier(),ipeUser.getIdentifier(),ipePatient.getIdentifier(),encounterId);
        }

        return ipeEncounter;
    }

    /**
     * @return the contact serial number of the encounter, or null when it can't be resolved.
     */
    public String getEncounterCsn(){
        IPEEncounter encounter = getEncounter();
        return encounter == null ? null : encounter.getCsn();
    }

    /**
     * Compares ids only and has no class check, so a BedsideContext and another EncounterContext
     * subclass with equal ids count as the same encounter.
     */
    public boolean isSameEncounter(EncounterContext otherContext) {
        boolean isSameEncounter = false;
        if (otherContext == null) {
            return false;
        }

        if (matchesPatient(otherContext) && StringUtils.equalsNullSafe(otherContext.encounterId, encounterId)) {
            isSameEncounter = true;
        }
        return isSameEncounter;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the parent fields. The Parcel constructor reads it last for this reason.
        dest.writeString(encounterId);
    }

    EncounterContext(String organizationId, String userId, String patientId, String encounterId) {
        super(organizationId,userId,patientId);
        this.encounterId=encounterId;
    }

    EncounterContext(Parcel source){
        super(source);
        encounterId = source.readString();
    }
}
