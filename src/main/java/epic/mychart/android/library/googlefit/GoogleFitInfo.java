/*
 * Models the Google Fit settings from the server: whether external account linking is allowed, the
 * flowsheet rows that may be synced, the linked devices, link information, a sync day limit and a
 * selected set of row indexes. readFromXml fills it by switching on lower-cased child tag names
 * and passing each list to XmlUtils.parseList and the nested LinkInformation to its own reader.
 * Allowed rows go through a filter that keeps blood pressure rows only as a systolic and diastolic
 * pair. As a Parcelable, it must be read back in exactly the field order writeToParcel uses.
 */
package epic.mychart.android.library.googlefit;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.trackmyhealth.FlowsheetDataType;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An object that models the XML response attaching information used to link/sync
 * data from MyChart to Google Fit.
 */
public class GoogleFitInfo implements IParcelable {

    private boolean allowExternalAccountLinking;
    /**
     * Both lists are cleared and refilled in place rather than replaced, so a list returned by a
     * getter shows later XML updates.
     */
    private final List<AllowedRowInformation> allowedRows;
    private final List<LinkedDevice> linkedDevices;
    private LinkInformation linkInformation;
    /**
     * Zero or negative means unset, and getMaxSyncDays reports 90 in that case.
     */
    private int maxSyncDays;
    /**
     * Set only through setRowIndexes or a Parcel, and never from XML.
     */
    private int[] rowIndexes;

    public GoogleFitInfo() {
        this.allowedRows = new ArrayList<>();
        this.linkedDevices = new ArrayList<>();
        this.linkInformation = new LinkInformation();
        this.rowIndexes = null;
    }

    /**
     * Rebuilds the row list and moves blood pressure rows to the end as a pair. For example,
     * weight, systolic, diastolic, steps becomes weight, steps, systolic, diastolic. If only
     * systolic is present, it is dropped. If several systolic rows appear, only the last one is
     * kept.
     */
    private void filterAllowedRows(List<AllowedRowInformation> allowedRows) {
        this.allowedRows.clear();

        AllowedRowInformation systolic = null, diastolic = null;

        for(AllowedRowInformation arr : allowedRows) {
            if(arr.getDataType() == FlowsheetDataType.SYSTOLIC) {
                systolic = arr;
            } else {
                if(arr.getDataType() == FlowsheetDataType.DIASTOLIC) {
                    diastolic = arr;
                } else {
                    this.allowedRows.add(arr);
                }
            }
        }

        if(systolic != null && diastolic != null) {
            this.allowedRows.add(systolic);
            this.allowedRows.add(diastolic);
        }
    }

    private void setMaxSyncDays(int days) {
        maxSyncDays = days;
    }

    //region Accessors

    public List<AllowedRowInformation> getAllowedRows() {
        return allowedRows;
    }

    public int[] getRowIndexes() {
        return rowIndexes;
    }

    public LinkInformation getLinkInformation() {
        return linkInformation;
    }

    public List<LinkedDevice> getLinkedDevices() {
        return linkedDevices;
    }

    public int getMaxSyncDays() {
        // For example, 0 or -5 gives 90, while 30 gives 30.
        return maxSyncDays <= 0 ? 90 : maxSyncDays;
    }

    public boolean isAllowExternalAccountLinking() {
        return allowExternalAccountLinking;
    }

    public void setRowIndexes(int[] rowIndexes) {
        this.rowIndexes = rowIndexes;
    }

    /**
     * Copies the entries into the existing list, so later changes to the argument list do not show
     * here.
     */
    public void setLinkedDevices(List<LinkedDevice> linkedDevices) {
        this.linkedDevices.clear();
        this.linkedDevices.addAll(linkedDevices);
    }

    //endregion

    //region XML

    @Override
    public void readFromXml(XmlPullParser parser, String parent) throws XmlPullParserException, IOException {
        do {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String name = StringUtilities.toLowerCaseSafe(XmlUtils.getTagName(parser));
                switch (name) {
                    case "allowexternalaccountlinking":
                        // parseBoolean gives true only for "true" in any case; everything else
                        // gives false.
                        allowExternalAccountLinking = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "devices":
                        // The child and closing tag names are passed in their XML case, unlike the
                        // lower-cased switch keys.
                        setLinkedDevices(XmlUtils.parseList(parser, "Device", "Devices", LinkedDevice.class).getItems());
                        break;
                    case "allowedrows":
                        filterAllowedRows(XmlUtils.parseList(parser, "RowInformation", "AllowedRows", AllowedRowInformation.class).getItems());
                        break;
                    case "linkinformation":
                        // Fills the existing LinkInformation object rather than a new one.
                        linkInformation.readFromXml(parser, "LinkInformation");
                        break;
                    case "maxsyncdays":
                        try {
                            // Text that is not a number stores 90 directly, while a numeric zero
                            // or negative is stored as is and becomes 90 only in the getter.
                            setMaxSyncDays(Integer.parseInt(parser.nextText()));
                        } catch (NumberFormatException e) {
                            setMaxSyncDays(90);
                        }
                        break;
                }
            }
            if (!XmlUtils.shouldContinue(parser, eventType, parent))
                break;
        } while (true);
    }

    //endregion

    //region Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as a one-element array, which the constructor reads back into a boolean array of
        // length 1.
        dest.writeBooleanArray(new boolean[]{ allowExternalAccountLinking });
        dest.writeTypedList(allowedRows);
        dest.writeTypedList(linkedDevices);
        dest.writeParcelable(linkInformation, flags);
        dest.writeInt(maxSyncDays);
        // The length goes first so the reader can size its array. Null and empty arrays both write
        // 0, so an empty array comes back as null.
        if (rowIndexes != null && rowIndexes.length > 0) {
            dest.writeInt(rowIndexes.length);
            dest.writeIntArray(rowIndexes);
        } else {
            dest.writeInt(0);
        }
    }

    public GoogleFitInfo(Parcel in) {
        boolean[] allowExternalAccountLinkingArray = new boolean[1];
        in.readBooleanArray(allowExternalAccountLinkingArray);
        allowExternalAccountLinking = allowExternalAccountLinkingArray[0];

        allowedRows = new ArrayList<>();
        in.readTypedList(allowedRows, AllowedRowInformation.CREATOR);

        linkedDevices = new ArrayList<>();
        in.readTypedList(linkedDevices, LinkedDevice.CREATOR);

        // Uses LinkInformation's class loader to rebuild the nested object written by
        // writeParcelable.
        linkInformation = in.readParcelable(LinkInformation.class.getClassLoader());

        maxSyncDays = in.readInt();

        int[] selectedIds = null;
        int size = in.readInt();
        // Reading the array only for a positive size mirrors the length-0 case in writeToParcel.
        if (size > 0) {
            selectedIds = new int[size];
            in.readIntArray(selectedIds);
        }
        rowIndexes = selectedIds;
    }

    public static final Parcelable.Creator<GoogleFitInfo> CREATOR = new Parcelable.Creator<GoogleFitInfo>() {
        @Override
        public GoogleFitInfo createFromParcel(Parcel in) {
            return new GoogleFitInfo(in);
        }

        @Override
        public GoogleFitInfo[] newArray(int size) {
            return new GoogleFitInfo[size];
        }
    };

    //endregion
}
