/*
 * Tracks the slots for one date together with a loading status, starting as Unknown with an empty
 * list.
 */
package epic.mychart.android.library.scheduling;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class SlotDate {
    private Date date;
    private SlotStatus status;
    private final ArrayList<Slot> slots;

    public SlotDate(Date date) {
        this.date = date;
        this.status = SlotStatus.Unknown;
        this.slots = new ArrayList<Slot>();
    }

    public Date getDate() {
        return date;
    }

    /**
     * Returns the live list, which setSlots later clears and refills in place.
     */
    public ArrayList<Slot> getSlots() {
        return slots;
    }

    public SlotStatus getStatus() {
        return status;
    }

    /**
     * Replaces the list's contents in place, because slots is final and may be held by callers
     * through getSlots. The status then follows from the result: an empty collection marks the
     * date Unavailable, and any slot marks it Available.
     */
    public void setSlots(Collection<Slot> s) {
        this.slots.clear();
        this.slots.addAll(s);

        if(slots.isEmpty()) {
            setStatus(SlotStatus.Unavailable);
        }
        else {
            setStatus(SlotStatus.Available);
        }
    }

    public void setStatus(SlotStatus status) {
        this.status = status;
    }

    public enum SlotStatus {
        Available,
        Unavailable,
        /**
         * slots are currently being loaded
         */
        Loading,
        /**
         * have not yet made a request to load slots
         */
        Unknown
    }
}
