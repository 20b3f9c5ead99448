package com.brivitra.patientengagement.todo.component;

import android.net.Uri;

import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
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

public class TodoWebServiceProvider {
    /**
     * Null until the first getInstance call. After that it keeps the same object for as long as
     * the class stays loaded.
     */
    private static TodoService instance;

    /**
     * Creates the implementation on the first call and returns that same object on every later
     * call. The implementation declares no fields, so one shared object carries no state from one
     * request to the next.
     */
    public static TodoService getInstance() {
        if(instance == null){
            instance = new TodoWebServiceImpl();
        }

        return instance;
    }

    /**
     * Each method creates a fresh WebService and fills it only from its own arguments and the
     * global providers. Because the class keeps nothing between calls, its methods can be called
     * in any order and any number of times.
     */
    private static class TodoWebServiceImpl implements TodoService
    {


        /**
         * Prepares a JSON request that sends a list of task instance log entries under the key
         * TaskInstances and parses the reply as a SuccessResponse. The steps below are repeated
         * almost word for word in every other method, so they are explained here in the most
         * detail.
         */
        @Override
        public IWebService<SuccessResponse> logTaskInstances(PatientContext patientContext, List<TaskInstanceLogInfo> TaskInstances)
        {
            // A new object on every call, so the headers and parameters set below can never end up
            // on another request.
            IWebService<SuccessResponse> ws = new WebService<SuccessResponse>(false);
            Uri.Builder uriBuilder = new Uri.Builder();
            // Starts as null so that, when no context is given, the blank checks below fall
            // through to the default provider.
            String webServiceURL = null;
            // The URL comes from the patient first, then the user, then the app-wide default. Each
            // later source is asked only when the earlier one gave a blank value, so a non-blank
            // patient URL always wins. For example, a patient that returns an empty string and a
            // user that returns a real URL give the user's URL.
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    webServiceURL = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                // The user's URL is consulted when the patient gave nothing usable, which includes
                // a null patient, and only when a user object is present.
                if (StringUtils.isBlank(webServiceURL) && patientContext.getUser() != null) {
                    webServiceURL = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            // Also reached when patientContext itself is null, so even a null context still gets a
            // base URL from the default provider.
            if (StringUtils.isBlank(webServiceURL))
            {
                webServiceURL = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }
            // The suffix is joined straight onto the base with no separator: a base ending in
            // 'svc' becomes 'svc_2018'. Only the path is set on the builder, and encodedPath does
            // not escape its input, so the whole base URL is carried as it was resolved.
            uriBuilder.encodedPath(webServiceURL + "_2018");
            // appendEncodedPath puts a slash before the new segment, so the path becomes
            // 'svc_2018/…'. When the patient implements IPEPatientIndex, its index replaces the
            // placeholder: an index of 7 gives 'svc_2018/7/logtaskinstances'. Otherwise, including
            // when the context is null, the literal text '{PatientIndex}/logtaskinstances' is
            // appended unchanged. Adding an empty string turns the index into text whatever its
            // type is.
            uriBuilder.appendEncodedPath(patientContext == null || !(patientContext.getPatient() instanceof IPEPatientIndex)? "{PatientIndex}/logtaskinstances" : "{PatientIndex}/logtaskinstances".replace("{PatientIndex}", ((IPEPatientIndex)patientContext.getPatient()).getPatientIndex()+""));
            // The built URI is turned into a string and stored, so any later use of uriBuilder
            // would not change the URL held by ws.
            ws.setUrl(uriBuilder.build().toString());
            ws.setUserAgent(UserAgentProvider.getInstance().getUserAgent());


            // Unlike the URL lookup above, these four lines call patientContext, its user and its
            // organization without null checks, so callers must pass a context that has both a
            // user and an organization. The user's token goes into the authorization value after a
            // fixed scheme word and a single space.
            ws.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            // Locale, device ID and website name go out as custom headers. The first two come from
            // the user and the last from the organization, not from the patient.
            ws.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            ws.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            ws.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());

            // The request processor decides how the parameters put on ws are encoded. This call
            // uses the JSON format; the read-only calls further down that take no arguments mostly
            // use the Get format instead.
            ws.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // The class given here must match the type parameter of ws, SuccessResponse in this
            // case, so that the parsed reply fits the declared result type. The patient context is
            // handed to the response processor as well.
            ws.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, SuccessResponse.class, patientContext));


