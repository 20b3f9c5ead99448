package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Gson fills changeActions, but actions stays null until buildActions runs; getActions and
 * parceling depend on that.
 */
public class ToDoChange implements Parcelable {
    @SerializedName("ChangeID")
    private String changeId;
    @SerializedName("ChangeDAT")
    private String changeDate;
    @SerializedName("ViewedByUser")
    private boolean viewedByUser;
    @SerializedName("ChangeInstant")
    private Date changeInstant;
    @SerializedName("ChangeReason")
    private List<String> changeReasons;
    @SerializedName("ChangeActions")
    private List<ChangeActionData> changeActions;
    private List<ToDoChangeAction> actions;

    /**
     * Builds the actions list based on the change action data collection.
     */
    public void buildActions(){
        actions = new ArrayList<>();
        // Throws if the server sent no ChangeActions.
        for(int i = 0; i < changeActions.size(); i++){
            actions.add(changeActions.get(i).createChangeAction());
        }
    }

    /**
     * Gets the list of actions that were applied for this change.
     * @return The list of actions that were applied for this change.
     */
    @NonNull
    public List<ToDoChangeAction> getActions() {
        return actions;
    }

    /**
     * Gets the server side change date.
     * @return The server side change date.
     */
    @NonNull
    public String getChangeDate() {
        return changeDate;
    }

    /**
     * Gets the unique identifier for this change that was applied in the to do list.
     * @return The unique identifier for this change that was applied in the to do list.
     */
    @NonNull
    public String getChangeId() {
        return changeId;
    }

    /**
     * Gets the server side date when the change was applied.
     * @return The server side date when the change was applied.
     */
    @NonNull
    public Date getChangeInstant() {
        return changeInstant;
    }

    /**
     * Gets the change reason text.
     * @return The change reason text.
     */
    @Nullable
    public String getChangeReasonText(){
        StringBuilder changeReasonText = new StringBuilder();
        // Joins the reasons with newlines, for example ["a","b"] gives "a\nb"; no reasons give an
        // empty string, and a null list throws.
        for(String change: changeReasons) {
            if (changeReasonText.length() > 0) {
                changeReasonText.append("\n");
            }
            changeReasonText.append(change);
        }
        return changeReasonText.toString();
    }

    /**
     * Gets the list of change actions of the specified type.
     * @param type The type of change actions to return from the to do change.
     * @param <T> The change action type.
     * @return The list of change actions of the specified type.  If there are no actions of this type, the list will be empty.
     */
    @NonNull
    public <T extends ToDoChangeAction> List<T> getActionsOfType(Class<T> type){
        List<T> typeActions = new ArrayList<>();
        for (int i = 0; i < actions.size(); i++) {
            if(type.isInstance(actions.get(i))){
                typeActions.add(((T) actions.get(i)));
            }
        }
        return typeActions;
    }

    /**
     * Gets whether or not the change was viewed by the user.
     * @return Whether or not the change was viewed by the user.
     */
    public boolean isViewedByUser() {
        return viewedByUser;
    }

    /**
     * Sets whether or not the change was viewed by the user.
     * @param viewedByUser Whether or not the change was viewed by the user.
     */
    public void setViewedByUser(boolean viewedByUser) {
        this.viewedByUser = viewedByUser;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(changeId);
        dest.writeString(changeDate);
        dest.writeBooleanArray(new boolean[]{viewedByUser});
        // Throws if changeInstant is null.
        dest.writeLong(changeInstant.getTime());
        dest.writeStringList(changeReasons);

        // Only the two known action subclasses are parceled, so any other action type is lost on a
        // round trip.
        List<TasksAddedChangeAction> tasksAddedChangeActions = getActionsOfType(TasksAddedChangeAction.class);
        List<MessageSentChangeAction> messageSentChangeActions =  getActionsOfType(MessageSentChangeAction.class);

        dest.writeTypedList(tasksAddedChangeActions);
        dest.writeTypedList(messageSentChangeActions);
    }

    public ToDoChange(Parcel src) {
        changeId = src.readString();
        changeDate = src.readString();

        boolean[] boolArray = new boolean[1];
        src.readBooleanArray(boolArray);
        viewedByUser = boolArray[0];

        changeInstant = new Date(src.readLong());

        changeReasons = new ArrayList<>();
        src.readStringList(changeReasons);

        List<TasksAddedChangeAction> tasksAddedChangeActions = new ArrayList<>();
        List<MessageSentChangeAction> messageSentChangeActions = new ArrayList<>();

        // Must be read in the same order they were written: tasks added first, then messages sent.
        src.readTypedList(tasksAddedChangeActions, TasksAddedChangeAction.CREATOR);
        src.readTypedList(messageSentChangeActions, MessageSentChangeAction.CREATOR);

        // After unparceling, actions are grouped by type, so the original interleaved order is not
        // kept.
        actions = new ArrayList<>();
        actions.addAll(tasksAddedChangeActions);
        actions.addAll(messageSentChangeActions);
    }

    public ToDoChange() { }

    public static final Parcelable.Creator<ToDoChange> CREATOR = new Parcelable.Creator<ToDoChange>() {
        public ToDoChange createFromParcel(Parcel in) {
            return new ToDoChange(in);
        }

        public ToDoChange[] newArray(int size) {
            return new ToDoChange[size];
        }
    };
}
