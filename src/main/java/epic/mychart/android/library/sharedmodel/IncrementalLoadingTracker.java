/*
 * Holds two progress markers, each an item id string paired with a done flag, together with an
 * optional OrganizationInfo. Values arrive through the setters, through readFromXml, which matches
 * tag names without regard to case, or through the Parcel constructor, which must read the fields
 * in the order writeToParcel writes them.
 */
package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.custominterfaces.XmlReadable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IncrementalLoadingTracker implements XmlReadable, IParcelable {

    //Private members
    private String nextItemId;
    private boolean done;
    private boolean secondaryDone;
    private String secondaryNextItemId;
    private OrganizationInfo organization;

    /**
     * Leaves both ids and the organization null and both flags false until readFromXml or the
     * setters fill them.
     */
    public IncrementalLoadingTracker(){

    }

    public String getNextItemId() {
        return nextItemId;
    }

    public OrganizationInfo getOrganization() {
        return organization;
    }

    public String getSecondaryNextItemId() {
        return secondaryNextItemId;
    }

    public boolean isDone() {
        return done;
    }

    public boolean isSecondaryDone() {
        return secondaryDone;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public void setNextItemId(String nextItemId) {
        this.nextItemId = nextItemId;
    }

    public void setOrganization(OrganizationInfo org) {
        this.organization = org;
    }

    @Override
    public void readFromXml(XmlPullParser xpp, String parentTag) throws XmlPullParserException, IOException {

        String tag;
        // Starts at the event after the parent's start tag and stops when
        // XmlUtils.shouldContinueParsing reports the end of parentTag; tags not listed below are
        // passed over.
        int event = xpp.next();

        while (XmlUtils.shouldContinueParsing(xpp, event, parentTag)) {
            if (event == XmlPullParser.START_TAG) {
                tag = XmlUtils.getTagName(xpp);

                if (tag.equalsIgnoreCase("Organization")){
                    // Each Organization tag builds a fresh OrganizationInfo that parses its own
                    // subtree and replaces any earlier one.
                    OrganizationInfo org = new OrganizationInfo();
                    org.readFromXml(xpp, "Organization");
                    setOrganization(org);
                } else if (tag.equalsIgnoreCase("NextItemID")) {
                    setNextItemId(xpp.nextText());
                } else if (tag.equalsIgnoreCase("Done")) {
                    // Boolean.valueOf yields true only for the text "true" in any letter case;
                    // "yes", "1" or an empty tag set the flag false.
                    setDone(Boolean.valueOf(xpp.nextText()));
                } else if (tag.equalsIgnoreCase("SecondaryNextItemID")) {
                    setSecondaryNextItemId(xpp.nextText());
                } else if (tag.equalsIgnoreCase("SecondaryDone")) {
                    setSecondaryDone(Boolean.valueOf(xpp.nextText()));
                }
            }

            event = xpp.next();
        }
    }

    public void setSecondaryDone(boolean secondaryDone) {
        this.secondaryDone = secondaryDone;
    }

    public void setSecondaryNextItemId(String secondaryNextItemId) {
        this.secondaryNextItemId = secondaryNextItemId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The organization, nextItemId, secondaryNextItemId, done and secondaryDone are parceled.
     */
    public void writeToParcel(Parcel dest, int flags) {
        // A null organization is written as a null entry, which readParcelable later returns as
        // null.
        dest.writeParcelable(organization, flags);
        dest.writeString(nextItemId);
        dest.writeString(secondaryNextItemId);
        // Both flags travel as one two-element boolean array.
        dest.writeBooleanArray(new boolean[]{done, secondaryDone});
    }

    public static final Parcelable.Creator<IncrementalLoadingTracker> CREATOR = new Parcelable.Creator<IncrementalLoadingTracker>() {
        public IncrementalLoadingTracker createFromParcel(Parcel in) {
            return new IncrementalLoadingTracker(in);
        }

        public IncrementalLoadingTracker[] newArray(int size) {
            return new IncrementalLoadingTracker[size];
        }
    };

    public IncrementalLoadingTracker(Parcel in){
        OrganizationInfo org = null;
        // The array length must match the two-element array written in writeToParcel.
        boolean[] tempbool = new boolean[2];

        // Reads in the same order writeToParcel wrote: organization, nextItemId,
        // secondaryNextItemId, then the flag array.
        org = in.readParcelable(OrganizationInfo.class.getClassLoader());
        this.organization = org;

        this.nextItemId = in.readString();
        this.secondaryNextItemId = in.readString();

        in.readBooleanArray(tempbool);
        // Index 0 holds done and index 1 secondaryDone, matching the array built in writeToParcel.
        this.done = tempbool[0];
        this.secondaryDone = tempbool[1];
    }
}
