package com.brivitra.patientengagement.core.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.Objects;

public abstract class EncounterContext extends PatientContext implements Parcelable {

    String encounterId;

    EncounterContext(){
        super();
    }

    /**
     * Falls back from the encounter CSN to its identifier, then to "" when the encounter can't be
     * resolved, so the hash changes when ContextProvider contents change.
     */
    @Override
    public int hashCode() {
        String encounterCsn = "";
        if (getEncounter() != null){
            if(!StringUtils.isBlank(getEncounter().getCsn())){
                encounterCsn = getEncounter().getCsn();

            }else if (!StringUtils.isBlank(getEncounter().getIdentifier())){
                encounterCsn = getEncounter().getIdentifier();
            }
        }
        // Hashes the resolved CSN where equals compares encounterId, so two equal contexts can
        // hash differently if one encounter's CSN differs from its id.
        return Objects.hash(userId, organizationId, patientId, encounterCsn);
    }

    public IPEEncounter getEncounter(){
        IPEEncounter ipeEncounter=null;

        IPEOrganization ipeOrganization =getOrganization();
        IPEUser ipeUser=getUser();
        IPEPerson ipePatient=getPatient2();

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

    public boolean isSameEncounter(EncounterContext otherContext) {
        boolean isSameEncounter = false;
        if (otherContext == null) {
            return false;
        }

        // Compares the ids of both contexts without checking their concrete classes, unlike
        // equals.
        if (matchesPatient(otherContext) && StringUtils.equalsNullSafe(otherContext.encounterId, encounterId)) {
            isSameEncounter = true;
        }
        return isSameEncounter;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the PatientContext fields, matching the read order in the Parcel
        // constructor.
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
