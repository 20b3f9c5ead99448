package com.brivitra.patientengagement.todo.models;

import com.brivitra.patientengagement.testsupport.TestSession;

import java.util.Calendar;
import java.util.Date;

/**
 * Test scaffolding: small to-do server payloads, read with the app's own Gson.
 */
final class ToDoJson {

    private ToDoJson() {
    }

    /** A task with one instance due at the given time. DocType 0 is GENERIC, 1 is MAR. */
    static Task task(String taskId, int docType, Date due, int status, boolean actionable, String bucketJson) {
        // The JSON is built by plain concatenation with no escaping, so ids must not contain
        // quotes or backslashes. The id also serves as the title, and DocType is sent as a string
        // inside a Value object.
        String json = "{\"TaskID\":\"" + taskId + "\",\"DocType\":{\"Value\":\"" + docType + "\"},\"Title\":\"" + taskId + "\","
                + "\"TaskInstances\":[" + instanceJson(taskId + "-1", due, status, actionable, bucketJson) + "]}";
        // The app's own Gson reads the payload, so its field names and date adapters are
        // exercised.
        return TestSession.GSON.fromJson(json, Task.class);
    }

    static String instanceJson(String instant, Date due, int status, boolean actionable, String bucketJson) {
        // Dates go in the "/Date(millis)/" form. Each instance id is the task id plus "-1", and
        // the Bucket field is left out when no bucket is given.
        return "{\"DueTime\":\"/Date(" + due.getTime() + ")/\",\"TaskInstant\":\"" + instant + "\","
                + "\"TaskStatus\":{\"Value\":\"" + status + "\"},\"IsActionable\":" + actionable
                + (bucketJson == null ? "" : ",\"Bucket\":" + bucketJson) + "}";
    }

    /** A reminder group (bucket) with its default time of day. */
    static String bucketJson(int number, String title, Date defaultTime) {
        return "{\"Number\":" + number + ",\"Title\":\"" + title + "\",\"DefaultTime\":\"/Date(" + defaultTime.getTime() + ")/\"}";
    }

    /** The given day, counted from today, at the given hour in the device's time zone. */
    static Date day(int daysFromToday, int hour) {
        // The device's default zone decides what "today" and the hour mean.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The hour is fixed before the days are added. Adding to DATE keeps the same hour even
        // across a daylight-time change.
        calendar.add(Calendar.DATE, daysFromToday);
        return calendar.getTime();
    }
}
