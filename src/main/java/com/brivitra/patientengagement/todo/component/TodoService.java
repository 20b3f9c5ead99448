package com.brivitra.patientengagement.todo.component;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.todo.models.NotificationSettings;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;
import com.brivitra.patientengagement.todo.models.TaskCompletionResult;
import com.brivitra.patientengagement.todo.models.TaskInstanceLogInfo;
import com.brivitra.patientengagement.todo.models.NotificationSettingsResponse;
import com.brivitra.patientengagement.todo.models.PatientTasksResponse;
import com.brivitra.patientengagement.todo.models.SuccessResponse;
import com.brivitra.patientengagement.todo.models.TaskInstancesResponse;
import com.brivitra.patientengagement.todo.models.TaskProgressResponse;
import com.brivitra.patientengagement.todo.models.TasksResponse;
import com.brivitra.patientengagement.todo.models.TimeZonesResponse;
import com.brivitra.patientengagement.todo.models.ToDoChangesResponse;
import com.brivitra.patientengagement.todo.models.ToDoSettingsResponse;
import com.brivitra.patientengagement.todo.models.ToDoSummaryResponse;

import java.util.List;

/**
 * Declares the ToDo web service methods. Each of these methods returns an {@link IWebService}
 * that is run using {@link IWebService#run()}.
 */
public interface TodoService {

    /**
     * Callers in this package attach the complete and error listeners before calling run() on the
     * returned service.
     */
    @WebRequest
    IWebService<TimeZonesResponse> getTaskTypes(@Context PatientContext context);

    @WebRequest
    IWebService<SuccessResponse> getTaskList(@Context PatientContext context, boolean showCompletedTasks, boolean showOverdueTasks, String taskGroupID, NotificationSettings notification);

    /**
     * Called by launchToDo. completed is forwarded exactly as the caller passes it.
     */
    @WebRequest
    IWebService<SuccessResponse> updateTaskCompletion(@Context PatientContext context, String taskProcessID, String taskInstant, boolean completed);

    @WebRequest
    IWebService<SuccessResponse>  submitTaskInstanceLogs(@Context PatientContext context, List<TaskInstanceLogInfo> taskInstanceLogInfoList);

    @WebRequest
    IWebService<SuccessResponse> getChanges(@Context PatientContext context, boolean changeListPaging);

    @WebRequest
    IWebService<SuccessResponse> getChangeDetails(@Context PatientContext context, String changeId, String changeInstant);

    /**
     * action and resultFlag are forwarded unchanged from updateToDoItem. No range is enforced on
     * either.
     */
    @WebRequest
    IWebService<SuccessResponse> updateTask(@Context PatientContext context, String taskProcessID, String taskInstant, int action, int resultFlag);

    @WebRequest
    IWebService<SuccessResponse> deleteTask(@Context PatientContext context, String taskId);

    @WebRequest
    IWebService<SuccessResponse> createTask(@Context PatientContext context, PatientCreatedTask task);

    @WebRequest
    IWebService<SuccessResponse> updatePatientCreatedTask(@Context PatientContext context, PatientCreatedTask task);

    /**
     * pageNumber and pageSize are not checked here. Bounds are left to the caller and the server.
     */
    @WebRequest
    IWebService<ToDoChangesResponse> getChangeListPage(@Context PatientContext context, int pageNumber, int pageSize);

    @WebRequest
    IWebService<NotificationSettingsResponse> getSummary(@Context PatientContext context);

    @WebRequest
    IWebService<TasksResponse> getConfig(@Context PatientContext context);

    @WebRequest
    IWebService<TaskInstancesResponse> reportTaskProgress(@Context  PatientContext context, List<TaskCompletionResult> samplePayloads);

    @WebRequest
    IWebService<ToDoSummaryResponse> getTasksByIds(@Context PatientContext context, List<String> taskIds);

    @WebRequest
    IWebService<ToDoSettingsResponse> getToDoSettings(@Context PatientContext context);

    @WebRequest
    IWebService<TaskProgressResponse> getTaskHistory(@Context PatientContext context, int historyCount, String taskLinkId);

    @WebRequest
    IWebService<PatientTasksResponse> getToDoSummary(@Context PatientContext patientContext);
}
