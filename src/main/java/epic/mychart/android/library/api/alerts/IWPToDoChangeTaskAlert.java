package epic.mychart.android.library.api.alerts;

/**
 * The alert of to do change task.
 */
public interface IWPToDoChangeTaskAlert extends IWPAlert {
    /**
     * A primitive int, so a task change count is always present.
     */
    int getTaskChangeCount();
}
