package app.tasks.internal;

import java.util.concurrent.Executor;

/**
 * The outcome of an asynchronous operation: pending, then succeeded with a result, failed with
 * an exception, or canceled. Listeners added are run on their executor once it completes.
 */
public abstract class Task<TResult> {

    /**
     * True once settled in any way: with a result, with an exception, or as canceled.
     */
    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    public abstract boolean isCanceled();

    /**
     * @return the result of a successful task.
     * @throws IllegalStateException if the task has not completed.
     */
    public abstract TResult getResult();

    /**
     * @return the exception of a failed task, or null.
     */
    public abstract Exception getException();

    /**
     * Each add method returns the same task, so calls can be chained.
     */
    public abstract Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener);

    /**
     * Runs the listener if the task is canceled.
     */
    public abstract Task<TResult> addOnCanceledListener(Executor executor, OnCanceledListener listener);

    public abstract Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener);

    /**
     * Takes a listener of any supertype of the result, so one listener can serve tasks of several
     * result types.
     */
    public abstract Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener);
}
