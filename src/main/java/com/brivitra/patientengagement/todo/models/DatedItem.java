package com.brivitra.patientengagement.todo.models;

import android.content.Context;

import java.util.Date;

/**
 * isSameAs always returns false, so a dated item never matches any task, even itself.
 */
public class DatedItem implements TaskMatchable {
    private Date date;
    private int count;

    /**
     * Gets the day value for this item.
     * @return The day value for this item.
     */
    public Date getDate() {
        return date;
    }

    /**
     * Gets the count for this item.
     * @return The count for this item.
     */
    public int getCount() {
        return count;
    }

    /**
     * Gets the label for this item in the specified context.
      * @return The label for this item.
     */
    public String getLabel(Context context){
        // Always returns null.
        return null;
    }

    @Override
    public boolean isSameAs(TaskMatchable o) {
        return false;
    }
}