            // The string key, not the Java parameter name, is what names the value for the request
            // processor. The list is stored as given, and an empty or null list is passed on
            // without any check here.
            ws.putParameter("TaskInstances", TaskInstances );

            // No request has been made yet; the caller decides when to run the returned object.
            return ws;
        }


        /**
         * Prepares a read of the patient's own created tasks and parses the reply as
         * PatientTasksResponse. It differs from the method above only in its suffix and operation
         * path, in using the Get request format and in adding no parameters.
         */
        @Override
        public IWebService<PatientTasksResponse> getPatientCreatedTasks(PatientContext patientContext)
        {
            IWebService<PatientTasksResponse> ws = new WebService<PatientTasksResponse>(false);
            Uri.Builder uriBuilder = new Uri.Builder();
            String webServiceURL = null;
            // This is the same patient, then user, then default lookup described in
            // logTaskInstances. Each method repeats its own copy, so any change to the lookup
            // order has to be made in every method.
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    webServiceURL = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(webServiceURL) && patientContext.getUser() != null) {
                    webServiceURL = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isBlank(webServiceURL))
            {
                webServiceURL = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }
            // Uses the '_2019' suffix. With a patient index of 7 the path ends in
            // 'svc_2019/7/getPatientCreatedTasks', keeping the camel case of the segment.
            uriBuilder.encodedPath(webServiceURL + "_2019");
            uriBuilder.appendEncodedPath(patientContext == null || !(patientContext.getPatient() instanceof IPEPatientIndex)? "{PatientIndex}/getPatientCreatedTasks" : "{PatientIndex}/getPatientCreatedTasks".replace("{PatientIndex}", ((IPEPatientIndex)patientContext.getPatient()).getPatientIndex()+""));
            ws.setUrl(uriBuilder.build().toString());
            ws.setUserAgent(UserAgentProvider.getInstance().getUserAgent());


            // The same header preconditions apply here: a null context, user or organization stops
            // the method at these lines.
            ws.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            ws.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            ws.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            ws.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());

            // The Get format goes together with an empty parameter set, because this method calls
            // putParameter nowhere.
            ws.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.Get));
            ws.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, PatientTasksResponse.class, patientContext));



            return ws;
        }


        /**
         * Prepares a JSON update that sends a group ID and a personalized time, both as strings,
         * and expects a SuccessResponse.
         */
        @Override
        public IWebService<SuccessResponse> putPersonalizedTime(PatientContext patientContext, String GroupID, String PersonalizedTimeInSeconds)
        {
            IWebService<SuccessResponse> ws = new WebService<SuccessResponse>(false);
            Uri.Builder uriBuilder = new Uri.Builder();
            String webServiceURL = null;
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    webServiceURL = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(webServiceURL) && patientContext.getUser() != null) {
                    webServiceURL = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isBlank(webServiceURL))
            {
                webServiceURL = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }
            // The '_2017' suffix gives a path such as 'svc_2017/7/putpersonalizedtime' for a
            // patient index of 7.
            uriBuilder.encodedPath(webServiceURL + "_2017");
            uriBuilder.appendEncodedPath(patientContext == null || !(patientContext.getPatient() instanceof IPEPatientIndex)? "{PatientIndex}/putpersonalizedtime" : "{PatientIndex}/putpersonalizedtime".replace("{PatientIndex}", ((IPEPatientIndex)patientContext.getPatient()).getPatientIndex()+""));
            ws.setUrl(uriBuilder.build().toString());
            ws.setUserAgent(UserAgentProvider.getInstance().getUserAgent());


            ws.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            ws.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            ws.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            ws.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());

            ws.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            ws.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, SuccessResponse.class, patientContext));


            // Both values are stored exactly as passed. The seconds value is neither parsed nor
            // range checked here, so a caller passing '3600' sends that text, and a non-numeric
            // string is passed on just the same.
            ws.putParameter("GroupID", GroupID );
            ws.putParameter("PersonalizedTimeInSeconds", PersonalizedTimeInSeconds );

            return ws;
        }


        /**
         * Prepares a request for the list of time zones and parses the reply as TimeZonesResponse.
         * It adds no parameters but still uses the JSON request format rather than Get.
         */
        @Override
        public IWebService<TimeZonesResponse> getTimeZoneList(PatientContext patientContext)
        {
            IWebService<TimeZonesResponse> ws = new WebService<TimeZonesResponse>(false);
            Uri.Builder uriBuilder = new Uri.Builder();
            String webServiceURL = null;
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    webServiceURL = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(webServiceURL) && patientContext.getUser() != null) {
                    webServiceURL = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isBlank(webServiceURL))
            {
                webServiceURL = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }
            // The '_2018' suffix is used here, the same as for the notification and time zone
            // setting updates further down.
            uriBuilder.encodedPath(webServiceURL + "_2018");
            uriBuilder.appendEncodedPath(patientContext == null || !(patientContext.getPatient() instanceof IPEPatientIndex)? "{PatientIndex}/gettimezonelist" : "{PatientIndex}/gettimezonelist".replace("{PatientIndex}", ((IPEPatientIndex)patientContext.getPatient()).getPatientIndex()+""));
            ws.setUrl(uriBuilder.build().toString());
            ws.setUserAgent(UserAgentProvider.getInstance().getUserAgent());


            ws.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            ws.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            ws.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            ws.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());

            // JSON is used here even though no parameters follow. Switching to Get would change
            // which processor builds the request, so treat this format as part of the call's
            // contract.
            ws.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            ws.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, TimeZonesResponse.class, patientContext));



            return ws;
        }


        /**
         * Prepares a JSON update of notification preferences and expects a SuccessResponse. It
         * sends two flags, a daily digest time string and a NotificationSettings object.
         */
        @Override
        public IWebService<SuccessResponse> putNotificationSettings(PatientContext patientContext, boolean ReceiveTaskReminders, boolean UseDailyDigest, String DailyDigestTimeUTC, NotificationSettings Setting)
        {
            IWebService<SuccessResponse> ws = new WebService<SuccessResponse>(false);
            Uri.Builder uriBuilder = new Uri.Builder();
            String webServiceURL = null;
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    webServiceURL = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(webServiceURL) && patientContext.getUser() != null) {
                    webServiceURL = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isBlank(webServiceURL))
            {
                webServiceURL = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }
            // The '_2018' suffix with the 'putnotificationsettings' segment, in lower case as
            // written.
            uriBuilder.encodedPath(webServiceURL + "_2018");
            uriBuilder.appendEncodedPath(patientContext == null || !(patientContext.getPatient() instanceof IPEPatientIndex)? "{PatientIndex}/putnotificationsettings" : "{PatientIndex}/putnotificationsettings".replace("{PatientIndex}", ((IPEPatientIndex)patientContext.getPatient()).getPatientIndex()+""));
            ws.setUrl(uriBuilder.build().toString());
            ws.setUserAgent(UserAgentProvider.getInstance().getUserAgent());


            ws.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            ws.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            ws.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            ws.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());

            ws.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            ws.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, SuccessResponse.class, patientContext));


            // All four keys go on the same request. DailyDigestTimeUTC is sent as the given text
            // and is not converted or validated here, and a null Setting object is stored without
            // complaint.
            ws.putParameter("ReceiveTaskReminders", ReceiveTaskReminders );
            ws.putParameter("UseDailyDigest", UseDailyDigest );
            ws.putParameter("DailyDigestTimeUTC", DailyDigestTimeUTC );
            ws.putParameter("Setting", Setting );

            return ws;
        }


        /**
         * Prepares a JSON update that marks one change as viewed and expects a SuccessResponse. It
         * sends a change ID, a ChangeDAT string and an IsEncrypted flag.
         */
        @Override
        public IWebService<SuccessResponse> putViewedToDoChange(PatientContext patientContext, String ChangeID, String ChangeDAT, boolean IsEncrypted)
        {
            IWebService<SuccessResponse> ws = new WebService<SuccessResponse>(false);
            Uri.Builder uriBuilder = new Uri.Builder();
            String webServiceURL = null;
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    webServiceURL = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(webServiceURL) && patientContext.getUser() != null) {
                    webServiceURL = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isBlank(webServiceURL))
            {
                webServiceURL = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }
            // Uses the '_2017' suffix together with the 'putviewedtodochange' segment.
            uriBuilder.encodedPath(webServiceURL + "_2017");
            uriBuilder.appendEncodedPath(patientContext == null || !(patientContext.getPatient() instanceof IPEPatientIndex)? "{PatientIndex}/putviewedtodochange" : "{PatientIndex}/putviewedtodochange".replace("{PatientIndex}", ((IPEPatientIndex)patientContext.getPatient()).getPatientIndex()+""));
            ws.setUrl(uriBuilder.build().toString());
            ws.setUserAgent(UserAgentProvider.getInstance().getUserAgent());


            ws.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            ws.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            ws.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            ws.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());

            ws.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            ws.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, SuccessResponse.class, patientContext));


            // ChangeID and ChangeDAT are sent as the given strings. IsEncrypted only travels
            // beside them as a flag; nothing in this method decodes or alters either ID.
            ws.putParameter("ChangeID", ChangeID );
            ws.putParameter("ChangeDAT", ChangeDAT );
            ws.putParameter("IsEncrypted", IsEncrypted );

            return ws;
        }


        /**
         * Prepares a JSON update of a single boolean setting, sent under the key
         * AlertWhenTimeZoneDiffers, and expects a SuccessResponse.
         */
        @Override
        public IWebService<SuccessResponse> putTimeZoneAlertSetting(PatientContext patientContext, boolean AlertWhenTimeZoneDiffers)
        {
            IWebService<SuccessResponse> ws = new WebService<SuccessResponse>(false);
            Uri.Builder uriBuilder = new Uri.Builder();
            String webServiceURL = null;
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    webServiceURL = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(webServiceURL) && patientContext.getUser() != null) {
                    webServiceURL = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isBlank(webServiceURL))
            {
                webServiceURL = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }
            // The '_2018' suffix; with a patient index of 7 the path ends in
            // '7/puttimezonealertsetting'.
            uriBuilder.encodedPath(webServiceURL + "_2018");
            uriBuilder.appendEncodedPath(patientContext == null || !(patientContext.getPatient() instanceof IPEPatientIndex)? "{PatientIndex}/puttimezonealertsetting" : "{PatientIndex}/puttimezonealertsetting".replace("{PatientIndex}", ((IPEPatientIndex)patientContext.getPatient()).getPatientIndex()+""));
            ws.setUrl(uriBuilder.build().toString());
            ws.setUserAgent(UserAgentProvider.getInstance().getUserAgent());


            ws.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            ws.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            ws.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            ws.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());

            ws.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            ws.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, SuccessResponse.class, patientContext));


            // The flag is passed through as given, so both true and false produce a parameter
            // entry.
            ws.putParameter("AlertWhenTimeZoneDiffers", AlertWhenTimeZoneDiffers );

            return ws;
        }


        /**
         * Prepares a JSON update of one task instance's status and expects a SuccessResponse. It
         * sends the task ID and instant as strings and two integer status codes.
         */
        @Override
        public IWebService<SuccessResponse> putTaskStatus(PatientContext patientContext, String TaskID, String TaskInstant, int Status, int EducationPointStatus)
        {
            IWebService<SuccessResponse> ws = new WebService<SuccessResponse>(false);
            Uri.Builder uriBuilder = new Uri.Builder();
            String webServiceURL = null;
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    webServiceURL = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(webServiceURL) && patientContext.getUser() != null) {
                    webServiceURL = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isBlank(webServiceURL))
            {
                webServiceURL = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }
            // The '_2017' suffix with the 'puttaskstatus' segment.
            uriBuilder.encodedPath(webServiceURL + "_2017");
            uriBuilder.appendEncodedPath(patientContext == null || !(patientContext.getPatient() instanceof IPEPatientIndex)? "{PatientIndex}/puttaskstatus" : "{PatientIndex}/puttaskstatus".replace("{PatientIndex}", ((IPEPatientIndex)patientContext.getPatient()).getPatientIndex()+""));
            ws.setUrl(uriBuilder.build().toString());
            ws.setUserAgent(UserAgentProvider.getInstance().getUserAgent());


            ws.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            ws.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            ws.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            ws.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());

            ws.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            ws.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, SuccessResponse.class, patientContext));


            // The integers are passed through unchanged. This method sets no allowed range for
            // Status or EducationPointStatus, so any int value, negative ones included, reaches
            // the request processor.
            ws.putParameter("TaskID", TaskID );
            ws.putParameter("TaskInstant", TaskInstant );
            ws.putParameter("Status", Status );
            ws.putParameter("EducationPointStatus", EducationPointStatus );

            return ws;
        }


        /**
         * Prepares a JSON request that sends a whole PatientCreatedTask object under the key Task
         * and expects a SuccessResponse. submitPatientCreatedTask below builds the same request
         * and differs only in its operation path.
         */
        @Override
        public IWebService<SuccessResponse> discontinuePatientCreatedTask(PatientContext patientContext, PatientCreatedTask Task)
        {
            IWebService<SuccessResponse> ws = new WebService<SuccessResponse>(false);
            Uri.Builder uriBuilder = new Uri.Builder();
            String webServiceURL = null;
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    webServiceURL = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(webServiceURL) && patientContext.getUser() != null) {
                    webServiceURL = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isBlank(webServiceURL))
            {
                webServiceURL = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }
            // The '_2019' suffix is shared with the other calls for patient created tasks and with
            // GetProgressData.
            uriBuilder.encodedPath(webServiceURL + "_2019");
            uriBuilder.appendEncodedPath(patientContext == null || !(patientContext.getPatient() instanceof IPEPatientIndex)? "{PatientIndex}/discontinuePatientCreatedTask" : "{PatientIndex}/discontinuePatientCreatedTask".replace("{PatientIndex}", ((IPEPatientIndex)patientContext.getPatient()).getPatientIndex()+""));
            ws.setUrl(uriBuilder.build().toString());
            ws.setUserAgent(UserAgentProvider.getInstance().getUserAgent());


            ws.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            ws.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            ws.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            ws.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());

            ws.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            ws.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, SuccessResponse.class, patientContext));


            // The task object is stored as given, and how its fields are written out is left to
            // the JSON request processor.
            ws.putParameter("Task", Task );

            return ws;
        }


        /**
         * Prepares a JSON update that stores one time zone title string and expects a
         * SuccessResponse.
         */
        @Override
        public IWebService<SuccessResponse> putNotificationTimeZoneSetting(PatientContext patientContext, String TimeZoneTitle)
        {
            IWebService<SuccessResponse> ws = new WebService<SuccessResponse>(false);
            Uri.Builder uriBuilder = new Uri.Builder();
            String webServiceURL = null;
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    webServiceURL = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(webServiceURL) && patientContext.getUser() != null) {
                    webServiceURL = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isBlank(webServiceURL))
            {
                webServiceURL = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }
            // The '_2018' suffix with the 'putnotificationtimezonesetting' segment.
            uriBuilder.encodedPath(webServiceURL + "_2018");
            uriBuilder.appendEncodedPath(patientContext == null || !(patientContext.getPatient() instanceof IPEPatientIndex)? "{PatientIndex}/putnotificationtimezonesetting" : "{PatientIndex}/putnotificationtimezonesetting".replace("{PatientIndex}", ((IPEPatientIndex)patientContext.getPatient()).getPatientIndex()+""));
            ws.setUrl(uriBuilder.build().toString());
            ws.setUserAgent(UserAgentProvider.getInstance().getUserAgent());


            ws.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            ws.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            ws.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            ws.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());

            ws.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            ws.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, SuccessResponse.class, patientContext));


            // The title is sent as plain text. This method does not check it against the list that
            // getTimeZoneList returns.
            ws.putParameter("TimeZoneTitle", TimeZoneTitle );

            return ws;
        }


        @Override
        public IWebService<ToDoChangesResponse> getToDoChanges(PatientContext patientContext, int ChangeCount, int TimeRange)
        {
            IWebService<ToDoChangesResponse> ws = new WebService<ToDoChangesResponse>(false);
            Uri.Builder uriBuilder = new Uri.Builder();
            String webServiceURL = null;
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    webServiceURL = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(webServiceURL) && patientContext.getUser() != null) {
                    webServiceURL = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isBlank(webServiceURL))
            {
                webServiceURL = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }
            // The '_2017' suffix with the 'gettodochanges' segment.
            uriBuilder.encodedPath(webServiceURL + "_2017");
            uriBuilder.appendEncodedPath(patientContext == null || !(patientContext.getPatient() instanceof IPEPatientIndex)? "{PatientIndex}/gettodochanges" : "{PatientIndex}/gettodochanges".replace("{PatientIndex}", ((IPEPatientIndex)patientContext.getPatient()).getPatientIndex()+""));
            ws.setUrl(uriBuilder.build().toString());
            ws.setUserAgent(UserAgentProvider.getInstance().getUserAgent());


            ws.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            ws.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            ws.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            ws.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());

            ws.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            ws.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, ToDoChangesResponse.class, patientContext));


            // Neither integer is checked here, so a count of zero or a negative range is passed
            // through as it is.
            ws.putParameter("ChangeCount", ChangeCount );
            ws.putParameter("TimeRange", TimeRange );

            return ws;
        }


        @Override
        public IWebService<NotificationSettingsResponse> getPersonalizedGroups(PatientContext patientContext)
        {
            IWebService<NotificationSettingsResponse> ws = new WebService<NotificationSettingsResponse>(false);
            Uri.Builder uriBuilder = new Uri.Builder();
            String webServiceURL = null;
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    webServiceURL = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(webServiceURL) && patientContext.getUser() != null) {
                    webServiceURL = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isBlank(webServiceURL))
            {
                webServiceURL = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }
            // The '_2017' suffix with the 'getpersonalizedgroups' segment.
            uriBuilder.encodedPath(webServiceURL + "_2017");
            uriBuilder.appendEncodedPath(patientContext == null || !(patientContext.getPatient() instanceof IPEPatientIndex)? "{PatientIndex}/getpersonalizedgroups" : "{PatientIndex}/getpersonalizedgroups".replace("{PatientIndex}", ((IPEPatientIndex)patientContext.getPatient()).getPatientIndex()+""));
            ws.setUrl(uriBuilder.build().toString());
            ws.setUserAgent(UserAgentProvider.getInstance().getUserAgent());


            ws.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            ws.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            ws.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            ws.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());

            ws.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.Get));
            ws.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, NotificationSettingsResponse.class, patientContext));



            return ws;
        }


        /**
         * Prepares a Get request with no parameters for persistent tasks and parses the reply as
         * TasksResponse.
         */
        @Override
        public IWebService<TasksResponse> getPersistentTasks(PatientContext patientContext)
        {
            IWebService<TasksResponse> ws = new WebService<TasksResponse>(false);
            Uri.Builder uriBuilder = new Uri.Builder();
            String webServiceURL = null;
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    webServiceURL = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(webServiceURL) && patientContext.getUser() != null) {
                    webServiceURL = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isBlank(webServiceURL))
            {
                webServiceURL = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }
            // This is the only method here that uses the '_2020' suffix, giving for example
            // 'svc_2020/7/getPersistentTasks'.
            uriBuilder.encodedPath(webServiceURL + "_2020");
            uriBuilder.appendEncodedPath(patientContext == null || !(patientContext.getPatient() instanceof IPEPatientIndex)? "{PatientIndex}/getPersistentTasks" : "{PatientIndex}/getPersistentTasks".replace("{PatientIndex}", ((IPEPatientIndex)patientContext.getPatient()).getPatientIndex()+""));
            ws.setUrl(uriBuilder.build().toString());
            ws.setUserAgent(UserAgentProvider.getInstance().getUserAgent());


            ws.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            ws.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            ws.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            ws.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());

            ws.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.Get));
            ws.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, TasksResponse.class, patientContext));



            return ws;
        }


        /**
         * Prepares a JSON request that sends a list of TaskCompletionResult under the key
         * TaskInstances. logTaskInstances uses the same key with a different element type and
         * path. This method expects a TaskInstancesResponse rather than a SuccessResponse.
         */
        @Override
        public IWebService<TaskInstancesResponse> putTaskInstances(PatientContext patientContext, List<TaskCompletionResult> TaskInstances)
        {
            IWebService<TaskInstancesResponse> ws = new WebService<TaskInstancesResponse>(false);
            Uri.Builder uriBuilder = new Uri.Builder();
            String webServiceURL = null;
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    webServiceURL = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(webServiceURL) && patientContext.getUser() != null) {
                    webServiceURL = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isBlank(webServiceURL))
            {
                webServiceURL = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }
            // The '_2018' suffix with the 'puttaskinstances' segment.
            uriBuilder.encodedPath(webServiceURL + "_2018");
            uriBuilder.appendEncodedPath(patientContext == null || !(patientContext.getPatient() instanceof IPEPatientIndex)? "{PatientIndex}/puttaskinstances" : "{PatientIndex}/puttaskinstances".replace("{PatientIndex}", ((IPEPatientIndex)patientContext.getPatient()).getPatientIndex()+""));
            ws.setUrl(uriBuilder.build().toString());
            ws.setUserAgent(UserAgentProvider.getInstance().getUserAgent());


            ws.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            ws.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            ws.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            ws.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());

            ws.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            ws.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, TaskInstancesResponse.class, patientContext));


            // The list is stored as given, so its element order is the order the caller built it
            // in.
            ws.putParameter("TaskInstances", TaskInstances );

            return ws;
        }


        @Override
        public IWebService<ToDoSummaryResponse> getToDos(PatientContext patientContext, List<String> ToDoEventTypes)
        {
            IWebService<ToDoSummaryResponse> ws = new WebService<ToDoSummaryResponse>(false);
            Uri.Builder uriBuilder = new Uri.Builder();
            String webServiceURL = null;
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    webServiceURL = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(webServiceURL) && patientContext.getUser() != null) {
                    webServiceURL = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isBlank(webServiceURL))
            {
                webServiceURL = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }
            // The '_2017' suffix with the 'gettodos' segment.
            uriBuilder.encodedPath(webServiceURL + "_2017");
            uriBuilder.appendEncodedPath(patientContext == null || !(patientContext.getPatient() instanceof IPEPatientIndex)? "{PatientIndex}/gettodos" : "{PatientIndex}/gettodos".replace("{PatientIndex}", ((IPEPatientIndex)patientContext.getPatient()).getPatientIndex()+""));
            ws.setUrl(uriBuilder.build().toString());
            ws.setUserAgent(UserAgentProvider.getInstance().getUserAgent());


            ws.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            ws.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            ws.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            ws.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());

            ws.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            ws.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, ToDoSummaryResponse.class, patientContext));


            // The list is put as given. An empty or null list is not replaced with a default here.
            ws.putParameter("ToDoEventTypes", ToDoEventTypes );

            return ws;
        }


        @Override
        public IWebService<ToDoSettingsResponse> getNotificationSettings(PatientContext patientContext)
        {
            IWebService<ToDoSettingsResponse> ws = new WebService<ToDoSettingsResponse>(false);
            Uri.Builder uriBuilder = new Uri.Builder();
            String webServiceURL = null;
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    webServiceURL = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(webServiceURL) && patientContext.getUser() != null) {
                    webServiceURL = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isBlank(webServiceURL))
            {
                webServiceURL = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }
            // The '_2018' suffix with the 'getnotificationsettings' segment.
            uriBuilder.encodedPath(webServiceURL + "_2018");
            uriBuilder.appendEncodedPath(patientContext == null || !(patientContext.getPatient() instanceof IPEPatientIndex)? "{PatientIndex}/getnotificationsettings" : "{PatientIndex}/getnotificationsettings".replace("{PatientIndex}", ((IPEPatientIndex)patientContext.getPatient()).getPatientIndex()+""));
            ws.setUrl(uriBuilder.build().toString());
            ws.setUserAgent(UserAgentProvider.getInstance().getUserAgent());


            ws.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            ws.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            ws.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            ws.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());

            ws.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            ws.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, ToDoSettingsResponse.class, patientContext));



            return ws;
        }


        /**
         * Prepares a JSON request with a day count and a client date string, and parses the reply
         * as TaskProgressResponse.
         */
        @Override
        public IWebService<TaskProgressResponse> getProgressData(PatientContext patientContext, int Days, String ClientDate)
        {
            IWebService<TaskProgressResponse> ws = new WebService<TaskProgressResponse>(false);
            Uri.Builder uriBuilder = new Uri.Builder();
            String webServiceURL = null;
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    webServiceURL = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(webServiceURL) && patientContext.getUser() != null) {
                    webServiceURL = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isBlank(webServiceURL))
            {
                webServiceURL = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }
            uriBuilder.encodedPath(webServiceURL + "_2019");
            // This segment starts with a capital letter, 'GetProgressData', and is sent exactly as
            // written. Changing its case changes the requested URL.
            uriBuilder.appendEncodedPath(patientContext == null || !(patientContext.getPatient() instanceof IPEPatientIndex)? "{PatientIndex}/GetProgressData" : "{PatientIndex}/GetProgressData".replace("{PatientIndex}", ((IPEPatientIndex)patientContext.getPatient()).getPatientIndex()+""));
            ws.setUrl(uriBuilder.build().toString());
            ws.setUserAgent(UserAgentProvider.getInstance().getUserAgent());


            ws.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            ws.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            ws.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            ws.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());

            ws.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            ws.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, TaskProgressResponse.class, patientContext));


            // Days is sent as an int and ClientDate as unparsed text. Neither is validated here,
            // so a Days value of 0 or a badly formed date reaches the processor unchanged.
            ws.putParameter("Days", Days );
            ws.putParameter("ClientDate", ClientDate );

            return ws;
        }


        /**
         * Prepares a JSON request that sends a PatientCreatedTask under the key Task and expects a
         * SuccessResponse. Apart from the 'submitPatientCreatedTask' path segment, it is built
         * exactly like discontinuePatientCreatedTask.
         */
        @Override
        public IWebService<SuccessResponse> submitPatientCreatedTask(PatientContext patientContext, PatientCreatedTask Task)
        {
            IWebService<SuccessResponse> ws = new WebService<SuccessResponse>(false);
            Uri.Builder uriBuilder = new Uri.Builder();
            String webServiceURL = null;
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    webServiceURL = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(webServiceURL) && patientContext.getUser() != null) {
                    webServiceURL = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isBlank(webServiceURL))
            {
                webServiceURL = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }
            // The '_2019' suffix; with a patient index of 7 the path ends in
            // 'svc_2019/7/submitPatientCreatedTask'.
            uriBuilder.encodedPath(webServiceURL + "_2019");
            uriBuilder.appendEncodedPath(patientContext == null || !(patientContext.getPatient() instanceof IPEPatientIndex)? "{PatientIndex}/submitPatientCreatedTask" : "{PatientIndex}/submitPatientCreatedTask".replace("{PatientIndex}", ((IPEPatientIndex)patientContext.getPatient()).getPatientIndex()+""));
            ws.setUrl(uriBuilder.build().toString());
            ws.setUserAgent(UserAgentProvider.getInstance().getUserAgent());


            ws.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            ws.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            ws.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            ws.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());

            ws.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            ws.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, SuccessResponse.class, patientContext));


            // The key 'Task' is the same one the discontinue call uses, so both operations send
            // the task object under the same name.
            ws.putParameter("Task", Task );

            return ws;
        }

    }


}
