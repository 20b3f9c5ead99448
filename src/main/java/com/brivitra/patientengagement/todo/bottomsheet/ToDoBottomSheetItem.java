/*
 * Shared data for every bottom sheet row: an Identifier, an icon, header and helper texts, and the
 * view type that picks the row's holder. All fields are set once in the constructor and only read
 * afterwards. Items compare by their Identifier's number, which sets the row order after sorting.
 */
package com.brivitra.patientengagement.todo.bottomsheet;

import android.graphics.drawable.Drawable;

public abstract class ToDoBottomSheetItem implements Comparable<ToDoBottomSheetItem>
{
    public enum Identifier
    {
        /**
         * Lower numbers sort first, so ANSWER_QUESTIONNAIRE (1) leads the sheet and
         * SHOW_FINISHED_TASKS (6) ends it.
         */
        ANSWER_QUESTIONNAIRE(1),
        RECORD_SYMPTOM(2),
        CREATE_TASK(3),
        MANAGE_CREATED_TASKS(4),
        MANAGE_REMINDERS(5),
        SHOW_FINISHED_TASKS(6);

        private final int _value;

        Identifier(final int value)
        {
            _value = value;
        }

        public int getValue()
        {
            return _value;
        }
    }

    private Identifier identifier;
    private String header;
    private String helper;
    private Drawable icon;
    private ToDoBottomSheetAdapter.ToDoBottomSheetViewType viewType;

    public ToDoBottomSheetItem(Identifier identifier, Drawable icon, String header, String helper, ToDoBottomSheetAdapter.ToDoBottomSheetViewType viewType)
    {
        this.identifier = identifier;
        this.icon = icon;
        this.header = header;
        this.helper = helper;
        this.viewType = viewType;
    }

    @Override
    public int compareTo(ToDoBottomSheetItem item)
    {
        // Example: CREATE_TASK (3) against MANAGE_REMINDERS (5) gives -2, so the task row comes
        // first. Values of 1 to 6 keep this subtraction far from overflow.
        return this.identifier.getValue() - item.identifier.getValue();
    }

    public String getHeader()
    {
        return header;
    }

    public String getHelper()
    {
        return helper;
    }

    public Drawable getIcon()
    {
        return icon;
    }

    public Identifier getIdentifier()
    {
        return identifier;
    }

    public ToDoBottomSheetAdapter.ToDoBottomSheetViewType getViewType()
    {
        return viewType;
    }
}
