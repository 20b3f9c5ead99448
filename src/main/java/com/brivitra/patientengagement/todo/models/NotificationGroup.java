/*
 * Holds one notification time slot of the To Do list, built by Gson from JSON keys: its number,
 * title, abbreviation, tasks, and default and personalized times. equals compares only the slot
 * number. ReleasedGroups maps the known slot numbers to names. Parcelling writes number, title,
 * abbreviation, the typed task list and defaultTime as epoch milliseconds, and the Parcel
 * constructor reads them back in that order.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Object containing fields necessary to render each content card and notification time of the To Do list
 */
public class NotificationGroup implements Parcelable {
    @SerializedName("PersonalizedTime")
    private Date personalizedTime;
    @SerializedName("Number")
    private long number;
    @SerializedName("Title")
    private String title;
    @SerializedName("Abbreviation")
    private String abbreviation;
    /**
     * Starts as an empty list so readTypedList in the Parcel constructor has a list to fill; Gson
     * replaces it with the JSON array when one is present.
     */
    @SerializedName("Tasks")
    private List<Task> tasks = new ArrayList<>();
    @SerializedName("DefaultTime")
    private Date defaultTime;

    public enum ReleasedGroups {
        MORNING(1),
        MIDDAY(2),
        AFTERNOON(3),
        EVENING(4),
        BEDTIME(5),
        AS_NEEDED(6),
        ANYTIME(7),
        OTHER(99);

        private final long _id;

        ReleasedGroups(long id) {
            _id = id;
        }

        public long getId() { return _id; }

        /**
         * Searches the values in order. Any id with no match, such as 42, maps to OTHER, and 99
         * also gives OTHER through its own id.
         */
        public static ReleasedGroups fromId(long id) {
            ReleasedGroups returnValue = OTHER;

            for (ReleasedGroups item : ReleasedGroups.values()) {
                if (item.getId() == id) {
                    returnValue = item;
                    break;
                }
            }

            return returnValue;
        }
    }

    public NotificationGroup() {
    }

    public long getNumber() { return number;     }
    public String getTitle() { return title;     }
    public Date getDefaultTime() { return defaultTime; }
    public Date getPersonalizedTime() { return personalizedTime; }

    public void setPersonalizedTime(Date personalizedTime) { this.personalizedTime = personalizedTime; }

    /**
     * Two groups with the same number are equal whatever their titles, tasks or times.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof NotificationGroup)) {
            return false;
        }
        NotificationGroup that = (NotificationGroup) obj;
        return this.getNumber() == that.getNumber();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(number);
        dest.writeString(title);
        dest.writeString(abbreviation);
        dest.writeTypedList(tasks);
        // defaultTime must be non-null before parcelling, because its getTime value is written
        // directly.
        dest.writeLong(defaultTime.getTime());
    }

    public NotificationGroup(Parcel in) {
        this.number = in.readLong();
        this.title = in.readString();
        this.abbreviation = in.readString();
        // Builds each entry with Task.CREATOR and appends it to the list created by the field
        // initializer.
        in.readTypedList(this.tasks, Task.CREATOR);
        this.defaultTime = new Date(in.readLong());
    }

    public static final Parcelable.Creator<NotificationGroup> CREATOR = new Parcelable.Creator<NotificationGroup>() {
        @Override
        public NotificationGroup createFromParcel(Parcel in) {
            return new NotificationGroup(in);
        }

        @Override
        public NotificationGroup[] newArray(int size) {
            return new NotificationGroup[size];
        }
    };

}
