/*
 * Holds one appointment within a slot: an integer index and its list of SlotAppointmentPool
 * entries. It parses itself from XML, writes the same shape back with appendTo, and flattens to a
 * Parcel. In all three paths it delegates each pool to SlotAppointmentPool, so a parent Slot
 * serializes the whole subtree through it.
 */
package epic.mychart.android.library.scheduling;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SlotAppointment implements IParcelable {
    private int index;
    private ArrayList<SlotAppointmentPool> pools;

    private void setIndex(String indexStr) {
        // Integer.parseInt throws NumberFormatException on empty or non-numeric text, which ends
        // the whole parse.
        index = Integer.parseInt(indexStr);
    }

    public ArrayList<SlotAppointmentPool> getPools() {
        return pools;
    }

    /**
     * Emits Index and then a Pools wrapper holding each pool in list order. pools must be
     * non-null, as it is after readFromXml or the Parcel constructor but not after the no-argument
     * constructor.
     */
    public void appendTo(StringBuilder builder) {
        builder.append(XmlUtils.openTag("SlotAppointment"));

        builder.append(XmlUtils.valueTag("Index", Integer.toString(index)));

        builder.append(XmlUtils.openTag("Pools"));
        for(SlotAppointmentPool sap : this.pools) {
            sap.appendTo(builder);
        }
        builder.append(XmlUtils.closeTag("Pools"));

        builder.append(XmlUtils.closeTag("SlotAppointment"));
    }

    @Override
    public void readFromXml(XmlPullParser parser, String topLevelTag) throws XmlPullParserException, IOException {
        // Runs until the parser leaves topLevelTag, acting only on the Index and Pools start tags
        // and ignoring any other.
        for (int eventType = parser.next(); XmlUtils.isWithinTag(parser, eventType, topLevelTag); eventType = parser.next()) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String currentTag = XmlUtils.getTagName(parser);
                    if(currentTag.equals("Index")) {
                        setIndex(parser.nextText());
                    }
                    else if(currentTag.equals("Pools")){
                        pools = XmlUtils.parseList(parser, "SlotAppointmentPool", "Pools", SlotAppointmentPool.class).getList();
                    }

                    break;
            }
        }

        // In case of empty list:
        if(pools == null){
            // Guarantees a non-null pools list after parsing, so appendTo and writeToParcel can
            // iterate it.
            pools = new ArrayList<>(0);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The index and then the typed pool list is the exact order the Parcel constructor reads
        // back.
        dest.writeInt(index);
        dest.writeTypedList(pools);
    }

    @Override
    public int describeContents() { return 0; }

    public SlotAppointment() {

    }

    public SlotAppointment(Parcel in) {
        this.index = in.readInt();
        this.pools = new ArrayList<>();
        in.readTypedList(this.pools, SlotAppointmentPool.CREATOR);
    }

    public static final Parcelable.Creator<SlotAppointment> CREATOR = new Parcelable.Creator<SlotAppointment>() {
        @Override
        public SlotAppointment createFromParcel(Parcel source) {
            return new SlotAppointment(source);
        }

        @Override
        public SlotAppointment[] newArray(int size) {
            return new SlotAppointment[size];
        }
    };
}
