package com.brivitra.patientengagement.todo.models;

/**
 * Values shared by the to-do screens: the event types asked of the to-do summary service, and the
 * hosts and results that drilled-in screens report back to the screen that opened them.
 */
public class ToDoShared {

    /**
     * Kinds of to-do events; the integer value is what the summary service receives.
     */
    public enum ToDoEventType {
        /**
         * These numbers are what the summary service receives, so changing one changes what is
         * asked for; only the order of constants is free.
         */
        APPOINTMENT(1),
        HEALTHADVISORY(2),
        TASKS(3),
        UPCOMINGORDERS(4);

        private final int value;

        ToDoEventType(int value) {
            this.value = value;
        }

        public int getIntegerValue() {
            return value;
        }
    }

    /**
     * The screens that report a result to a {@link com.brivitra.patientengagement.todo.tasks.ToDoHostResultListener}.
     */
    public enum ToDoHostType {
        MANAGE_REMINDER_HOST,
        MANAGE_REMINDER_SCHEDULE_HOST,
        MEDS_BUCKET_TASK_HOST,
        PATIENT_CREATED_TASK
    }

    /**
     * How a drilled-in screen was left: OK when something was saved, CANCEL otherwise.
     */
    public enum ToDoHostResultType {
        OK,
        CANCEL
    }

    /**
     * Only a holder for the nested types; never instantiated.
     */
    private ToDoShared() {
    }
}
