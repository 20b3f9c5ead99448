/*
 * Models an auto wait list appointment with a csn, date and time, visit type, providers and an
 * in-home flag, parsed from server XML or restored from a Parcel. Only the first provider is
 * consulted. getTimeZone prefers that provider's department time zone over the one parsed from the
 * date string. writeToParcel and the Parcel constructor share one field order, and encode a
 * missing date as -1 and a missing time zone as an empty string.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AutoWaitListAppointment implements IParcelable {
    private final ArrayList<Provider> providers = new ArrayList<>(); // Only the first provider is used
    private Date dateTime;
    private String csn;
    private TimeZone timeZone;
    private Category visitType;
    private boolean inHomeVisit;

    /**
     * Initialized default constructor for AutoWaitListAppointment.
     */
    public AutoWaitListAppointment() {}

    @Override
    public void readFromXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        for (int eventType = parser.next(); XmlUtils.shouldContinueParsing(parser, eventType, endTag); eventType = parser.next()) {
            if (eventType == XmlPullParser.START_TAG) {
                String tag = StringUtilities.toLowerCaseSafe(XmlUtils.getElementName(parser));
                switch (tag) {
                    case "csn":
                        setCsn(parser.nextText());
                        break;
                    case "isinhomevisit":
                        // Boolean.valueOf yields true only for "true" in any letter case, so any
                        // other text, including empty text, sets false.
                        inHomeVisit = Boolean.valueOf(parser.nextText());
                        break;
                    case "visittype":
                        visitType = new Category();
                        visitType.readFromXml(parser, "VisitType");
                        break;
                    case "datetime":
                        String dateString = parser.nextText();
                        // The same ISO 8601 string yields both the instant and its time zone; the
                        // zone is kept as a fallback for getTimeZone.
                        Date parsedDate = DateUtil.parseDate(dateString, DateUtil.DateFormatType.ISO_8601);
                        setDateTime(parsedDate);
                        timeZone = DateUtil.parseTimeZone(dateString);
                        break;
                    case "providers":
                        // Parsed providers are appended to the list, and getProvider only ever
                        // returns the first entry.
                        providers.addAll(XmlUtils.parseResult(parser, "Provider", "Providers", Provider.class).getItems());
                        break;
                }
            }
        }
    }

    //region IParcelable implementation
    public static final Creator<AutoWaitListAppointment> CREATOR = new Creator<AutoWaitListAppointment>() {
        public AutoWaitListAppointment createFromParcel(Parcel in) {
            return new AutoWaitListAppointment(in);
        }

        public AutoWaitListAppointment[] newArray(int size) {
            return new AutoWaitListAppointment[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(csn);
        // -1 marks a null date. The reader keeps only positive values, so a date at or before the
        // epoch also comes back as null.
        parcel.writeLong(dateTime == null ? -1L : dateTime.getTime());
        parcel.writeParcelable(visitType, flags);
        parcel.writeTypedList(providers);
        // An empty id stands for no time zone, and the Parcel constructor turns it back into null.
        parcel.writeString(timeZone == null ? "" : timeZone.getID());
        // The flag is sent as a one-element array, matched by the one-element array the
        // constructor reads.
        parcel.writeBooleanArray(new boolean[] { inHomeVisit });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public AutoWaitListAppointment(Parcel in) {
        csn = in.readString();

        long dateTimeMillis = in.readLong();
        // For the -1 written for a null date this check fails, and dateTime stays null.
        if (dateTimeMillis > 0) {
            dateTime = new Date(dateTimeMillis);
        }

        visitType = in.readParcelable(Category.class.getClassLoader());
        in.readTypedList(providers, Provider.CREATOR);

        String timeZoneId = in.readString();
        if (!StringUtilities.isEmpty(timeZoneId)) {
            timeZone = TimeZone.getTimeZone(timeZoneId);
        }

        boolean[] boolArray = new boolean[1];
        in.readBooleanArray(boolArray);
        inHomeVisit = boolArray[0];
    }
    //endregion

    //region Getters
    public TimeZone getDisplayTimeZone() {
        // Returns null when there is no provider or its department has no time zone. Otherwise
        // in-home visits use the device's default zone and other visits use the department zone.
        // Unlike getTimeZone, this never falls back to the zone parsed from the date.
        Provider provider = getProvider();
        TimeZone timeZone = provider != null ? provider.getDepartment().getTimeZone() : null;
        if (timeZone == null) {
            return null;
        }
        return isInHomeVisit() ? TimeZone.getDefault() : timeZone;
    }

    public Provider getProvider() {
        // An empty list gives null, which sends both time zone getters down their no-provider
        // branch.
        return providers.isEmpty() ? null : providers.get(0);
    }

    public TimeZone getTimeZone() {
        Provider provider = getProvider();
        TimeZone timeZone = provider != null ? provider.getDepartment().getTimeZone() : null;
        // If we can't find time zone in the provider's department, fallback to timeZone from time
        return timeZone == null ? this.timeZone : timeZone;
    }

    public boolean isInHomeVisit() {
        return inHomeVisit;
    }

    public String getCsn() {
        return csn;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public String getVisitTypeName() {
        return visitType.getName();
    }
    //endregion

    //region Setters
    private void setCsn(String csn) {
        this.csn = csn;
    }

    private void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }
    //endregion
}
