package com.brivitra.patientengagement.todo.models;

/**
 * Interface for all the models that can match a specific Task.
 */
public interface TaskMatchable {
    /**
     * Method which is used to check if a given TaskMatchable specifies the same task
     * (regardless of content) as the given object.
     * @param o The object to compare to this TaskMatchable.
     * @return {@code true} if the TaskMatchable is the same as the given TaskMatchable, {@code false} otherwise
     */
    boolean isSameAs(TaskMatchable o);
}
