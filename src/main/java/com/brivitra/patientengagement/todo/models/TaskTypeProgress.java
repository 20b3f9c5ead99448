package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Provides information and progress for a specific category of tasks.
 */
public class TaskTypeProgress implements Parcelable {

    @SerializedName("ContentType")
    private int contentType;

    @SerializedName("Complete")
    private int complete = 0;

    @SerializedName("Total")
    private int total = 0;

    /**
     * Gets the number of completed tasks in this category.
     * @return The number of completed tasks in this category.
     */
    public int getComplete() {
        return complete;
    }

    /**
     * Gets the content type for this category.
     * @return The content type for this category.
     */
    @NonNull
    public Task.TaskDocType getContentType() {
        return Task.TaskDocType.fromCategoryValue(contentType);
    }

    /**
     * Gets the completion percentage for this category, ranging from 0.0 to 1.0.  You may get
     * NaN if the value cannot be computed, which can be handled accordingly by the caller.
     * @return The completion percentage in the range of 0.0 to 1.0.
     */
    public float getProgress() {
        // An empty category counts as 0% instead of NaN.
        if(total == 0 && complete == 0) {
            return 0.0f;
        }
        if(total == 0) {
            // A completed count with a zero total is inconsistent data and yields NaN; callers
            // must check for it.
            return Float.NaN;
        }
        // For example, complete 3 and total 4 give 0.75.
        return ((float)complete) / total;
    }

    /**
     * Gets the total number of tasks in this category.
     * @return The total number of tasks in this category, including completed ones.
     */
    public int getTotal() {
        return total;
    }

    /**
     * Creates a TaskTypeProgress object that contains no data.
     * @param docType The document type that is represented by this object.
     */
    public TaskTypeProgress(@NonNull Task.TaskDocType docType) {
        this.contentType = (int) docType.getLongValue();
        this.complete = 0;
        this.total = 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(contentType);
        dest.writeInt(complete);
        dest.writeInt(total);
    }

    /**
     * Reads fields in the same order writeToParcel writes them: content type, complete, total.
     */
    public TaskTypeProgress(Parcel src) {
        this.contentType = src.readInt();
        this.complete = src.readInt();
        this.total = src.readInt();
    }

    public TaskTypeProgress() { }

    public static final Parcelable.Creator<TaskTypeProgress> CREATOR = new Parcelable.Creator<TaskTypeProgress>() {
        public TaskTypeProgress createFromParcel(Parcel in) {
            return new TaskTypeProgress(in);
        }

        public TaskTypeProgress[] newArray(int size) {
            return new TaskTypeProgress[size];
        }
    };
}
