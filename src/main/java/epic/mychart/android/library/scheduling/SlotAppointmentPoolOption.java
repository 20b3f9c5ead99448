/*
 * Holds one option within a pool: a line number, a visit type ID, a date, a time, a length and a
 * Resource. The option is read from server XML by readFromXml and written back by appendTo. It
 * travels in a Parcel through writeToParcel and the Parcel constructor. In each of these paths the
 * Resource is handed its own part of the work.
 */
package epic.mychart.android.library.scheduling;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SlotAppointmentPoolOption implements IParcelable {
    private int line;
    private String visitTypeId;
    private Date date;
    private Date time;
    private int length;
    /**
     * Final, so readFromXml fills this existing instance through its own readFromXml instead of
     * replacing it. The no-argument constructor must therefore create it before any parse.
     */
    private final Resource resource;

    public SlotAppointmentPoolOption() {
        this.resource = new Resource();
    }

    private void setDate(String dateStr) {
        date = DateUtil.parseDate(dateStr, DateUtil.DateFormatType.SERVER_DATE);
    }

    private void setLength(String lengthStr) {
        length = Integer.parseInt(lengthStr);
    }

    /**
     * Unlike setLength, a non-numeric or empty line value does not abort parsing; the exception is
     * caught and line becomes -1.
     */
    private void setLine(String lineStr) {
        try {
            line = Integer.parseInt(lineStr);
        } catch (NumberFormatException e){
            line = -1;
        }
    }

    private void setTime(String timeStr) {
        time = DateUtil.parseDate(timeStr, DateUtil.DateFormatType.SERVER_TIME);
    }

    private void setVisitTypeId(String id) {
        visitTypeId = id;
    }

    public Resource getResource() {
        return resource;
    }

    /**
     * visitTypeId is passed as it stands, so a value that was never parsed stays null here.
     * Resource appends its own XML after Length, inside this element.
     */
    public void appendTo(StringBuilder builder) {
        builder.append(XmlUtils.openTag("SlotAppointmentPoolOption"));

        builder.append(XmlUtils.valueTag("Line", Integer.toString(this.line)));
        builder.append(XmlUtils.valueTag("VisitTypeID", this.visitTypeId));
        builder.append(XmlUtils.valueTag("Date", DateUtil.formatDateOfType(null, this.date, DateUtil.DateFormatType.SERVER_DATE)));
        builder.append(XmlUtils.valueTag("Time", DateUtil.formatDateOfType(null, this.time, DateUtil.DateFormatType.SERVER_TIME)));
        builder.append(XmlUtils.valueTag("Length", Integer.toString(this.length)));

        resource.appendXml(builder);

        builder.append(XmlUtils.closeTag("SlotAppointmentPoolOption"));
    }

    @Override
    public void readFromXml(XmlPullParser parser, String topLevelTag) throws XmlPullParserException, IOException {
        // Runs until the parser leaves topLevelTag. Unlike the list-holding classes, no field is
        // defaulted after the loop, so a tag that never appears keeps its constructor value: zero
        // for numbers and null for the string and dates.
        for (int eventType = parser.next(); XmlUtils.isWithinTag(parser, eventType, topLevelTag); eventType = parser.next()) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String currentTag = XmlUtils.getTagName(parser);
                    if(currentTag.equals("Line")) {
                        setLine(parser.nextText());
                    }
                    else if(currentTag.equals("VisitTypeID")) {
                        setVisitTypeId(parser.nextText());
                    }
                    else if(currentTag.equals("Date")) {
                        setDate(parser.nextText());
                    }
                    else if(currentTag.equals("Time")){
                        setTime(parser.nextText());
                    }
                    else if(currentTag.equals("Length")) {
                        setLength(parser.nextText());
                    }
                    else if(currentTag.equals("Resource")) {
                        // Resource is given the parser with Resource as its top-level tag,
                        // matching how this method itself is called.
                        resource.readFromXml(parser, "Resource");
                    }
                    break;
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(line);
        dest.writeString(visitTypeId);

        // -1 stands for a null date or time. The constructor below reads these values back in the
        // same order.
        long tmpDate = date == null ? -1 : date.getTime();
        dest.writeLong(tmpDate);

        long tmpTime = time == null ? -1 : time.getTime();
        dest.writeLong(tmpTime);

        dest.writeInt(length);

        dest.writeParcelable(resource, flags);
    }

    @Override
    public int describeContents() { return 0; }

    public SlotAppointmentPoolOption(Parcel in) {
        this.line = in.readInt();
        this.visitTypeId = in.readString();
        long tmpDate = in.readLong();
        // Any value of zero or more becomes a Date, so only the -1 written for null leaves the
        // field null. For example, a stored 0 is restored as a Date at 0 ms, while -1 gives null.
        if (tmpDate >= 0) {
            this.date = new Date(tmpDate);
        }

        long tmpTime = in.readLong();
        if (tmpTime >= 0) {
            this.time = new Date(tmpTime);
        }

        this.length = in.readInt();
        // readParcelable needs a class loader that can find Resource, so the Resource class's own
        // loader is passed.
        this.resource = in.readParcelable(Resource.class.getClassLoader());
    }

    public static final Parcelable.Creator<SlotAppointmentPoolOption> CREATOR = new Parcelable.Creator<SlotAppointmentPoolOption>() {
        @Override
        public SlotAppointmentPoolOption createFromParcel(Parcel source) {
            return new SlotAppointmentPoolOption(source);
        }

        @Override
        public SlotAppointmentPoolOption[] newArray(int size) {
            return new SlotAppointmentPoolOption[size];
        }
    };
}
