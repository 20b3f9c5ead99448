package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.todo.utilities.ToDoUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Object containing fields necessary to render of a personal to-do item from the To Do list
 */
public class PatientCreatedTask extends Task implements Parcelable, Cloneable {

    @SerializedName("NextDueInstance")
    private Date nextDueInstance;
    @SerializedName("FrequencyInfo")
    private FrequencyInfo frequencyInfo;

    public PatientCreatedTask() {
        super();
        this.patientCreated = true;
    }

    public PatientCreatedTask(FrequencyInfo frequencyInfo) {
        super();
        setFrequencyInfo(frequencyInfo);
        this.patientCreated = true;
    }

    public PatientCreatedTask(Parcel in) {
        super(in);
        nextDueInstance = ToDoUtils.readDate(in);
        frequencyInfo = in.readParcelable(FrequencyInfo.class.getClassLoader());
    }

    public FrequencyInfo getFrequencyInfo() {
        return this.frequencyInfo;
    }

    public Date getNextDueInstance() {
        return this.nextDueInstance;
    }

    /**
     * Returns true only when Task reports exactly one occurrence; zero or several give false.
     */
    public boolean isSingleOccurrence() {
        return this.getOccurrences() == 1;
    }

    public void setFrequencyInfo(FrequencyInfo frequencyInfo) {
        this.frequencyInfo = frequencyInfo;
    }

    /**
     * Builds the copy through a Parcel round trip using this class's own write and read order.
     * setDataPosition(0) rewinds before reading, because the read would otherwise start past the
     * written data. The parcel is recycled once the copy exists.
     */
    @Override
    public PatientCreatedTask clone() {
        Parcel parcel = Parcel.obtain();
        this.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        PatientCreatedTask clone = PatientCreatedTask.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return clone;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ToDoUtils.writeDate(dest, nextDueInstance);
        dest.writeParcelable(frequencyInfo, flags);
    }

    public static final Parcelable.Creator<PatientCreatedTask> CREATOR = new Parcelable.Creator<PatientCreatedTask>() {
        @Override
        public PatientCreatedTask createFromParcel(Parcel in) {
            return new PatientCreatedTask(in);
        }

        @Override
        public PatientCreatedTask[] newArray(int size) {
            return new PatientCreatedTask[size];
        }
    };
}
