/*
 * Models a wait-list offer of an appointment slot: it is filled from one XML element by
 * readFromXml, ordered for display by compareTo, and copied between components as a Parcelable.
 * Identity rests on the offer id plus the wait-list entry id, which equals and hashCode both read
 * through getWaitListEntryId, so the two stay consistent. The entry id is also kept as a plain
 * string because only that string, not the WaitListEntry object, is written to a parcel.
 * writeToParcel and the Parcel constructor must move fields in the same order.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Offer implements IParcelable, Comparable<Offer>
{
    private String id;
    private AutoWaitListAppointment offeredAppointment;
    private Date sentInstant;
    private Date expirationInstant;
    /**
     * Starts as Error so an offer whose XML has no status element, or whose parcel carries a
     * negative status, still reports a status.
     */
    private OfferStatus status = OfferStatus.Error;
    private RespondingMyChartUser respondingUser;
    private WaitListEntry waitListEntry;
    /**
     * Copy of the entry's csn set by setWaitListEntry; it is the only form of the entry that is
     * parceled.
     */
    private String waitListEntryId;

    private boolean flagFirst;
    private boolean flagSecond;

    public enum OfferStatus
    {
        Error(-1),
        Active(0),
        Accepted(1),
        Declined(2),
        Expired(3),
        Unavailable(4),
        Deleted(5);

        private final int value;
        OfferStatus(int value) { this.value = value; }
        public int getValue(){ return value; }

        /**
         * Overload of the generated valueOf(String) that finds the constant by linear search; a
         * code with no constant, such as 9, yields Error rather than null, while 3 yields Expired.
         */
        public static OfferStatus valueOf(int value)
        {
            for (OfferStatus os : OfferStatus.values())
            {
                if (os.getValue() == value)
                    return os;
            }
            return Error;
        }
    }

    public Offer()
    {
    }

    // Null dates sort last; inverted gives ascending order, otherwise descending.
    private int compareDates(Date a, Date b, boolean inverted)
    {
        // i is returned when a is earlier: with inverted true an earlier a gives -1 and sorts
        // first, with false it gives 1 and sorts after.
        int i = inverted ? -1 : 1;
        int j = inverted ? 1 : -1;

        // Two null dates count as equal and fall through to 0.
        if (a == null)
        {
            if (b != null)
                return 1;
        }
        else
        {
            if (b == null)
                return -1;

            if (a.before(b))
                return i;
            if (a.after(b))
                return j;
        }
        return 0;
    }

    @Override
    public int compareTo(Offer other)
    {
        // Offers equal by id and wait-list entry id compare as 0, keeping the ordering consistent
        // with equals.
        if (this.equals(other))
            return 0;

        // A null other sorts after this offer.
        if (other == null)
            return -1;

        // Active offers come before every other status; when both or neither are Active, the dates
        // decide.
        if (this.getStatus() == OfferStatus.Active)
        {
            if (other.getStatus() != OfferStatus.Active)
                return -1;
        }
        else if (other.getStatus() == OfferStatus.Active)
            return 1;

        // Tie-breakers in order: soonest expiration first, then most recently sent first, then
        // earliest appointment first. Example: two Active offers expiring at the same instant but
        // sent at 9:00 and 10:00 put the 10:00 one first, since sent dates use inverted false.
        int val = compareDates(getExpirationInstant(), other.getExpirationInstant(), true);
        if (val != 0)
            return val;

        val = compareDates(getSentInstant(), other.getSentInstant(), false);
        if (val != 0)
            return val;

        val = compareDates(getOfferedAppointment().getDateTime(), other.getOfferedAppointment().getDateTime(), true);
        if (val != 0)
            return val;

        return 0;
    }

    public Date getExpirationInstant() {
        return expirationInstant;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object other)
    {
        // Check for reference equality (so don't compare the same object).
        if (other == this)
        {
            return true;
        }

        // A null or an object of another type is never equal.
        if (!(other instanceof Offer))
        {
            return false;
        }

        Offer that = (Offer)other;
        // Goes through the getters, so an offer holding a WaitListEntry matches one holding only
        // the same csn string.
        return (this.getId().equals(that.getId())
                && this.getWaitListEntryId().equals(that.getWaitListEntryId()));
    }

    public AutoWaitListAppointment getOfferedAppointment() {
        return offeredAppointment;
    }

    public WaitListEntry getWaitListEntry() {
        return waitListEntry;
    }

    public RespondingMyChartUser getRespondingUser() {
        return respondingUser;
    }

    @Override
    public int hashCode() {
        int hash = 17;
        hash = 31 * hash + this.getId().hashCode();
        hash = 31 * hash + this.getWaitListEntryId().hashCode();

        return hash;
    }

    public Date getSentInstant() {
        return sentInstant;
    }

    public OfferStatus getStatus() {
        return status;
    }

    /**
     * Prefers the entry's csn and falls back to the stored string, which is the only source once
     * an offer is rebuilt from a parcel.
     */
    public String getWaitListEntryId()
    {
        if (waitListEntry != null)
            return waitListEntry.getCsn();

        return waitListEntryId;
    }

    public void setWaitListEntry(WaitListEntry waitListEntry) {
        this.waitListEntry = waitListEntry;
        // Caching the csn keeps getWaitListEntryId, equals and hashCode stable after the offer is
        // parceled without the entry object.
        this.waitListEntryId = waitListEntry.getCsn();
    }

    @Override
    public void readFromXml(XmlPullParser xpp, String elementName) throws XmlPullParserException, IOException
    {
        for (int event = xpp.next(); XmlUtils.isWithinElement(xpp, event, elementName); event = xpp.next())
        {
            if (event == XmlPullParser.START_TAG) {
                // Names are lowered with Locale.US so matching does not depend on the device
                // locale; children with other names are not handled.
                switch (XmlUtils.getElementName(xpp).toLowerCase(Locale.US))
                {
                    case "id":
                        id = xpp.nextText();
                        break;
                    case "offeredappointment":
                        offeredAppointment = new AutoWaitListAppointment();
                        // The nested reader gets the element name in its XML casing, not the
                        // lowered form used by the switch.
                        offeredAppointment.readFromXml(xpp, "OfferedAppointment");
                        break;
                    case "sentinstantutc":
                        sentInstant = DateUtil.parseDate(xpp.nextText(), DateUtil.DateFormatType.ISO_8601);
                        break;
                    case "expirationinstantutc":
                        expirationInstant = DateUtil.parseDate(xpp.nextText(), DateUtil.DateFormatType.ISO_8601);
                        break;
                    case "status":
                        try
                        {
                            // Non-numeric text throws NumberFormatException and is caught as
                            // Error; a numeric code with no constant also maps to Error through
                            // valueOf(int).
                            status = OfferStatus.valueOf(Integer.valueOf(xpp.nextText()));
                        }
                        catch (Exception ignored)
                        {
                            status = OfferStatus.Error;
                        }
                        break;
                    case "respondingmychartuser":
                        // A nil RespondingMyChartUser element leaves respondingUser null.
                        if (!XmlUtils.isNilElement(xpp))
                        {
                            respondingUser = new RespondingMyChartUser();
                            respondingUser.readFromXml(xpp, "RespondingMyChartUser");
                        }
                        break;
                }
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeParcelable(offeredAppointment, i);

        // Null dates are written as -1; the Parcel constructor only builds a Date for a positive
        // value.
        parcel.writeLong(sentInstant == null ? -1 : sentInstant.getTime());
        parcel.writeLong(expirationInstant == null ? -1 : expirationInstant.getTime());

        // A null status is written as -1, the same as Error's value; the reader then keeps the
        // Error default, so both come back as Error.
        parcel.writeInt(status == null ? -1 : status.getValue());
        parcel.writeParcelable(respondingUser, i);

        parcel.writeString(waitListEntryId);

        parcel.writeBooleanArray(new boolean[] {flagFirst, flagSecond});
    }

    public static final Parcelable.Creator<Offer> CREATOR = new Parcelable.Creator<Offer>() {
        @Override
        public Offer createFromParcel(Parcel parcel) {
            return new Offer(parcel);
        }

        @Override
        public Offer[] newArray(int i) {
            return new Offer[i];
        }
    };

    public Offer(Parcel parcel)
    {
        id = parcel.readString();
        offeredAppointment = parcel.readParcelable(AutoWaitListAppointment.class.getClassLoader());

        long time = parcel.readLong();
        if (time > 0)
            sentInstant = new Date(time);

        time = parcel.readLong();
        if (time > 0)
            expirationInstant = new Date(time);

        int value = parcel.readInt();
        if (value >= 0)
            status = OfferStatus.valueOf(value);

        respondingUser = parcel.readParcelable(RespondingMyChartUser.class.getClassLoader());
        waitListEntryId = parcel.readString();

        // The array must have the two slots that were written, or readBooleanArray fails on the
        // length mismatch.
        boolean[] boolArray = new boolean[2];
        parcel.readBooleanArray(boolArray);
        flagFirst = boolArray[0];
        flagSecond = boolArray[1];
    }
}
