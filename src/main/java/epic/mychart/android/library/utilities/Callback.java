package epic.mychart.android.library.utilities;

import epic.mychart.android.library.customobjects.ServerResponse;

/**
 * Result handler of a CustomAsyncTask. The task calls onSuccess with the parsed content or
 * onFailure with the failed ServerResponse. Callers implement the success and failure methods
 * under any of their names; each name hands over to the next one, so overriding one of each pair
 * is enough.
 *
 * @param <T> The type of content the request produces.
 */
public interface Callback<T> {

    /**
     * Success falls through onSuccess, onSucceeded, onTaskCompleted, onResponse and onComplete in
     * that order. Overriding any one of them catches calls made to the names before it, but cuts
     * off the names after it.
     */
    default void onSuccess(T result) throws Throwable {
        onSucceeded(result);
    }

    default void onSucceeded(T result) throws Throwable {
        onTaskCompleted(result);
    }

    default void onTaskCompleted(T result) throws Throwable {
        onResponse(result);
    }

    default void onResponse(T result) throws Throwable {
        onComplete(result);
    }

    /**
     * With nothing overridden, the result is dropped silently.
     */
    default void onComplete(T result) throws Throwable {
    }

    /**
     * Failure falls through onFailure, onError, onFailed and onTaskFailed in that order, with the
     * same rule as success.
     */
    default void onFailure(ServerResponse response) throws Throwable {
        onError(response);
    }

    default void onError(ServerResponse response) throws Throwable {
        onFailed(response);
    }

    default void onFailed(ServerResponse response) throws Throwable {
        onTaskFailed(response);
    }

    default void onTaskFailed(ServerResponse response) throws Throwable {
    }
}
