/*
 * Holds one slot: a date, a start time, a length in whole numbers and a list of SlotAppointment
 * entries. The slot moves between three forms. readFromXml parses it from server XML, appendTo
 * writes the same element shape back, and writeToParcel flattens it into an Android Parcel that
 * the Parcel constructor rebuilds through CREATOR. In each form the nested appointments are handed
 * to SlotAppointment, so one call on a Slot walks the whole tree below it.
 */
package epic.mychart.android.library.scheduling;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Slot implements IParcelable {
    private Date date;
    private Date time;
    private int length;
    private ArrayList<SlotAppointment> appointments;

    private void setDate(String dateStr) {
        date = DateUtil.parseDate(dateStr, DateUtil.DateFormatType.SERVER_DATE);
    }

    private void setLength(String lengthStr) {
        // Integer.parseInt throws NumberFormatException on empty or non-numeric text, and
        // readFromXml lets that propagate out of the parse.
        length = Integer.parseInt(lengthStr);
    }

    private void setTime(String timeStr) {
        time = DateUtil.parseDate(timeStr, DateUtil.DateFormatType.SERVER_TIME);
    }

    public ArrayList<SlotAppointment> getAppointments() {
        return appointments;
    }

    public Date getTime() {
        return time;
    }

    /**
     * Dates are formatted with the same SERVER_DATE and SERVER_TIME types that readFromXml parses,
     * so the output can be read back by it. appointments must be non-null here; readFromXml and
     * the Parcel constructor both ensure that, but the no-argument constructor does not.
     */
    public void appendTo(StringBuilder builder) {
        builder.append(XmlUtils.openTag("Slot"));

        builder.append(XmlUtils.valueTag("Date", DateUtil.formatDateOfType(null, this.date, DateUtil.DateFormatType.SERVER_DATE)));
        builder.append(XmlUtils.valueTag("Time", DateUtil.formatDateOfType(null, this.time, DateUtil.DateFormatType.SERVER_TIME)));
        builder.append(XmlUtils.valueTag("Length", Integer.toString(this.length)));

        builder.append(XmlUtils.openTag("Appointments"));
        for(SlotAppointment sa : this.appointments) {
            sa.appendTo(builder);
        }
        builder.append(XmlUtils.closeTag("Appointments"));

        builder.append(XmlUtils.closeTag("Slot"));
    }

    @Override
    public void readFromXml(XmlPullParser parser, String topLevelTag) throws XmlPullParserException, IOException {
        // Steps through parser events until XmlUtils.isWithinTag reports the parser has left
        // topLevelTag. Only start tags are acted on, and child tags other than the four below are
        // skipped. nextText consumes each element's text.
        for (int eventType = parser.next(); XmlUtils.isWithinTag(parser, eventType, topLevelTag); eventType = parser.next()) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String currentTag = XmlUtils.getTagName(parser);
                    if(currentTag.equals("Date")) {
                        setDate(parser.nextText());
                    }
                    else if(currentTag.equals("Time")){
                        setTime(parser.nextText());
                    }
                    else if(currentTag.equals("Length")) {
                        setLength(parser.nextText());
                    }
                    else if(currentTag.equals("Appointments")) {
                        // parseList is given Appointments as its boundary tag and reads the
                        // SlotAppointment children inside it.
                        appointments = XmlUtils.parseList(parser, "SlotAppointment", "Appointments", SlotAppointment.class).getList();
                    }
                    break;
            }
        }

        // In case of empty list:
        if(appointments == null){
            // Keeps appointments non-null when no Appointments element arrived, so appendTo and
            // writeTypedList can iterate it.
            appointments = new ArrayList<>(0);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A long cannot hold null, so a missing date or time is written as -1. The Parcel
        // constructor must read these five values in this same order.
        long tmpDate = date == null ? -1 : date.getTime();
        dest.writeLong(tmpDate);

        long tmpTime = time == null ? -1 : time.getTime();
        dest.writeLong(tmpTime);

        dest.writeInt(length);
        dest.writeTypedList(appointments);
    }

    @Override
    public int describeContents() { return 0; }

    public Slot() {

    }

    public Slot(Parcel in) {
        long tmpDate = in.readLong();
        // Only positive values become a Date, so the -1 written for null leaves the field null.
        // For example, a null time writes -1, reads back -1, and time stays null.
        if (tmpDate > 0) {
            this.date = new Date(tmpDate);
        }

        long tmpTime = in.readLong();
        if (tmpTime > 0) {
            this.time = new Date(tmpTime);
        }

        this.length = in.readInt();

        this.appointments = new ArrayList<>();
        in.readTypedList(this.appointments, SlotAppointment.CREATOR);
    }

    public static final Parcelable.Creator<Slot> CREATOR = new Parcelable.Creator<Slot>() {
        @Override
        public Slot createFromParcel(Parcel source) {
            return new Slot(source);
        }

        @Override
        public Slot[] newArray(int size) {
            return new Slot[size];
        }
    };
}
