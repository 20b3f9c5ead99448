/*
 * A header row for a dated reminder list that carries a date and a title. It implements
 * TaskMatchable so it can sit among task rows, but it reports itself as a header that is never
 * selectable, completed, skipped, overdue or expandable. It never matches another item and returns
 * the largest int as its sort order.
 */
package com.brivitra.patientengagement.todo.tasks;

import com.brivitra.patientengagement.todo.models.TaskMatchable;
import com.brivitra.patientengagement.todo.models.CellConfig.ReminderItem;

import java.util.Date;

public class DateHeaderItem extends ReminderItem implements TaskMatchable {
    private Date date;
    private String title;
    private DateHeaderItem(Date date, String title) {
        this.date = date;
        this.title = title;
    }

    public static DateHeaderItem create(Date date, String title) {
        return new DateHeaderItem(date, title);
    }

    @Override
    public Date getDate() { return date; }
    public String getTitle() { return title; }
    @Override
    public boolean isSameAs(TaskMatchable other) { return false; }
    @Override
    public TaskMatchable getMatchable() { return this; }
    @Override
    public int getSortOrder() {
        return Integer.MAX_VALUE;
    }
    @Override
    public boolean isSelectable() {
        return false;
    }
    @Override
    public boolean isHeader() {
        return true;
    }
    @Override
    public boolean isCompleted() {
        return false;
    }
    @Override
    public boolean isSkipped() {
        return false;
    }
    @Override
    public boolean isOverdue() {
        return false;
    }
    @Override
    public boolean isExpandable() {
        return false;
    }
}
