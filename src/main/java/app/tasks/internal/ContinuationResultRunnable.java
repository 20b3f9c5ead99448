/*
 * Applies a continuation to a finished task and stores its return value as the result of the
 * holder's completion source.
 */
package app.tasks.internal;

final class ContinuationResultRunnable implements Runnable {
    private final ContinuationHolder holder;
    private final Task task;

    ContinuationResultRunnable(ContinuationHolder holder, Task task) {
        this.holder = holder;
        this.task = task;
    }

    @Override
    public final void run() {
        // A canceled source task cancels the result without calling the continuation at all.
        if (this.task.isCanceled()) {
            this.holder.completion.setCanceled();
            return;
        }
        Object result;
        try {
            result = this.holder.continuation.apply(this.task);
        } catch (TaskExecutionException e) {
            // Unwraps TaskExecutionException to its Exception cause; with a null or non-Exception
            // cause the wrapper is stored instead.
            if (e.getCause() instanceof Exception) {
                this.holder.completion.setException((Exception) e.getCause());
                return;
            } else {
                this.holder.completion.setException(e);
                return;
            }
        } catch (Exception e) {
            this.holder.completion.setException(e);
            return;
        }
        // Reached only when apply returned without throwing, so the value, even null, goes to
        // setResult.
        this.holder.completion.setResult(result);
    }
}
