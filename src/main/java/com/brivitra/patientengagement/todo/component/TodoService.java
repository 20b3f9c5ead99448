package com.brivitra.patientengagement.todo.component;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.todo.models.NotificationSettings;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;
import com.brivitra.patientengagement.todo.models.TaskCompletionResult;
import com.brivitra.patientengagement.todo.models.TaskInstanceLogInfo;
import com.brivitra.patientengagement.todo.models.response.NotificationSettingsResponse;
import com.brivitra.patientengagement.todo.models.response.PatientTasksResponse;
import com.brivitra.patientengagement.todo.models.response.SuccessResponse;
import com.brivitra.patientengagement.todo.models.response.TaskInstancesResponse;
import com.brivitra.patientengagement.todo.models.response.TaskProgressResponse;
import com.brivitra.patientengagement.todo.models.response.TasksResponse;
import com.brivitra.patientengagement.todo.models.response.TimeZonesResponse;
import com.brivitra.patientengagement.todo.models.response.ToDoChangesResponse;
import com.brivitra.patientengagement.todo.models.response.ToDoSettingsResponse;
import com.brivitra.patientengagement.todo.models.response.ToDoSummaryResponse;

import java.util.List;

/**
 * Declares the ToDo web service methods. Each of these methods returns an {@link IWebService}
 * that is run using {@link IWebService#run()}.
 */
public interface TodoService {

    @WebRequest
    IWebService<TimeZonesResponse> getTimeZoneList(@Context PatientContext context);

    /**
     * dailyDigestTimeUTC is passed as a String alongside the two boolean flags and the settings
     * object.
     */
    @WebRequest
    IWebService<SuccessResponse> putNotificationSettings(@Context PatientContext context, boolean receiveTaskReminders, boolean useDailyDigest, String dailyDigestTimeUTC, NotificationSettings setting);

    /**
     * Marks a change as viewed. isEncrypted is forwarded exactly as the caller passes it.
     */
    @WebRequest
    IWebService<SuccessResponse> putViewedToDoChange(@Context PatientContext context, String changeID, String changeDAT, boolean isEncrypted);

    /**
     * Takes the whole list of log entries in one request.
     */
    @WebRequest
    IWebService<SuccessResponse>  logTaskInstances(@Context PatientContext context, List<TaskInstanceLogInfo> taskInstanceLogInfoList);

    @WebRequest
    IWebService<SuccessResponse> putTimeZoneAlertSetting(@Context PatientContext context, boolean alertWhenTimeZoneDiffers);

    /**
     * The personalized time is passed as a String of seconds, not a number.
     */
    @WebRequest
    IWebService<SuccessResponse> putPersonalizedTime(@Context PatientContext context, String groupID, String personalizedTimeInSeconds);

    /**
     * action and resultFlag are forwarded unchanged from updateToDoItem and launchToDo. No range is
     * enforced on either.
     */
    @WebRequest
    IWebService<SuccessResponse> putTaskStatus(@Context PatientContext context, String taskProcessID, String taskInstant, int action, int resultFlag);

    @WebRequest
    IWebService<SuccessResponse> putNotificationTimeZoneSetting(@Context PatientContext context, String timeZoneTitle);

    @WebRequest
    IWebService<SuccessResponse> submitPatientCreatedTask(@Context PatientContext context, PatientCreatedTask task);

    @WebRequest
    IWebService<SuccessResponse> discontinuePatientCreatedTask(@Context PatientContext context, PatientCreatedTask task);

    /**
     * Paging values are passed straight through; no defaults or bounds are applied here.
     */
    @WebRequest
    IWebService<ToDoChangesResponse> getToDoChanges(@Context PatientContext context, int pageNumber, int pageSize);

    @WebRequest
    IWebService<NotificationSettingsResponse> getPersonalizedGroups(@Context PatientContext context);

    @WebRequest
    IWebService<TasksResponse> getPersistentTasks(@Context PatientContext context);

    /**
     * Unlike the other put calls, this returns TaskInstancesResponse rather than SuccessResponse.
     */
    @WebRequest
    IWebService<TaskInstancesResponse> putTaskInstances(@Context  PatientContext context, List<TaskCompletionResult> samplePayloads);

    /**
     * The list of event type strings is sent as given.
     */
    @WebRequest
    IWebService<ToDoSummaryResponse> getToDos(@Context PatientContext context, List<String> toDoEventTypes);

    @WebRequest
    IWebService<ToDoSettingsResponse> getNotificationSettings(@Context PatientContext context);

    /**
     * days is an int and clientDate a String supplied by the caller.
     */
    @WebRequest
    IWebService<TaskProgressResponse> getProgressData(@Context PatientContext context, int days, String clientDate);

    /**
     * Like getPersistentTasks, takes only the patient context.
     */
    @WebRequest
    IWebService<PatientTasksResponse> getPatientCreatedTasks(@Context PatientContext patientContext);
}
