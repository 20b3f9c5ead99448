/*
 * Holds one pool within an appointment: an integer index and its list of SlotAppointmentPoolOption
 * entries. It follows the same three paths as its parent: XML parsing in readFromXml, XML output
 * in appendTo, and Parcel writing and reading through writeToParcel, the Parcel constructor and
 * CREATOR. Each option is delegated to SlotAppointmentPoolOption in every path.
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

public class SlotAppointmentPool implements IParcelable {
    private int index;
    private ArrayList<SlotAppointmentPoolOption> options;

    private void setIndex(String indexStr) {
        // Integer.parseInt throws NumberFormatException on empty or non-numeric text, which ends
        // the whole parse.
        index = Integer.parseInt(indexStr);
    }

    public ArrayList<SlotAppointmentPoolOption> getOptions() {
        return options;
    }

    /**
     * Writes Index followed by an Options wrapper. options must be non-null, as it is after
     * readFromXml or the Parcel constructor.
     */
    public void appendTo(StringBuilder builder) {
        builder.append(XmlUtils.openTag("SlotAppointmentPool"));

        builder.append(XmlUtils.valueTag("Index", Integer.toString(index)));

        builder.append(XmlUtils.openTag("Options"));
        {
            // The braces only open a scope; each option appends its own element in list order.
            for(SlotAppointmentPoolOption salo : options) {
                salo.appendTo(builder);
            }
        }
        builder.append(XmlUtils.closeTag("Options"));

        builder.append(XmlUtils.closeTag("SlotAppointmentPool"));
    }

    @Override
    public void readFromXml(XmlPullParser parser, String topLevelTag) throws XmlPullParserException, IOException {
        // Loops until the parser leaves topLevelTag, handling only the Index and Options start
        // tags.
        for (int eventType = parser.next(); XmlUtils.isWithinTag(parser, eventType, topLevelTag); eventType = parser.next()) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String currentTag = XmlUtils.getTagName(parser);
                    if(currentTag.equals("Index")) {
                        setIndex(parser.nextText());
                    }
                    else if(currentTag.equals("Options")){
                        // parseList is given Options as its boundary tag and reads the
                        // SlotAppointmentPoolOption children inside it.
                        options = XmlUtils.parseList(parser,
                                "SlotAppointmentPoolOption", "Options", SlotAppointmentPoolOption.class).getList();
                    }
                    break;
            }
        }

        // In case of empty list:
        if(options == null){
            // Leaves options non-null when no Options element was present, so appendTo and
            // writeTypedList can iterate it.
            options = new ArrayList<>(0);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads the index and then the typed option list, so this order
        // must stay matched.
        dest.writeInt(index);
        dest.writeTypedList(options);
    }

    @Override
    public int describeContents() { return 0; }

    public SlotAppointmentPool() {

    }

    public SlotAppointmentPool(Parcel in) {
        this.index = in.readInt();
        this.options = new ArrayList<>();
        in.readTypedList(this.options, SlotAppointmentPoolOption.CREATOR);
    }

    public static final Parcelable.Creator<SlotAppointmentPool> CREATOR = new Parcelable.Creator<SlotAppointmentPool>() {
        @Override
        public SlotAppointmentPool createFromParcel(Parcel source) {
            return new SlotAppointmentPool(source);
        }

        @Override
        public SlotAppointmentPool[] newArray(int size) {
            return new SlotAppointmentPool[size];
        }
    };
}
