/*
 * Represents one inpatient timeline entry that Gson deserializes, and renders its title, icon, day
 * label, time label and time-span label for the timeline through TimeLabels. Each label method
 * first tries the parsed ISO time string and falls back to the Date instant when parsing returns
 * null. The object can also travel between Android components as a Parcelable. writeToParcel and
 * the private Parcel constructor must read and write the fields in the same order.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.formatting.TimeLabels;
import com.brivitra.patientengagement.happeningsoon.interfaces.ITimelineEvent;
import com.brivitra.patientengagement.happeningsoon.models.TimePrecision;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class InpatientEvent implements ITimelineEvent, Parcelable {

    @SerializedName("EventId")
    private String eventId;
    @SerializedName("DisplayName")
    private String displayName;
    /**
     * Start and end are held both as Date instants and as ISO strings; the label methods read the
     * ISO string first.
     */
    @SerializedName("StartInstant")
    private Date startInstant;
    @SerializedName("EndInstant")
    private Date endInstant;
    @SerializedName("Precision")
    private TimePrecision precision;
    @SerializedName("Type")
    private InpatientEventType type;
    @SerializedName("StartISOTime")
    private String startIsoTime;
    @SerializedName("EndISOTime")
    private String endIsoTime;

    @Override
    public String getDetailText(Context context) {
        Date startDate = DateUtil.parseISODate(this.startIsoTime);
        if (startDate == null) {
            startDate = this.startInstant;
        }

        Date endDate = DateUtil.parseISODate(this.endIsoTime);
        if (endDate == null) {
            endDate = this.endInstant;
        }

        // A span is shown only when the end is strictly after the start. For example, 09:00 to
        // 10:00 gives a span, while a missing end or an end equal to 09:00 gives just the start
        // time.
        if (endDate != null && endDate.after(startDate)) {
            return TimeLabels.formatTimeSpan(startDate, endDate, this.precision, context);
        } else {
            return TimeLabels.formatTime(startDate, this.precision, context);
        }
    }

    /**
     * Uses only the start, ISO string first and instant second, formatted at the event's
     * precision; getDayLabel resolves the start the same way.
     */
    @Override
    public String getTimeLabel(Context context) {
        Date startDate = DateUtil.parseISODate(this.startIsoTime);
        if (startDate == null) {
            startDate = this.startInstant;
        }

        return TimeLabels.formatTime(startDate, this.precision, context);
    }

    @Override
    public String getDayLabel(Context context) {
        Date startDate = DateUtil.parseISODate(this.startIsoTime);
        if (startDate == null) {
            startDate = this.startInstant;
        }
        return TimeLabels.formatDay(startDate, context);
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public Date getEndInstant() {
        return this.endInstant;
    }

    public String getEndIsoTime() {
        return endIsoTime;
    }

    public String getEventId() {
        return this.eventId;
    }

    public Date getStartInstant() {
        return this.startInstant;
    }

    public String getStartIsoTime() {
        return startIsoTime;
    }

    public InpatientEventType getType() {
        return this.type;
    }

    @Override
    public Drawable getIcon(Context context) {
        // Stays 0 when no case matches, and that 0 is what makes the method return null instead of
        // a drawable.
        int resId = 0;
        switch (this.type) {
            case USER_EVENT:
                resId = R.drawable.event_user;
                break;

            case MEDICATION_ADMINISTRATION:
                resId = R.drawable.event_medication;
                break;

            case SURGERY:
                resId = R.drawable.event_surgery;
                break;

            case NURSING_TASK:
                resId = R.drawable.event_nursing;
                break;

            case APPOINTMENT:
            case HOV_APPOINTMENT:
                resId = R.drawable.event_schedule;
                break;
        }

        return (resId > 0) ? ContextCompat.getDrawable(context, resId) : null;
    }

    @Override
    public String getTitle(Context context) {
        // Medication administrations all share one localized title instead of their own display
        // name.
        if (this.type == InpatientEventType.MEDICATION_ADMINISTRATION) {
            return context.getString(R.string.wp_happening_soon_medications);
        }

        return getDisplayName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /* Serialization */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel values carry no names, so this order must match the Parcel constructor field for
        // field.
        dest.writeString(this.eventId);
        dest.writeString(this.displayName);
        dest.writeLong(this.startInstant.getTime());
        if (this.endInstant != null) {
            dest.writeLong(this.endInstant.getTime());
        } else {
            // 0 is the marker for an absent end instant; the Parcel constructor turns it back into
            // null.
            dest.writeLong(0);
        }
        // Enums are written as strings and read back with valueOf, so each written string must
        // equal a constant name of its enum.
        dest.writeString(this.precision.toString());
        dest.writeString(this.type.toString());
        dest.writeString(this.startIsoTime);
        dest.writeString(this.endIsoTime);
    }

    /**
     * Android finds this static CREATOR field to rebuild instances from a Parcel and to allocate
     * typed arrays.
     */
    public static final Parcelable.Creator<InpatientEvent> CREATOR = new Parcelable.Creator<InpatientEvent>() {
        @Override
        public InpatientEvent createFromParcel(Parcel in) {
            return new InpatientEvent(in);
        }

        @Override
        public InpatientEvent[] newArray(int size) {
            return new InpatientEvent[size];
        }
    };

    /**
     * Reads the values back in exactly the order writeToParcel wrote them.
     */
    private InpatientEvent(Parcel in) {
        this.eventId = in.readString();
        this.displayName = in.readString();
        this.startInstant = new Date(in.readLong());
        this.endInstant = new Date(in.readLong());
        // A stored end of 0 ms is the marker written for a null end, so it is mapped back to null
        // here.
        if (this.endInstant.getTime() == 0) {
            this.endInstant = null;
        }
        this.precision = TimePrecision.valueOf(in.readString());
        this.type = InpatientEventType.valueOf(in.readString());
        this.startIsoTime = in.readString();
        this.endIsoTime = in.readString();
    }
}
