package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.appointments.appointmentdialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents an entry on the wait list, with its CSN, its current and linked appointments and its offers.
 */
public class WaitListEntry implements IParcelable, Comparable<WaitListEntry> {
    /**
     * Final so the setWaitListEntry back-links set during parsing and unparceling stay with this
     * one list; readFromXml appends rather than replaces.
     */
    private final ArrayList<Offer> offers = new ArrayList<>(3);
    private String csn;
    private AutoWaitListAppointment currentAppointment;
    private AutoWaitListAppointment linkedAppointment;

    /**
     * Empty constructor.
     */
    public WaitListEntry() {
    }

    /**
     * Compares this WaitListEntry to another WaitListEntry.
     * If this WaitListEntry has no active offer, it is considered to be the lesser.
     * Otherwise, if the other WaitListEntry has no active offer, this one is considered to be the greater.
     * If both have active offers, the active offers are compared.
     *
     * @param other The other WaitListEntry to compare this WaitListEntry to.
     * @return -1 if this WaitListEntry has no active offer, 1 if only the other has none,
     * or else the result of comparing the active offers.
     */
    @Override
    public int compareTo(WaitListEntry other) {
        // An entry without an active offer always sorts lower, even when the other entry also has
        // none, so two such entries each compare as less than the other.
        Offer otherOffer = other.getActiveOffer();
        Offer thisOffer = this.getActiveOffer();
        if (thisOffer == null) {
            return -1;
        } else if (otherOffer == null) {
            return 1;
        }
        return thisOffer.compareTo(otherOffer);
    }

    /**
     * Gets the CSN of this WaitListEntry
     *
     * @return The CSN of this WaitListEntry.
     */
    public String getCsn() {
        return csn;
    }

    /**
     * Gets current WaitListEntry's current appointment.
     *
     * @return the Current Appointment
     */
    public AutoWaitListAppointment getCurrentAppointment() {
        return currentAppointment;
    }

    /**
     * Returns the linked appointment.
     *
     * @return The linked appointment.
     */
    public AutoWaitListAppointment getLinkedAppointment() {
        return linkedAppointment;
    }

    /**
     * This method checks the equality of a WaitListEntry's active offer
     *
     * @param o WaitListEntry's offer being compared
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof WaitListEntry)) {
            return false;
        }

        Offer thisOffer = ((WaitListEntry) o).getActiveOffer();
        Offer myOffer = this.getActiveOffer();
        // Offers are compared by identity, so two entries are equal only when they share the same
        // active Offer object; entries with no active offer are never equal, not even to
        // themselves.
        return thisOffer != null && myOffer != null && thisOffer == myOffer;
    }

    /**
     * Gets the current active offer for this WaitListEntry
     *
     * @return The current active offer for this WaitListEntry. Null if there is not an active offer.
     */
    public Offer getActiveOffer() {
        // Sorts the shared offers list in place, so calling this reorders what getOffers returns;
        // the first active offer in sorted order wins.
        List<Offer> offers = getOffers();
        Collections.sort(offers);
        for (Offer offer : offers) {
            if (AppointmentDisplayUtil.isOfferStatusResolved(offer)) {
                return offer;
            }
        }
        return null;
    }

    /**
     * This method gets the waitListEntry's offers.
     *
     * @return an arrayList of offers
     */
    public ArrayList<Offer> getOffers() {
        return offers;
    }

    /**
     * Returns whether this wait list entry is missing the linked appointment or not.
     *
     * @return Whether the linked appointment is missing for this wait list entry.
     */
    public boolean isLinkedAppointmentMissing() {
        return getLinkedAppointment() == null;
    }

    @Override
    public void readFromXml(XmlPullParser xmlPullParser, String s) throws XmlPullParserException, IOException {
        String tagName;
        int eventType = xmlPullParser.next();
        while (XmlUtils.isWithinElement(xmlPullParser, eventType, s)) {
            if (eventType == XmlPullParser.START_TAG) {
                tagName = XmlUtils.getElementName(xmlPullParser).toLowerCase(Locale.US);
                if (tagName.equals("linkedappointment")) {
                    // A null element leaves the appointment as it was, null by default, which
                    // isLinkedAppointmentMissing then reports.
                    if (!XmlUtils.isNullElement(xmlPullParser)) {
                        linkedAppointment = new AutoWaitListAppointment();
                        // The end tag passed in keeps its original case because the nested reader
                        // stops on that exact element.
                        linkedAppointment.readFromXml(xmlPullParser, "LinkedAppointment");
                    }

                } else if (tagName.equals("currentappointment")) {
                    if (!XmlUtils.isNullElement(xmlPullParser)) {
                        currentAppointment = new AutoWaitListAppointment();
                        currentAppointment.readFromXml(xmlPullParser, "CurrentAppointment");
                    }
                } else if (tagName.equals("csn")) {
                    csn = xmlPullParser.nextText();

                } else if (tagName.equals("offers")) {
                    for (Offer offer : XmlUtils.parseList(xmlPullParser, "Offer", "Offers", Offer.class).getItems()) {
                        // Each parsed offer gets a back-reference to this entry before it is
                        // added.
                        offer.setWaitListEntry(this);
                        offers.add(offer);
                    }
                }
            }
            eventType = xmlPullParser.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Write order must match the parcel constructor: csn, current appointment, linked
        // appointment, offers.
        parcel.writeString(csn);
        parcel.writeParcelable(currentAppointment, i);
        parcel.writeParcelable(linkedAppointment, i);
        parcel.writeTypedList(offers);
    }

    /**
     * Creates a WaitListEntry from a parcel.
     *
     * @param parcel The parcel to create a new WaitListEntry from.
     */
    public WaitListEntry(Parcel parcel) {
        csn = parcel.readString();
        currentAppointment = parcel.readParcelable(AutoWaitListAppointment.class.getClassLoader());
        linkedAppointment = parcel.readParcelable(AutoWaitListAppointment.class.getClassLoader());
        parcel.readTypedList(offers, Offer.CREATOR);
        // Back-references are not parceled, so they are restored after reading; null entries are
        // skipped.
        for (Offer offer : offers) {
            if (offer != null) {
                offer.setWaitListEntry(this);
            }
        }
    }

    /**
     * The Creator that gets bundles of data from a parcel to re-create a WaitListEntry
     */
    public static final Parcelable.Creator<WaitListEntry> CREATOR = new Parcelable.Creator<WaitListEntry>() {
        /**
         * Create a new instance of the Parcelable class, instantiating it
         * from the given Parcel whose data had previously been written by
         * {@link Parcelable#writeToParcel(Parcel, int)}.
         * @param parcel The Parcel to read the object's data from.
         * @return Returns a new instance of the Parcelable class.
         */
        @Override
        public WaitListEntry createFromParcel(Parcel parcel) {
            return new WaitListEntry(parcel);
        }

        /**
         * Create a new array of the Parcelable class.
         * @param size Size of the array.
         * @return Returns an array of the Parcelable class, with every entry
         * initialized to null.
         */
        @Override
        public WaitListEntry[] newArray(int size) {
            return new WaitListEntry[size];
        }
    };
}
