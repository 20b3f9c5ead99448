/*
 * Holds a titled list of timeline events with a visibility flag, and writes it to and reads it
 * back from a Parcel so it can be passed between Android components.
 */
package com.brivitra.patientengagement.happeningsoon.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.happeningsoon.interfaces.ITimelineEvent;

import java.util.ArrayList;

public class TimelineSection implements android.os.Parcelable {
    private ArrayList<? extends ITimelineEvent> events;
    private String title;
    private Boolean visible;

    public TimelineSection(ArrayList<? extends ITimelineEvent> events, String title, Boolean visible) {
        this.events = events;
        this.title = title;
        this.visible = visible;
    }

    public ArrayList<? extends ITimelineEvent> getEvents() {
        return events;
    }

    public Boolean getVisible() {
        return visible;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Fields are written as events, then title, then a visibility byte, and the private Parcel
        // constructor must read them in exactly that order; visible must be non-null here because
        // it is unboxed.
        parcel.writeList(this.events);
        parcel.writeString(this.title);
        parcel.writeByte((byte) (this.visible ? 1 : 0));
    }

    private TimelineSection(Parcel parcel) {
        this.events = new ArrayList<>();
        // Events are rebuilt with the class loader of ITimelineEvent, and the visibility flag of a
        // restored section is never null.
        parcel.readList(this.events, ITimelineEvent.class.getClassLoader());

        this.title = parcel.readString();
        this.visible = parcel.readByte() != 0;
    }

    public static final Parcelable.Creator<TimelineSection> CREATOR
            = new Parcelable.Creator<TimelineSection>() {
        public TimelineSection createFromParcel(Parcel in) {
            return new TimelineSection(in);
        }

        public TimelineSection[] newArray(int size) {
            return new TimelineSection[size];
        }
    };
}
