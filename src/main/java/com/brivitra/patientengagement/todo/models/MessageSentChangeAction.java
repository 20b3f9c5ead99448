/*
 * Carries a change action that records whether a message was sent and the escalation provider
 * involved, so it can pass between Android components as a Parcel. The parcel holds the action
 * type's int value, then messageSent as a one-element boolean array, then the provider. The Parcel
 * constructor reads them in that order and rebuilds the type with ChangeActionType.fromInt.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageSentChangeAction extends ToDoChangeAction implements Parcelable {

    private boolean messageSent;
    /**
     * May be null through a parcel, since writeParcelable records null and readParcelable returns
     * it.
     */
    EscalationProvider escalationProvider;


    public MessageSentChangeAction() {
        super();
    }

    public EscalationProvider getEscalationProvider() {
        return escalationProvider;
    }

    public boolean getMessageSent() {
        return messageSent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(changeActionType.getValue());
        dest.writeBooleanArray(new boolean[] { messageSent });
        dest.writeParcelable(escalationProvider, flags);
    }

    public MessageSentChangeAction(ChangeActionType changeAction, boolean messageSent, EscalationProvider escalationProvider) {
        super(changeAction);
        this.messageSent = messageSent;
        this.escalationProvider = escalationProvider;
    }

    /**
     * Sets changeActionType directly after the implicit no-argument super call, instead of passing
     * it to the superclass constructor.
     */
    public MessageSentChangeAction(Parcel in) {
        changeActionType = ChangeActionType.fromInt(in.readInt());
        boolean[] boolArray = new boolean[1];
        in.readBooleanArray(boolArray);
        messageSent = boolArray[0];
        escalationProvider = in.readParcelable(EscalationProvider.class.getClassLoader());
    }

    public static final Parcelable.Creator<MessageSentChangeAction> CREATOR = new Parcelable.Creator<MessageSentChangeAction>() {
        @Override
        public MessageSentChangeAction createFromParcel(Parcel in) {
            return new MessageSentChangeAction(in);
        }

        @Override
        public MessageSentChangeAction[] newArray(int size) {
            return new MessageSentChangeAction[size];
        }
    };

}
