/*
 * Wraps a Medication with the strings the refill list shows, so they are computed once instead of
 * on each row bind. The constructor derives the common name and refill text from MedicationText,
 * while the product name is derived on each call. The Parcel form writes commonName, refillText,
 * medication and detail, and the Parcel constructor reads them back in that same order.
 */
package epic.mychart.android.library.medications;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents a medication as a refillable med for use in the refill page. Is parcelable.
 */
public class MedicationForRefill implements Parcelable {

    private String commonName;
    private String refillText;
    private String detail;
    private boolean selected;
    private Medication medication;

    /**
     * The strings are captured now, so later changes to the medication do not update them. The
     * detail text starts empty.
     */
    public MedicationForRefill(Medication med_input, Context context) {
        medication = med_input;
        setCommonName(MedicationText.getSubtext(med_input, context));
        setRefillText(MedicationText.getRefillText(med_input, context));
        setDetail("");
    }

    public String getCommonName(){
        return commonName;
    }

    public Pharmacy getPharmacy(){ return medication.getPharmacy(); }

    public String getMedicationId(){ return medication.getId(); }

    public String getDetail(){
        return detail;
    }

    public String getRefillText(){ return refillText; }

    public boolean isSelected(){
        return selected;
    }

    public void setCommonName(String CName){
        commonName = CName;
    }

    public void setDetail(String Det){
        detail = Det;
    }

    /**
     * Computed on each call using the caller's context, unlike the cached common name and refill
     * text.
     */
    public String getProductName(Context context){
        return MedicationText.getDisplayName(medication, context);
    }

    public void setRefillText(String refillText)
    {
        this.refillText = refillText;
    }

    public void setSelected(boolean Sel){
        selected = Sel;
    }

    @Override
    public int describeContents(){
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags){
        // The write order must match the reads in the Parcel constructor, or the fields will be
        // swapped.
        dest.writeString(commonName);
        dest.writeString(refillText);
        dest.writeParcelable(medication, flags);
        dest.writeString(detail);
    }

    public static final Parcelable.Creator<MedicationForRefill> CREATOR = new Parcelable.Creator<MedicationForRefill>(){

        @Override
        public MedicationForRefill createFromParcel(Parcel source) {
            return new MedicationForRefill(source);
        }

        @Override
        public MedicationForRefill[] newArray(int size) {
            return new MedicationForRefill[size];
        }
    };

    public MedicationForRefill(Parcel source) {
        commonName = source.readString();
        refillText = source.readString();
        medication = source.readParcelable(MedicationForRefill.class.getClassLoader());
        detail = source.readString();
    }
}
