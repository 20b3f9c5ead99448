/*
 * Describes how an item repeats through a type code, a cycle length and a due time in seconds. The
 * defaults are type 1, a cycle length of 1 and a due time of 43200 seconds, which is 12 hours.
 * Gson fills it from JSON keys, and it travels as a Parcelable of three ints.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class FrequencyInfo implements Parcelable {
    /**
     * Maps an int code to a named kind of schedule; codes not listed resolve to UNKNOWN.
     */
    private enum FrequencyType {
        RepeatInDays(1),
        WeeklySameTime(2),
        WeeklyDifferentTime(3),
        UNKNOWN(0);

        private int _value;

        FrequencyType(int value)
        {
            _value = value;
        }

        /**
         * Scans all constants and returns the first whose value equals id. An id of 2 gives
         * WeeklySameTime and an id of 7 gives UNKNOWN; the int value is widened to long for the
         * comparison.
         */
        public static FrequencyType fromId(long id) {
            FrequencyType type = UNKNOWN;
            for(FrequencyType t : FrequencyType.values()) {
                if(t.getValue() == id) {
                    type = t;
                    break;
                }
            }
            return type;
        }

        public int getValue() {
            return _value;
        }

        public void setValue(int value) {
            _value = value;
        }
    }

    @SerializedName("Type")
    private int type = FrequencyType.RepeatInDays.getValue();

    @SerializedName("CycleLength")
    private int cycleLength = 1;

    @SerializedName("DueTimeInSeconds")
    private int dueTimeInSeconds = 43200;

    public int getCycleLength() {
        return cycleLength;
    }

    public int getDueTimeInSeconds() {
        return dueTimeInSeconds;
    }

    public void setCycleLength(int cycleLength) {
        this.cycleLength = cycleLength;
    }

    public void setDueTimeInSeconds(int dueTimeInSeconds) {
        this.dueTimeInSeconds = dueTimeInSeconds;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FrequencyInfo> CREATOR = new Creator<FrequencyInfo>() {
        @Override
        public FrequencyInfo createFromParcel(Parcel in) {
            return new FrequencyInfo(in);
        }

        @Override
        public FrequencyInfo[] newArray(int size) {
            return new FrequencyInfo[size];
        }
    };

    /**
     * The order is cycle length, due time, then type; the Parcel constructor reads in the same
     * order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(cycleLength);
        dest.writeInt(dueTimeInSeconds);
        dest.writeInt(type);
    }

    public FrequencyInfo(Parcel in) {
        this.cycleLength = in.readInt();
        this.dueTimeInSeconds = in.readInt();
        this.type = in.readInt();
    }

    /**
     * Leaves the field defaults in place, so a new instance has a cycle length of 1 and a due time
     * of 43200.
     */
    public FrequencyInfo() {}


}
