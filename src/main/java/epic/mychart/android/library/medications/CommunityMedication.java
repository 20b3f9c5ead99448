/*
 * Groups the medications from one organization with that organization's info and two flags. It
 * fills these fields from server XML or from a Parcel, and writes them back to a Parcel. The XML
 * reader routes each known child tag to a setter. The Parcel constructor must read fields in
 * exactly the order writeToParcel writes them.
 */
package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class used to relate a list of medications with the community or pharmacy it's from
 */
public class CommunityMedication implements IParcelable
{
    /*+++++++++
    PRIVATE MEMBERS
    +++++++++*/

    // Whether the patient is admitted for medication refill.
    private boolean admittedForMedRefill;

    /** A list of all medications in this community. */
    private final List<Medication> medications = new ArrayList<>();

    /** The organization pharmacy associated with the list of medications. */
    private OrganizationInfo organizationInfo;

    /** Whether the medication list may be filtered. */
    private boolean possiblyFiltered;

    /*+++++++++
    GETTERS/SETTERS
    +++++++++*/
    /** Whether the patient is admitted for medication refill. */
    public boolean isAdmittedForMedRefill() { return admittedForMedRefill; }

    /**
     * Returns the owned list itself rather than a copy, so callers that change it change this
     * object.
     */
    public List<Medication> getMedications() { return medications; }

    public OrganizationInfo getOrganizationInfo() { return organizationInfo; }

    /** Whether the medication list may be filtered. */
    public boolean isPossiblyFiltered() { return possiblyFiltered; }
    public void setPossiblyFiltered(boolean possiblyFiltered) { this.possiblyFiltered = possiblyFiltered; }

    /** Whether the patient is admitted for medication refill. */
    public void setAdmittedForMedRefill(boolean admittedForMedRefill) {
        this.admittedForMedRefill = admittedForMedRefill;
    }

    /**
     * Replaces the contents of the final list instead of the reference, so references earlier
     * handed out by getMedications see the new items; a null medList makes addAll throw
     * NullPointerException.
     */
    public void setMedications(List<Medication> medList) {
        medications.clear();
        medications.addAll(medList);
    }

    public void setOrganizationInfo(OrganizationInfo compositeOrganization)
    {
        organizationInfo = compositeOrganization;
    }

    /*+++++++++
    PUBLIC METHODS
    +++++++++*/
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void readFromXml(XmlPullParser parser, String itemName) throws XmlPullParserException, IOException
    {
        // Steps past the opening tag of itemName first, so the loop only sees its children until
        // shouldContinueParsing reports the matching end.
        int eventType = parser.next();
        while (XmlUtils.shouldContinueParsing(parser, eventType, itemName))
        {
            // Text, end tags and other events carry nothing to read here, so they are skipped.
            if (eventType != XmlPullParser.START_TAG)
            {
                eventType = parser.next();
                continue;
            }

            String tagName = XmlUtils.getTagName(parser);
            // Tag names are matched in lower case, so "OrgInfo" and "orginfo" both reach the same
            // case; unknown tags fall through and are ignored.
            switch (StringUtilities.toLowerCaseSafe(tagName)) {
                case "isadmittedformedrefill":
                    setAdmittedForMedRefill(Boolean.parseBoolean(parser.nextText()));
                    break;

                case "medications":
                    // Delegates the whole Medications subtree to XmlUtils, which consumes it up to
                    // its end tag before the loop advances again.
                    ArrayList<Medication> medications = XmlUtils.parseList(parser, "Medication", "Medications", Medication.class).getItems();
                    setMedications(medications);
                    break;

                case "orginfo":
                    OrganizationInfo multiOrgInfo = new OrganizationInfo();
                    // The nested object reads its own subtree, bounded by the "orgInfo" end tag.
                    multiOrgInfo.readFromXml(parser, "orgInfo");
                    setOrganizationInfo(multiOrgInfo);
                    break;

                case "possiblyfiltered":
                    setPossiblyFiltered(Boolean.parseBoolean(parser.nextText()));
                    break;
            }

            eventType = parser.next();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Both flags go into one two-element array in the order possiblyFiltered, then
        // admittedForMedRefill; the Parcel constructor reads them back by those indexes.
        dest.writeBooleanArray(new boolean[] {possiblyFiltered, admittedForMedRefill});
        dest.writeTypedList(medications);
        dest.writeParcelable(organizationInfo, flags);
    }

    /*+++++++++
    CONSTRUCTORS
    +++++++++*/
    public CommunityMedication(List<Medication> medications, boolean possiblyFiltered, OrganizationInfo organization)
    {
        this.medications.clear();
        this.medications.addAll(medications);
        this.possiblyFiltered = possiblyFiltered;
        organizationInfo = organization;
    }

    public CommunityMedication() {}

    public CommunityMedication(Parcel parcel)
    {
        // The array length must equal the two elements written, or the read does not match what
        // writeToParcel produced.
        boolean[] booleans = new boolean[2];
        parcel.readBooleanArray(booleans);
        possiblyFiltered = booleans[0];
        admittedForMedRefill = booleans[1];

        // Reads into the already-allocated empty final list rather than assigning a new one.
        parcel.readTypedList(medications, Medication.CREATOR);
        organizationInfo = parcel.readParcelable(OrganizationInfo.class.getClassLoader());
    }

    public static final Parcelable.Creator<CommunityMedication> CREATOR = new Parcelable.Creator<CommunityMedication>()
    {
        @Override
        public CommunityMedication createFromParcel(Parcel parcel)
        {
            return new CommunityMedication(parcel);
        }

        @Override
        public CommunityMedication[] newArray(int i)
        {
            return new CommunityMedication[i];
        }
    };
}
