/*
 * A top-level session context that carries only an organization identifier. getOrganization and
 * getUsers look it up in ContextProvider on every call. The context therefore survives Parcel
 * round-trips, but it yields null once the provider holds a different organization or has been
 * cleared.
 */
package com.brivitra.patientengagement.core.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.List;

public class OrganizationContext implements Parcelable, IPEOrganizationContext {

    String organizationId;

    OrganizationContext() {}

    @Override
    public IPEOrganization getOrganization(){
        return ContextProvider.getInstance().findOrganization(organizationId);
    }

    @Override
    public List<IPEUser> getUsers(){
        // If the organization doesn't resolve, getUsers in the provider receives null and returns
        // null.
        return ContextProvider.getInstance().getUsers(getOrganization());
    }

    @Override
    public boolean equals(Object other){
        if(other == null){
            return false;
        }
        boolean equals=false;
        // The exact class match keeps subclasses with the same organization id from comparing
        // equal to a plain OrganizationContext.
        if(other.getClass().equals(OrganizationContext.class)){
            OrganizationContext otherContext=(OrganizationContext)other;
            equals = StringUtils.equalsNullSafe(otherContext.organizationId,organizationId);
        }
        return equals;
    }

    @Override
    public int hashCode(){
        // Consistent with equals: the hash depends only on the id and is 0 when the id is null.
        return organizationId == null ? 0 : organizationId.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id is the only state written, and the Parcel constructor reads back that single
        // string.
        dest.writeString(organizationId);
    }

    /**
     * Used by ContextProvider.getOrganizationContext and by PatientContext.getOrganizationContext.
     */
    protected OrganizationContext(String organizationId) {
        this.organizationId = organizationId;
    }

    OrganizationContext(Parcel source){
        organizationId = source.readString();
    }

    public static final Creator<OrganizationContext> CREATOR = new Creator<OrganizationContext>() {
        @Override
        public OrganizationContext createFromParcel(Parcel in) {
            return new OrganizationContext(in);
        }

        @Override
        public OrganizationContext[] newArray(int size) {
            return new OrganizationContext[size];
        }
    };
}
