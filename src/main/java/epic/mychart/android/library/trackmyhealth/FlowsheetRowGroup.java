/*
 * Holds one named group of flowsheet row ids, filled either from an XML element or from a parcel.
 * readFromXml sets the id, name and row-id list from child elements. The row-id list is final and
 * handed out directly, so callers that remove ids change the group itself. The parcel layout is
 * id, then name, then the list, which is the order the parcel constructor reads them in.
 */
package epic.mychart.android.library.trackmyhealth;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FlowsheetRowGroup implements IParcelable
{
    private String groupId;
    private String groupName;
    private final List<String> rowIds = new ArrayList<>();

    public FlowsheetRowGroup()
    {

    }

    String getGroupId()
    {
        return groupId;
    }

    List<String> getRowIds()
    {
        return rowIds;
    }

    /**
     * Returns -1 when the id is not in the group, as List.indexOf does.
     */
    public int indexOfRowId(String rowId)
    {
        return rowIds.indexOf(rowId);
    }

    boolean isUnassigned()
    {
        // A group id of "-1" marks the unassigned group.
        return getGroupId().equals("-1");
    }

    public void removeRowIdAt(int position)
    {
        // Positions past the end are ignored. A negative position goes on to List.remove, which
        // throws IndexOutOfBoundsException.
        if (position >= rowIds.size())
            return;
        rowIds.remove(position);
    }

    void setGroupId(String groupId)
    {
        this.groupId = groupId;
    }

    void setGroupName(String groupName)
    {
        this.groupName = groupName;
    }

    @Override
    public void readFromXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
    {
        int tag;
        String tagName;
        do
        {
            tag = parser.next();
            if(tag == XmlPullParser.START_TAG)
            {
                // Tag names are lowercased before matching, so "RowIDs" and "rowids" both match.
                // Unknown tags are skipped, and the loop runs until XmlUtils.shouldContinueReading
                // reports the end tag.
                tagName = StringUtilities.toLowerCaseSafe(XmlUtils.getTagName(parser));
                switch (tagName)
                {
                    case "id":
                        setGroupId(parser.nextText());
                        break;
                    case "name":
                        setGroupName(parser.nextText());
                        break;
                    case "rowids":
                        XmlUtils.readStringList(parser, tag, rowIds, "RowIDs");
                        break;
                }
            }
        } while (XmlUtils.shouldContinueReading(parser, tag, endTag));
    }

    String getName()
    {
        return groupName;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(groupId);
        out.writeString(groupName);
        out.writeStringList(rowIds);
    }

    public static final Parcelable.Creator<FlowsheetRowGroup> CREATOR = new Parcelable.Creator<FlowsheetRowGroup>() {
        public FlowsheetRowGroup createFromParcel(Parcel in) {
            return new FlowsheetRowGroup(in);
        }

        public FlowsheetRowGroup[] newArray(int size) {
            return new FlowsheetRowGroup[size];
        }
    };

    public FlowsheetRowGroup(Parcel in) {
        groupId = in.readString();
        groupName = in.readString();
        // The ids are read into the existing final list rather than replacing it.
        in.readStringList(rowIds);
    }
}
