/*
 * A concrete encounter-level session context that adds no fields of its own. It holds the
 * organization, user, patient and encounter ids inherited from EncounterContext, compares them by
 * value, and moves them through an Android Parcel using the inherited writer and reader.
 */
package com.brivitra.patientengagement.core.session;

import android.os.Parcel;

import com.brivitra.patientengagement.core.utilities.StringUtils;

public class BedsideContext extends EncounterContext{

    @Override
    public boolean equals(Object other){
        if(other == null){
            return false;
        }

        boolean equals=false;

        // The exact class match means a BedsideContext never equals a PatientContext, even when
        // the ids agree. The four id checks are the same fields that EncounterContext.hashCode
        // hashes.
        if(other.getClass().equals(BedsideContext.class)){
            BedsideContext otherContext=(BedsideContext)other;
            equals = (
                    StringUtils.equalsNullSafe(otherContext.userId,userId) &&
                    StringUtils.equalsNullSafe(otherContext.organizationId,organizationId) &&
                    StringUtils.equalsNullSafe(otherContext.patientId,patientId) &&
                    StringUtils.equalsNullSafe(otherContext.encounterId,encounterId)
            );
        }
        return equals;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Delegating keeps the write order of the parent chain, which the Parcel constructor reads
        // back in the same order.
        super.writeToParcel(dest,flags);
    }

    BedsideContext(){
        super();
    }

    /**
     * The constructors are package-private, so callers outside the package get instances from
     * ContextProvider.buildBedsideContext or from CREATOR.
     */
    BedsideContext(String organizationId, String userId, String patientId, String encounterId) {
        super(organizationId, userId, patientId, encounterId);
    }

    BedsideContext(Parcel source){
        super(source);
    }

    /**
     * Parcelable requires this static CREATOR to rebuild a BedsideContext from a Parcel that
     * writeToParcel filled.
     */
    public static final Creator<BedsideContext> CREATOR = new Creator<BedsideContext>() {
        @Override
        public BedsideContext createFromParcel(Parcel in) {
            return new BedsideContext(in);
        }

        @Override
        public BedsideContext[] newArray(int size) {
            return new BedsideContext[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
