package com.brivitra.patientengagement.todo.models;

import androidx.annotation.NonNull;

/**
 * Base class for the actions applied as part of a to do change.
 */
public abstract class ToDoChangeAction {
    protected ChangeActionType changeActionType;

    /**
     * Enumeration for the type of change actions have occured in the to do list.
     */
    public enum ChangeActionType {
        Unknown(0),
        TASKS_ADDED_CHANGE(1),
        MESSAGE_SENT_CHANGE(2);

        private final int value;
        ChangeActionType(int value) {
            this.value = value;
        }

        /**
         * Gets the enum action type for a given integer value.
         * @param value The integer value.
         * @return The related enum value.  If none found - will return Unknown.
         */
        @NonNull
        public static ChangeActionType fromInt(int value) {
            // Linear search over a handful of values; any unmatched integer maps to Unknown.
            for (ChangeActionType type : ChangeActionType.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return Unknown;
        }

        /**
         * Gets the integer value of the action type.
         * @return The integer value of the action type.
         */
        public int getValue() {
            return value;
        }
    }

    /**
     * Used by the parcel constructors of subclasses, which set changeActionType themselves.
     */
    public ToDoChangeAction() {
    }

    public ToDoChangeAction(ChangeActionType changeActionType) {
        this.changeActionType = changeActionType;
    }
}
