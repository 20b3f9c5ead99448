package com.brivitra.patientengagement.core.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.Objects;

/**
 * Adds the patient id to the UserContext ids; the IPEPatient is resolved on each call and never
 * stored.
 */
public class PatientContext extends UserContext implements Parcelable, IPEPatientContext {

    String patientId;

    PatientContext(){
        super();
    }

    @Override
    public boolean equals(Object other){
        if(other == null){
            return false;
        }
        boolean equals=false;

        // An exact class check keeps subclasses unequal, while matchesPatient compares ids across
        // subclasses.
        if(other.getClass().equals(PatientContext.class)){
            PatientContext otherContext=(PatientContext) other;
            equals=matchesPatient(otherContext);
        }
        return equals;
    }

    @Override
    public IPEPatient getPatient(){
        IPEPatient patient=null;
        IPEOrganization ipeOrganization = getOrganization();
        IPEPerson ipeUser = getUser();
        if(ipeOrganization != null && ipeUser != null){
            patient = ContextProvider.getInstance().findPatient(ipeOrganization.getIdentifier(), ipeUser.getIdentifier(), patientId);
        }

        return patient;
    }

    public IPEPatient getPEPatient(){
        return getPatient();
    }

    /**
     * @return the person this context is for: its patient.
     */
    public IPEPerson getPerson(){
        return getPatient();
    }

    /**
     * @return true when the patient is not the user's own record (the user acts as a proxy).
     */
    public boolean isProxy(){
        return isPatientChanged();
    }

    public boolean isProxySubject(){
        return isPatientChanged();
    }

    /**
     * @return true when the patient is reached through a MyChart account (one account across
     * organizations) rather than signed in to the organization itself. Nothing in this app's
     * session reaches a patient that way, so it is false: a signed-in patient of the organization
     * gets the COVID-19 quick-access offer on the status screen (InfectionControlUtilities).
     */
    public boolean isMyChartAccount(){
        return false;
    }

    public OrganizationContext getOrganizationContext(){
        return new OrganizationContext(organizationId);
    }

    @Override
    public int hashCode(){
        return Objects.hash(userId, organizationId, patientId);
    }

    /**
     * Defaults to changed when either patient can't be resolved. Uses reference equality, so an
     * equal but separate patient instance also counts as changed.
     */
    public boolean isPatientChanged(){
        boolean changed=true;
        if(getUser() != null){
            if(getUser().getPatient() != null){
                if(getUser().getPatient() == getPatient()){
                    changed=false;
                }
            }
        }
        return changed;
    }

    public boolean matchesPatient(PatientContext otherContext){
        if(otherContext == null){
            return false;
        }

        String otherUserId=otherContext.userId;
        String otherOrgId=otherContext.organizationId;
        String otherPatId=otherContext.patientId;

        return StringUtils.equalsNullSafe(otherUserId,userId) &&
                StringUtils.equalsNullSafe(otherOrgId,organizationId) &&
                StringUtils.equalsNullSafe(otherPatId,patientId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The read order in the Parcel constructor must match this write order: organization,
        // user, patient.
        dest.writeString(patientId);
    }

    protected PatientContext(String organizationId, String userId, String patientId) {
        super(organizationId,userId);
        this.patientId = patientId;
    }

    PatientContext(Parcel source){
        super(source);
        patientId = source.readString();
    }

    public static final Creator<PatientContext> CREATOR = new Creator<PatientContext>() {
        @Override
        public PatientContext createFromParcel(Parcel in) {
            return new PatientContext(in);
        }

        @Override
        public PatientContext[] newArray(int size) {
            return new PatientContext[size];
        }
    };
}
