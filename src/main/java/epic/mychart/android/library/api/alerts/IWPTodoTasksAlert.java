package epic.mychart.android.library.api.alerts;

/**
 * The alert of todo tasks.
 */
public interface IWPTodoTasksAlert extends IWPAlert {
}
