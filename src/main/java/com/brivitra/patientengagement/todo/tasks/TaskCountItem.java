package com.brivitra.patientengagement.todo.tasks;

import com.brivitra.patientengagement.todo.models.TaskMatchable;

public class TaskCountItem implements TaskMatchable {
    /**
     * The total number of tasks
     */
    private int totalCount;

    /**
     * The number of completed
     */
    private int completedCount;

    /**
     * The number of future tasks to be completed
     */
    private int futureCount;

    TaskCountItem(){}

    public int getCompletedCount() {
        return completedCount;
    }

    /**
     * All count items match one another, so the list treats the progress row as a single item
     * whose contents change.
     */
    @Override
    public boolean isSameAs(TaskMatchable other) {
        return other instanceof TaskCountItem;
    }

    public int getFutureCount() {
        return futureCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * No check is made that the completed and future counts fit within the total.
     */
    public TaskCountItem(int total, int complete, int future){
        totalCount = total;
        completedCount = complete;
        futureCount = future;
    }
}
