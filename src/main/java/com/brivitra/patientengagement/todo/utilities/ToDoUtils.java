/*
 * Provides the to-do module's shared static helpers. Permission checks read security points from
 * either the selected patient or the signed-in user, depending on whether the patient context has
 * switched, and the combined checks add organization feature flags on top. Display helpers build
 * text for appointments, e-visits, health advisories, medications, reminder groups and recurrences
 * from string resources and the organization's custom strings, found through ContextProvider.
 * Other helpers convert reminder times between zones, encode dates in parcels, tint drawables, and
 * collect the task instances whose rows are fully on screen in a RecyclerView. No state is kept
 * between calls.
 */
package com.brivitra.patientengagement.todo.utilities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Parcel;
import android.util.MutableInt;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.Appointment;
import com.brivitra.patientengagement.todo.models.CellConfig;
import com.brivitra.patientengagement.todo.models.EVisit;
import com.brivitra.patientengagement.todo.models.HealthAdvisory;
import com.brivitra.patientengagement.todo.models.Medication;
import com.brivitra.patientengagement.todo.models.MedsBucketTask;
import com.brivitra.patientengagement.todo.models.MedsGroupTask;
import com.brivitra.patientengagement.todo.models.NotificationGroup;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;
import com.brivitra.patientengagement.todo.models.PatientFriendlyName;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskGroup;
import com.brivitra.patientengagement.todo.models.TaskInfo;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TimeZoneInfo;
import com.brivitra.patientengagement.todo.tasks.ToDoRecycleAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds only static methods and static nested helper classes, so callers never need an instance.
 */
public class ToDoUtils {

    /**
     * Each single-point check like this one delegates to hasSecurityPoint, so it follows the same
     * patient-versus-user choice and returns false for a null context.
     */
    public static boolean canViewHealthReminderSchedule(@NonNull PatientContext patientContext) {
        return hasSecurityPoint(patientContext, "HEALTHREMINDERSCHEDULE");
    }

    public static boolean canViewAppointmentReview(@NonNull PatientContext patientContext) {
        return hasSecurityPoint(patientContext, "APPTREVIEW");
    }

    public static boolean canViewHealthReminders(@NonNull PatientContext patientContext) {
        return hasSecurityPoint(patientContext, "HEALTHREMINDERS");
    }

    /**
     * Checks if the user has the security point for viewing the list of assigned tasks.
     * IMPORTANT:Do not use this method directly to check permissions for creating Patient Created Tasks
     * use canCreatePatientCreatedTask() instead.
     *
     * @param patientContext
     * @return true if the user has security point for viewing assigned tasks list (permissions)
     */
    public static boolean canViewAssignedTaskList(@NonNull PatientContext patientContext) {
        return hasSecurityPoint(patientContext, "ASSIGNEDTASKS");
    }

    /**
     * Checks the same security point as canViewAssignedTaskList, so both methods give the same
     * answer for any context.
     */
    public static boolean canViewAssignedTasks(@NonNull PatientContext patientContext) {
        return hasSecurityPoint(patientContext, "ASSIGNEDTASKS");
    }

    /**
     * Looks up the component registered under the MyChartRef key and asks it to reset with the
     * given context; the returned API is used without a null check.
     */
    public static void openMyChartRef(@NonNull Context context) {
        ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class).resetMyChartRef(context);
    }

    /**
     * Checks if the org supports task type notifications
     *
     * @param patientContext
     * @return boolean whether the org supports task type notifications
     */
    public static boolean hasMyc3TaskTypeNotifications(@Nullable PatientContext patientContext) {
        // Short-circuits so that a null context or a null organization yields false before the
        // feature lookup is reached.
        return patientContext != null &&
                patientContext.getOrganization() != null &&
                patientContext.getOrganization().supportsFeature(SupportedFeature.MYC3_TASK_TYPE_NOTIFICATIONS);
    }

    /**
     * Returns a boolean indicating whether the specified view is fully contained within the specified parent view.
     *
     * @param view
     * @param parent
     */
    private static boolean isViewFullyVisible(View view, View parent) {
        // The parent's drawing rect is its visible area in its own coordinates, and it includes
        // the current scroll offset.
        Rect scrollBounds = new Rect();
        parent.getDrawingRect(scrollBounds);

        // A hidden or unmeasured view, or an unmeasured parent, counts as not visible, so a
        // zero-height row cannot pass the containment test by default.
        if (view.getVisibility() != View.VISIBLE || view.getHeight() == 0 || parent.getHeight() == 0) {
            return false;
        }

        // getY is the child's position inside the parent, including translation. For example, with
        // a visible area from 0 to 800, a view at y 750 that is 100 tall ends at 850 and is
        // rejected.
        float top = view.getY();
        float bottom = top + view.getHeight();

        return scrollBounds.top <= top && scrollBounds.bottom >= bottom;
    }

    /**
     * Creation needs two things: a view permission, chosen by the organization's feature flag, and
     * organization support for patient-created tasks. A null context or a null organization gives
     * false.
     */
    public static boolean canCreatePatientCreatedTask(@NonNull PatientContext patientContext) {
        boolean canCreate = false;
        if (patientContext != null) {
            IPEOrganization organization = patientContext.getOrganization();
            if (organization != null) {

                //First we should check that the user can view the tasks list
                boolean canView = organization.supportsFeature(SupportedFeature.TO_DO_PATIENT_CREATED_TASK_SECURITY_POINTS)
                        ? hasSecurityPoint(patientContext, "PATIENTCREATEDTASKSVIEW")
                        : canViewAssignedTaskList(patientContext);

                //Then we should check that the current patient can view patient created tasks.
                if (canView && organization.supportsFeature(SupportedFeature.PATIENT_CREATED_TASK)) {
                    canCreate = true;
                }
            }
        }
        return canCreate;
    }


    /**
     * Reads one long written by writeDate, where -1 stands for a null date. Reads must follow the
     * same order as the writes into the parcel, or later fields are misread.
     */
    public static Date readDate(Parcel in) {
        long date = in.readLong();
        return date != -1 ? new Date(date) : null;
    }

    public static void writeDate(Parcel out, Date date) {
        if (date != null) {
            out.writeLong(date.getTime());
        } else {
            // A null date is stored as -1 so that readDate can return null for it.
            out.writeLong(-1);
        }
    }

    /**
     * Does nothing when there is no activity, so callers may pass one that is already gone.
     */
    public static void showServerErrorToast(Activity activity) {
        if (activity != null) {
            ToastUtil.makeText(activity, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    public static class AppointmentUtils {
        /**
         * Depends only on the organization's panel-appointment feature; no security point is
         * consulted. A null context or organization gives false.
         */
        public static boolean canViewPanelAppointments(PatientContext patientContext) {
            boolean canView = false;
            if (patientContext != null) {
                IPEOrganization organization = patientContext.getOrganization();
                if (organization != null) {
                    //First we should check if the patient supports viewing panel appointments
                    if (organization.supportsFeature(SupportedFeature.PANEL_APPOINTMENTS)) {
                        canView = true;
                    }
                }
            }

            return canView;
        }

        public static boolean isPlainAppointment(@NonNull Appointment appointment) {
            // An appointment is plain only when it is neither an e-visit nor on-demand.
            return !(appointment.hasEVisit() || appointment.isOnDemand());
        }

        /**
         * Getter for an Appointment's provider name to display in the ui.
         *
         * @param patientContext
         * @param appointment
         * @return the display provider name for the given appointment.
         */
        public static String getAppointmentProviderName(PatientContext patientContext, Appointment appointment) {
            // An appointment with component appointments (a panel) shows its department name
            // instead of a provider.
            if (appointment == null || appointment.getComponentCount() != 0) {
                return appointment.getDepartmentName();
            } else if (appointment.getPrimaryProvider() != null && appointment.getPrimaryProvider().getName() != null) {
                return appointment.getPrimaryProvider().getName();
            } else if (!canViewPanelAppointments(patientContext) && appointment.getProvider() != null) {
                //If panel appointments are not supported then we should return the single summary provider
                return appointment.getProvider().getName();
            }
            // Returns null when no branch supplies a name, for example when panel appointments are
            // supported and no primary provider name exists.
            return null;
        }

        /**
         * Getter for the appointment time, with the time zone label when one applies.
         *
         * @param context
         * @param appt
         * @return appointment time used in the UI.
         */
        public static CharSequence getAppointmentTimeWithZone(@NonNull Context context, Appointment appt) {
            // Returns the bare time when the zone label is empty, which happens whenever the
            // appointment's zone matches the device's; otherwise the time and label are combined
            // by a formatted resource string.
            Pair<String, String> apptTimeDisplay = getAppointmentTimeDisplay(context, appt);
            if (apptTimeDisplay.second.length() == 0) {
                return apptTimeDisplay.first;
            }
            return context.getString(R.string.wp_futureappointment_appointment_time_with_time_zone, apptTimeDisplay.first, apptTimeDisplay.second);
        }

        /**
         * Returns the display time as first and a zone label as second. The label stays empty
         * except for scheduled appointments whose zone differs from the device default. On-demand
         * appointments are checked before e-visits, so an appointment that is both shows the
         * on-demand text.
         */
        public static Pair<String, String> getAppointmentTimeDisplay(@NonNull Context context, Appointment appt) {
            String time;
            String timeZoneLabel = "";
            if (appt.isOnDemand()) {
                time = context.getString(R.string.wp_futureappointment_time_ondemand);
            } else if (appt.hasEVisit()) {
                EVisit eVisit = appt.getEVisit();
                // The e-visit name comes from the organization's custom string when an
                // organization is present, otherwise from the default resource.
                IPEOrganization org = ContextProvider.getInstance().getOrganizationContext().getOrganization();
                String evisitName = org != null ? org.getCustomString(context, IPEOrganization.OrganizationCustomString.EVISIT_NAME)
                        : context.getString(R.string.wp_futureappointment_evisit_name);
                // A provider-initiated e-visit shows no time unless its check-in is in progress;
                // buildEVisitTitle uses the same condition to pick its title.
                if (eVisit.isProviderInitiated() && appt.getCheckInStatus() != Appointment.ECheckInStatus.IN_PROGRESS) {
                    time = "";
                } else {
                    time = context.getString(R.string.wp_futureappointment_time_evisit, evisitName);
                }
            } else {
                // Appointments flagged to show only arrival time display the arrival date instead
                // of the scheduled time.
                Date displayDate = appt.isShowOnlyArrivalTime() ? appt.getArrivalDate() : appt.getDateTime();
                TimeZone tz = appt.getDefaultTimeZone();
                if (tz != null) {
                    // Telemedicine appointments are formatted in the device zone, and all other
                    // appointments in their own zone.
                    TimeZone displayZone = appt.isTelemedicine() ? TimeZone.getDefault() : tz;
                    time = DateUtil.formatDateInTimeZone(displayDate, DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES, displayZone);
                    // The label is compared against the appointment's zone, not the display zone,
                    // so a telemedicine appointment in another zone still gets a label;
                    // getTimeZoneLabel then names the device zone for it.
                    if (!TimeZone.getDefault().equals(tz)) {
                        timeZoneLabel = getTimeZoneLabel(appt, displayDate);
                    }
                } else {
                    // Without an appointment zone, the date is formatted by DateUtil without an
                    // explicit zone and no label is added.
                    time = DateUtil.formatDate(displayDate, DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES);
                }
            }
            return new Pair<>(time, timeZoneLabel);
        }
    }

    /**
     * Picks the same zone that getAppointmentTimeDisplay uses for display, falling back to the
     * device zone, and returns its short name in the app's locale.
     */
    static String getTimeZoneLabel(@NonNull Appointment appt, Date apptDate) {
        TimeZone tz;
        if (appt.isTelemedicine()) {
            //Telemedicine appointments use the device's current time zone.
            tz = TimeZone.getDefault();
        } else {
            tz = appt.getDefaultTimeZone();
        }
        if (tz == null) {
            tz = TimeZone.getDefault();
        }
        // Daylight time is checked at the appointment instant, not the current time. For example,
        // a January appointment in a northern zone gets the standard-time short name even when
        // viewed in July.
        boolean isDst = tz.useDaylightTime() && tz.inDaylightTime(apptDate);
        return tz.getDisplayName(isDst, TimeZone.SHORT, LocaleUtil.getMyChartLocale());
    }

    public static String getTaskTitle(@NonNull CellConfig.ReminderItem reminderItem, @NonNull Context context, @NonNull PatientContext patientContext) {
        // Delegates to getItemTitle with the reminder's underlying task object.
        return getItemTitle(reminderItem.getTask(), context, patientContext);
    }

    /**
     * Chooses the title by the runtime type of the item; any other type gives an empty string
     * rather than null.
     */
    public static String getItemTitle(@NonNull Object task, @NonNull Context context, @NonNull PatientContext patientContext) {
        if (task instanceof Appointment) {
            return ToDoUtils.getAppointmentTitle((Appointment) task, context);
        } else if (task instanceof HealthAdvisory) {
            return ((HealthAdvisory) task).getName();
        } else if (task instanceof TaskInstance) {
            TaskInstance taskInstance = (TaskInstance) task;
            // Medication (MAR) tasks show the medication's display name, which may come from
            // friendly names, instead of the task title.
            if (taskInstance.getTaskDocType() == Task.TaskDocType.MAR) {
                return MedicationNameUtils.getMedicationDisplayName(taskInstance.getTaskInfo().getMedication(), context, patientContext);
            } else {
                return taskInstance.getTaskInfo().getTitle();
            }
        } else if (task instanceof MedsBucketTask) {
            return context.getString(R.string.wp_todo_medscoach_medsbucket_title);
        } else if (task instanceof MedsGroupTask) {
            return((MedsGroupTask) task).getDisplayTitle(context);
        }
        return "";
    }

    /**
     * Without a notification group, or with group number 0, the result is a plain shift by the
     * difference between the two zones' offsets. Otherwise it keeps the calendar day of the
     * reminder, as seen in the device zone, and takes the time of day from the group's time.
     * Offsets are added straight to millisecond times.
     */
    public static Date computeReminderTime(@Nullable Date reminderTime, @Nullable NotificationGroup notificationGroup, @NonNull TimeZoneInfo fromZone, @NonNull TimeZoneInfo toZone) {
        if (reminderTime == null) {
            return null;
        }
        if (notificationGroup == null || notificationGroup.getNumber() == 0) {
            // For example, with a fromZone offset of 3,600,000 and a toZone offset of 0, the
            // result is one hour after reminderTime.
            return new Date(reminderTime.getTime() + fromZone.getUtcOffset() - toZone.getUtcOffset());
        }
        // Shifts the reminder into the device zone and truncates it to the start of that day, so
        // only its date survives.
        Date timeWithoutDateInDesiredZone = new Date(reminderTime.getTime() + fromZone.getUtcOffset() - ToDoUtils.currentZonedTime().getUtcOffset());
        timeWithoutDateInDesiredZone = DateUtil.startOfDay(timeWithoutDateInDesiredZone);

        // A personalized group time takes precedence over the group's default time.
        Date dateINWSTtime = notificationGroup.getPersonalizedTime() != null ? notificationGroup.getPersonalizedTime() : notificationGroup.getDefaultTime();
        // Uses a fixed US-locale pattern so that parsing does not depend on the device locale; a
        // parse failure falls back to the current time as the reference.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
        Date referenceDate;
        try {
            referenceDate = format.parse("1840-12-31T00:00:00+0000");
        } catch (ParseException e) {
            referenceDate = new Date();
        }

        // Removes the device zone's offset as evaluated for the reference date, not for today,
        // since zonedTimeOf builds its TimeZoneInfo with that date.
        dateINWSTtime = new Date(dateINWSTtime.getTime() - ToDoUtils.zonedTimeOf(referenceDate).getUtcOffset());
        Date timeWithoutdateINWSTtime = DateUtil.startOfDay(dateINWSTtime);
        // Gives milliseconds since the start of the group time's day, corrected from the target
        // zone to the device zone. For example, 08:30 gives 30,600,000, and the two offset terms
        // cancel when toZone equals the device zone.
        Long timeOfday = dateINWSTtime.getTime() - timeWithoutdateINWSTtime.getTime() - toZone.getUtcOffset() + ToDoUtils.currentZonedTime().getUtcOffset();

        // Adds that time of day to the start of the reminder's day to get the final instant.
        return new Date(timeWithoutDateInDesiredZone.getTime() + timeOfday);
    }

    /**
     * Builds a new TimeZoneInfo from the device's default zone on every call, so a change of
     * device zone is seen at once.
     */
    public static TimeZoneInfo currentZonedTime() {
        return new TimeZoneInfo(TimeZone.getDefault().getID());
    }

    /**
     * Like currentZonedTime, but passes the given date so the offset is taken for that date.
     */
    protected static TimeZoneInfo zonedTimeOf(Date reference) {
        return new TimeZoneInfo(TimeZone.getDefault().getID(), reference);
    }

    /**
     * Takes the current date and replaces only its hour and minute. For example, 30,600 seconds
     * gives 8 hours and 30 minutes. With a lenient Calendar, 90,000 seconds sets hour 25, which
     * rolls to 01:00 the next day.
     */
    public static Date dateFromSecondsOfDay(int seconds) {
        Calendar calendar = Calendar.getInstance();
        int hours = seconds / (60 * 60);
        int minutes = (seconds % (60 * 60)) / 60;
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        return calendar.getTime();
    }

    /**
     * Maps a released group number to its localized label. An unknown number falls back to the
     * group's own title, and a null group gives an empty string.
     */
    public static String getNotificationGroupLabel(@Nullable NotificationGroup to, Context context) {
        if (to == null) {
            return "";
        }

        if (NotificationGroup.ReleasedGroups.MORNING.getId() == to.getNumber()) {
            return context.getString(R.string.wp_todo_reminder_group_morning);
        } else if (NotificationGroup.ReleasedGroups.MIDDAY.getId() == to.getNumber()) {
            return context.getString(R.string.wp_todo_reminder_group_midday);
        } else if (NotificationGroup.ReleasedGroups.AFTERNOON.getId() == to.getNumber()) {
            return context.getString(R.string.wp_todo_reminder_group_afternoon);
        } else if (NotificationGroup.ReleasedGroups.EVENING.getId() == to.getNumber()) {
            return context.getString(R.string.wp_todo_reminder_group_evening);
        } else if (NotificationGroup.ReleasedGroups.BEDTIME.getId() == to.getNumber()) {
            return context.getString(R.string.wp_todo_reminder_group_bedtime);
        } else if (NotificationGroup.ReleasedGroups.AS_NEEDED.getId() == to.getNumber()) {
            return context.getString(R.string.wp_todo_reminder_group_as_needed);
        } else if (NotificationGroup.ReleasedGroups.ANYTIME.getId() == to.getNumber()) {
            return context.getString(R.string.wp_todo_reminder_group_byendofday);
        } else if (NotificationGroup.ReleasedGroups.OTHER.getId() == to.getNumber()) {
            return context.getString(R.string.wp_todo_reminder_group_other);
        }

        return to.getTitle();
    }

    /**
     * Fills caller-owned output holders instead of returning a value. Status and date are always
     * cleared first, but the title is cleared only on the update path, and color is left untouched
     * on the update path and in the default case. Callers should preset color and title.
     */
    public static void buildHealthAdvisoryStatus(HealthAdvisory advisory, Context context, StringBuilder status, StringBuilder date, MutableInt color, StringBuilder title) {
        status.setLength(0);
        date.setLength(0);

        String dueDateOverride = advisory.getDueDateOverride();
        HealthAdvisory.Status advisoryStatus = advisory.getStatus();

        // A pending update takes precedence over every due-state branch, and its date is the
        // update date.
        if (advisory.getUpdateInformation() != null && advisory.getUpdateInformation().hasUpdate()) {
            title.setLength(0);
            date.append(DateUtil.formatDate(advisory.getUpdateInformation().getUpdateDate(), DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));

            if (!StringUtils.isBlank(date)) {
                status.append(context.getString(R.string.wp_todo_healthAdvisory_last_submitted, date));
            } else {
                // When the update date formats as blank, the status is left empty instead of
                // holding a sentence with no date.
                status.setLength(0);
            }

        } else if (!StringUtils.isBlank(dueDateOverride) && (advisoryStatus == HealthAdvisory.Status.OVERDUE || advisoryStatus == HealthAdvisory.Status.DUE)) {
            // A due-date override replaces the computed status text only for overdue or due
            // advisories.
            status.append(advisory.getDueDateOverride());
            // The literal "<blank>" override, compared without case, means show no status text,
            // while the color is still set below.
            if (status.toString().equalsIgnoreCase("<blank>")) {
                status.setLength(0);
            }

            if (advisoryStatus == HealthAdvisory.Status.OVERDUE) {
                color.value = R.color.wp_HealthAdvisory_Overdue;
            } else {
                color.value = R.color.wp_HealthAdvisory_Due;
            }
        } else {
            // Each case picks a color and a date source (due, postponed or last-done date), then
            // uses the "on/until/since" sentence when the date formats to something and a dateless
            // sentence otherwise.
            switch (advisoryStatus) {
                case OVERDUE:
                    color.value = R.color.wp_HealthAdvisory_Overdue;
                    date.append(DateUtil.formatDate(advisory.getDueDate(), DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));

                    // An overdue advisory with no due date falls back to the not-due-yet text.
                    if (StringUtils.isBlank(date)) {
                        status.append(context.getString(R.string.wp_todo_healthAdvisory_not_due_yet));
                    } else {
                        status.append(context.getString(R.string.wp_todo_healthAdvisory_overdue_since, date));
                    }
                    break;
                case DUE:
                    color.value = R.color.wp_HealthAdvisory_Due;
                    date.append(DateUtil.formatDate(advisory.getDueDate(), DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));

                    // A due advisory with no due date gets no status text at all, unlike the other
                    // cases.
                    if (!StringUtils.isBlank(date)) {
                        status.append(context.getString(R.string.wp_todo_healthAdvisory_due_since, date));
                    }
                    break;
                case DUE_SOON:
                    color.value = R.color.wp_HealthAdvisory_DueSoon;
                    date.append(DateUtil.formatDate(advisory.getDueDate(), DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));

                    if (StringUtils.isBlank(date)) {
                        status.append(context.getString(R.string.wp_todo_healthAdvisory_due_soon));
                    } else {
                        status.append(context.getString(R.string.wp_todo_healthAdvisory_due_on, date));
                    }
                    break;
                case POSTPONED:
                    color.value = R.color.wp_HealthAdvisory_Postponed;
                    date.append(DateUtil.formatDate(advisory.getPostponedDate(), DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));

                    if (StringUtils.isBlank(date)) {
                        status.append(context.getString(R.string.wp_todo_healthAdvisory_postponed));
                    } else {
                        status.append(context.getString(R.string.wp_todo_healthAdvisory_postponed_until, date));
                    }
                    break;
                case NOT_DUE:
                    color.value = R.color.wp_HealthAdvisory_NotDue;
                    date.append(DateUtil.formatDate(advisory.getDueDate(), DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));

                    if (StringUtils.isBlank(date)) {
                        status.append(context.getString(R.string.wp_todo_healthAdvisory_not_due));
                    } else {
                        status.append(context.getString(R.string.wp_todo_healthAdvisory_not_due_until, date));
                    }
                    break;
                case ADDRESSED:
                    color.value = R.color.wp_HealthAdvisory_Addressed;
                    date.append(DateUtil.formatDate(advisory.getLastDoneDate(), DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));

                    if (StringUtils.isBlank(date)) {
                        status.append(context.getString(R.string.wp_todo_healthAdvisory_addressed));
                    } else {
                        status.append(context.getString(R.string.wp_todo_healthAdvisory_addressed_on, date));
                    }
                    break;
                case COMPLETED:
                    color.value = R.color.wp_HealthAdvisory_Completed;
                    date.append(DateUtil.formatDate(advisory.getLastDoneDate(), DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));

                    if (StringUtils.isBlank(date)) {
                        status.append(context.getString(R.string.wp_todo_healthAdvisory_completed));
                    } else {
                        status.append(context.getString(R.string.wp_todo_healthAdvisory_completed_on, date));
                    }
                    break;
                // Aged-out and excluded advisories share one color and the plain not-due text, and
                // no date is written.
                case AGED_OUT:
                case EXCLUDED:
                    color.value = R.color.wp_HealthAdvisory_NeverDue;
                    status.append(context.getString(R.string.wp_todo_healthAdvisory_not_due));
                    break;
                // Any other status shows the server's status text when it is not blank, and no
                // color is set.
                default:
                    if (!StringUtils.isBlank(advisory.getStatusText())) {
                        status.append(advisory.getStatusText());
                    }
                    break;
            }
        }
    }

    /**
     * Returns an empty string unless a last-done date exists. Addressed and completed advisories
     * are skipped because buildHealthAdvisoryStatus already puts the last-done date in their
     * status.
     */
    public static String getLastDoneText(HealthAdvisory advisory, Context context) {
        String lastDoneDateText = "";

        HealthAdvisory.Status advisoryStatus = advisory.getStatus();

        if (advisory.getLastDoneDate() != null && advisoryStatus != HealthAdvisory.Status.ADDRESSED && advisoryStatus != HealthAdvisory.Status.COMPLETED) {
            lastDoneDateText = context.getString(R.string.wp_todo_healthAdvisory_last_done_on, DateUtil.formatDate(advisory.getLastDoneDate(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR));
        }

        return lastDoneDateText;
    }

    /**
     * Builds an e-visit title from the organization's e-visit name and the visit reason, chosen by
     * the e-visit status.
     */
    private static String buildEVisitTitle(Appointment appointment, Context context) {
        EVisit eVisit = appointment.getEVisit();
        String reason = eVisit.getReasonForVisit();
        IPEOrganization org = ContextProvider.getInstance().getOrganizationContext().getOrganization();
        String evisitName;
        if (org != null) {
            evisitName = org.getCustomString(context, IPEOrganization.OrganizationCustomString.EVISIT_NAME);
        } else {
            evisitName = context.getString(R.string.wp_futureappointment_evisit_name);
        }
        // The status is computed with a flag telling whether check-in has completed.
        switch (eVisit.getEVisitStatus(appointment.getCheckInStatus() == Appointment.ECheckInStatus.COMPLETED)) {
            case NEW_MESSAGE:
                return context.getString(R.string.wp_todo_evisit_unread_response, evisitName, reason);
            case SUBMITTED:
            case UNDER_REVIEW:
            case READ_MESSAGE:
            case DELETED_RESPONSE:
                return context.getString(R.string.wp_todo_evisit_submitted, evisitName, reason);
            default:
                //provider initiated visits use their own title unless the check in is in progress
                if (eVisit.isProviderInitiated() && appointment.getCheckInStatus() != Appointment.ECheckInStatus.IN_PROGRESS) {
                    return context.getString(R.string.wp_todo_evisit_pinit, evisitName, reason);
                } else {
                    return context.getString(R.string.wp_todo_evisit_not_submitted, evisitName, reason);
                }
        }
    }

    /**
     * Single-occurrence tasks get the no-recurrence text, and a missing frequency gives null. For
     * example, a cycle of 14 days uses the week plural with 2, a cycle of 10 uses the day plural
     * with 10, and a cycle of 0 divides evenly by 7, giving 0 weeks.
     */
    public static String getRecurrenceDescription(final Context context, PatientCreatedTask task) {
        if (task.isSingleOccurrence()) {
            return context.getResources().getString(R.string.wp_todo_patientcreatedtask_create_no_recurrence);
        } else {
            if (task.getFrequencyInfo() == null) {
                return null;
            }
            if (task.getFrequencyInfo().getCycleLength() % 7 == 0) {
                return context.getResources().getQuantityString(R.plurals.wp_todo_patientcreatedtask_create_recurrence_selection_weeks, task.getFrequencyInfo().getCycleLength() / 7, task.getFrequencyInfo().getCycleLength() / 7);
            } else {
                return context.getResources().getQuantityString(R.plurals.wp_todo_patientcreatedtask_create_recurrence_selection_days, task.getFrequencyInfo().getCycleLength(), task.getFrequencyInfo().getCycleLength());
            }
        }
    }

    // Returns the title used in the UI for ToDo, which the organization can customize.
    public static String getToDoTitle(@Nullable Context context) {
        // Reads the organization's custom to-do string only when the context, the organization
        // context and the organization are all present; otherwise it starts from an empty string.
        String todoText = (context != null && ContextProvider.getInstance().getOrganizationContext() != null && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null) ? ContextProvider.getInstance().getOrganizationContext().getOrganization().getCustomString(context, IPEOrganization.OrganizationCustomString.TODO) : "";
        // A blank custom string falls back to the module's default title, but a null context still
        // returns the empty string.
        if (context != null && StringUtils.isBlank(todoText)) {
            todoText = context.getResources().getString(R.string.wp_todo_title);
        }
        return todoText;
    }

    @Nullable
    public static List<TaskInstance> getVisibleTaskInstances(@NonNull final RecyclerView recyclerView) {
        if (!(recyclerView.getAdapter() instanceof ToDoRecycleAdapter)) {
            return null;
        }

        final List<TaskInstance> visibleTaskInstances = new ArrayList<>();
        final ToDoRecycleAdapter adapter = (ToDoRecycleAdapter) recyclerView.getAdapter();
        Object adapterItem;

        final int itemCount = adapter.getItemCount();
        for (int position = 0; position < itemCount; position++) {
            // Positions without a bound view holder return null and are skipped, so off-screen
            // rows are never measured.
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);

            if (viewHolder != null && isViewFullyVisible(viewHolder.itemView, recyclerView)) {
                adapterItem = adapter.getItem(position);

                if (adapterItem instanceof TaskInstance) {
                    visibleTaskInstances.add((TaskInstance) adapterItem);
                } else if (adapterItem instanceof MedsGroupTask) {
                    // A medication group row counts as all of its task instances; other item
                    // types, such as a medication bucket, add nothing.
                    visibleTaskInstances.addAll(((TaskGroup) adapterItem).getTaskInstances());
                }
            }
        }

        return visibleTaskInstances;
    }

    /**
     * Patient-created tasks use the patient-created action check, and every other task uses the
     * assigned-task action point.
     */
    public static boolean canPerformTaskAction(TaskInfo taskInfo, PatientContext patientContext) {
        return taskInfo.getPatientCreated() ? ToDoUtils.canCreatePatientTaskAction(patientContext) : ToDoUtils.canPerformAssignedTasksAction(patientContext);
    }

    //
    // Builds the title displayed for an appointment, including panel appointments
    public static String getAppointmentTitle(Appointment appointment, Context context) {
        // E-visits always take the status-based e-visit title, even when they have a visit type
        // name.
        if (appointment.hasEVisit()) {
            return buildEVisitTitle(appointment, context);
        }

        // A non-blank visit type name is used as is; the component logic runs only when it is
        // blank.
        String panelString = appointment.getVisitTypeName();
        String session = "";
        if (StringUtils.isBlank(panelString)) {
            int numComponentAppts = appointment.getComponentCount();

            if (numComponentAppts > 0) {
                ArrayList<Appointment> componentAppts = appointment.getComponentAppointments();
                // The first component's visit type, or the default visit string when that is
                // blank, heads every panel title.
                session = componentAppts.get(0).getVisitTypeName();

                if (StringUtils.isBlank(session)) {
                    session = context.getString(R.string.wp_todo_default_visit_string);
                }

                if (numComponentAppts == 1) {
                    //One component appointment exists
                    panelString = session;
                } else if (numComponentAppts == 2) {
                    //Two component appointments exist
                    String visitType = componentAppts.get(1).getVisitTypeName();

                    if (StringUtils.isBlank(visitType)) {
                        visitType = context.getString(R.string.wp_todo_default_visit_string);
                    }

                    panelString = context.getString(R.string.wp_todo_appointment_panel_visit_title_two_component_appointments, session, visitType);
                } else {
                    //Three or more component appointments exist
                    String additionalComponentAppointmentCount = Integer.toString(numComponentAppts - 1);

                    panelString = context.getString(R.string.wp_todo_appointment_panel_visit_title_more_than_two_component_appointments, session, additionalComponentAppointmentCount);
                }
            } else {
                // An appointment with no visit type and no components shows the default visit
                // string.
                panelString = context.getString(R.string.wp_todo_default_visit_string);
            }
        }
        return panelString;
    }

    /**
     * Checks if persistent questionnaires can be shown for the patient.
     *
     * @param patientContext
     * @return true if the organization supports persistent questionnaires, the user can view and act on
     * assigned tasks, and the patient is not admitted
     */
    public static boolean canShowPersistentQuestionnaires(PatientContext patientContext) {
        boolean canViewPersistent = false;
        if (patientContext != null) {
            IPEOrganization organization = patientContext.getOrganization();
            IPEPatient patient = patientContext.getPatient();

            // Every condition must hold. The patient is checked for null before isAdmitted is
            // called, and the context itself was checked before.
            if (organization != null &&
                    (patient != null) &&
                    (organization.supportsFeature(SupportedFeature.TO_DO_PERSISTENT_QUESTIONNAIRES)) &&
                    (ToDoUtils.canViewAssignedTaskList(patientContext)) &&
                    (ToDoUtils.canPerformAssignedTasksAction(patientContext)) &&
                    !patient.isAdmitted()) {
                canViewPersistent = true;
            }
        }


        return canViewPersistent;
    }


    public static boolean canViewUpcomingOrders(PatientContext patientContext) {
        return hasSecurityPoint(patientContext, "UPCOMING_ORDERS");
    }

    /**
     * Once the context has switched to another patient, the points come from that patient, and a
     * null patient gives false; otherwise they come from the signed-in user. A null context also
     * gives false.
     */
    private static boolean hasSecurityPoint(PatientContext patientContext, String securityPoint) {
        boolean hasPoint = false;
        if (patientContext != null) {

            if (patientContext.isPatientChanged()) {
                // patient context
                IPEPatient patient = patientContext.getPatient();
                if (patient != null) {
                    hasPoint = patient.hasSecurityPoint(securityPoint);
                }
            } else {
                // user context
                hasPoint = patientContext.getUser().hasSecurityPoint(securityPoint);
            }
        }
        return hasPoint;
    }

    /**
     * Only to be used to check for permissions to Write PatientCreated Tasks
     *
     * @param patientContext
     * @return true if the org supports creating/editing patient created tasks
     */
    public static boolean canCreatePatientTaskAction(@NonNull PatientContext patientContext) {
        // Mirrors canCreatePatientCreatedTask but checks action points instead of view points. The
        // result is true only when the chosen action point holds and the organization supports
        // patient-created tasks.
        boolean canPerformActionOnPatientCreatedTask = false;

        if (patientContext != null) {
            IPEOrganization organization = patientContext.getOrganization();
            if (organization != null) {

                // With the dedicated security-point feature on, the patient-created action point
                // is required; otherwise the assigned-task action point stands in.
                boolean canPerform = organization.supportsFeature(SupportedFeature.TO_DO_PATIENT_CREATED_TASK_SECURITY_POINTS)
                        ? hasSecurityPoint(patientContext, "PATIENTCREATEDTASKSACTON")
                        : ToDoUtils.canPerformAssignedTasksAction(patientContext);

                //Then we should check that the current patient can view patient created tasks.
                if (canPerform && organization.supportsFeature(SupportedFeature.PATIENT_CREATED_TASK)) {
                    canPerformActionOnPatientCreatedTask = true;
                }
            }
        }

        return canPerformActionOnPatientCreatedTask;
    }


    public static boolean canPerformAssignedTasksAction(@NonNull PatientContext patientContext) {
        return hasSecurityPoint(patientContext, "ASSIGNEDTASKSACTON");
    }

    /**
     * Always reads the signed-in user's own patient record and ignores whether the context has
     * switched, unlike canPersonalizeAssignedTime, which goes through hasSecurityPoint.
     */
    public static boolean hasPersonalizeTimePatientPoint(@NonNull PatientContext patientContext) {
        boolean hasPoint = false;
        if (patientContext != null &&
                patientContext.getUser() != null) {
            IPEPatient patient = patientContext.getUser().getPatient();
            if (patient == null) {
                return hasPoint;
            } else {
                hasPoint = patient.hasSecurityPoint("ASSIGNEDTASKSPERSONALIZETIME");
            }
        }
        return hasPoint;
    }

    public static boolean canPersonalizeAssignedTime(@NonNull PatientContext patientContext) {
        return hasSecurityPoint(patientContext, "ASSIGNEDTASKSPERSONALIZETIME");
    }

    public static boolean canMakeAppointment(@NonNull PatientContext patientContext) {
        return hasSecurityPoint(patientContext, "MAKEAPPT");
    }

    public static boolean canCreateOutpatientTask(PatientContext patientContext) {
        // Besides both patient-created task checks, this requires that the context has not
        // switched to another patient.
        return canCreatePatientCreatedTask(patientContext) && canCreatePatientTaskAction(patientContext) && !patientContext.isPatientChanged();
    }

    public static boolean canMarkHealthMaintenanceComplete(PatientContext mPatientContext) {
        return hasSecurityPoint(mPatientContext, "HMMARKASCOMPLETE");
    }

    public static class DrawableTintUtils {

        /**
         * Tints only the layer with the tinted-layer id when the drawable is a multi-layer
         * LayerDrawable containing it, and tints the whole drawable otherwise. It returns the
         * LayerDrawable itself in the first case and the wrapped drawable in the second.
         */
        public static Drawable tintDrawable(Drawable drawable, int color) {
            // Retrieve the image drawable that must be tinted
            LayerDrawable layerDrawable = null;
            Drawable drawableToTint = drawable;

            // Check if this is a layer drawable and if it has a tintedlayer.
            if (drawable instanceof LayerDrawable) {
                LayerDrawable candidateLayerDrawable = (LayerDrawable) drawable;

                // Set tint to the tintedlayer
                if (candidateLayerDrawable.getNumberOfLayers() > 1) {
                    Drawable layer = candidateLayerDrawable.findDrawableByLayerId(R.id.wp_drawable_tintedlayer);

                    // Tinted layer specified?
                    if (layer != null) {
                        layerDrawable = candidateLayerDrawable;
                        drawableToTint = layer;
                    }
                }
            }

            // Set the tint
            drawableToTint = DrawableCompat.wrap(drawableToTint);
            // Mutating gives the drawable its own state, so the tint does not reach other
            // drawables loaded from the same resource.
            drawableToTint.mutate();
            DrawableCompat.setTint(drawableToTint, color);

            // Replace the tintedlayer in the layer drawable (if it exists) with the tinted drawable
            if (layerDrawable != null) {
                // The wrapped, tinted copy must be put back into the layer, because wrapping may
                // return a different object from the one the layer holds.
                layerDrawable.setDrawableByLayerId(R.id.wp_drawable_tintedlayer, drawableToTint);

                return layerDrawable;
            } else {
                return drawableToTint;
            }
        }
    }

    public static class MedicationNameUtils {
        /**
         * Prefers the first friendly name when the organization supports friendly names, then the
         * product name, then the plain name, and finally a default resource title, so the result
         * is never blank.
         */
        public static String getMedicationDisplayName(Medication medication, final Context context, PatientContext patientContext) {
            String displayTitle = "";

            if (patientContext != null && patientContext.getOrganization() != null &&
                    patientContext.getOrganization().supportsFeature(SupportedFeature.PATIENT_FRIENDLY_NAME)) {
                //get friendly name for MAR
                displayTitle = getFriendlyName(medication.getPatientFriendlyNames(), 0, context);
            }

            //fall back to the product name, then the name
            if (StringUtils.isBlank(displayTitle)) {
                displayTitle = medication.getProductName();
                if (StringUtils.isBlank(displayTitle)) {
                    displayTitle = medication.getName();
                }
            }

            // Without this, a medication with no usable names would show an empty title.
            if (StringUtils.isBlank(displayTitle)) {
                displayTitle = context.getString(R.string.wp_todo_meds_empty_names_default_title);
            }

            return displayTitle;
        }

        /**
         * Returns the instructions when present, the empty-name description when no name can be
         * shown, and an empty string otherwise.
         */
        public static String getMedicationDescription(Medication medication, final Context context, PatientContext patientContext) {
            if (medication != null && !StringUtils.isBlank(medication.getInstructions())) {
                if (medication.isAnticoagOrder()) { //anticoagulation order need to differentiate from regular medication
                    return context.getString(R.string.wp_todo_meds_anticoag_order_instructions, medication.getInstructions());
                } else { //for regular medicine orders return the simple instruction
                    return medication.getInstructions();
                }
            } else if (isMedicationNameEmpty(medication, patientContext)) {
                return context.getString(R.string.wp_todo_meds_empty_default_description);
            }

            return "";
        }

        /**
         * Uses the second friendly name, at index 1. The result is empty when the feature or an
         * input is missing, and null when the list has fewer than two entries.
         */
        public static String getMedicationGenericName(Medication medication, final Context context, PatientContext patientContext) {
            String genericName = "";
            if (medication != null && context != null && patientContext != null &&
                    patientContext.getOrganization() != null &&
                    patientContext.getOrganization().supportsFeature(SupportedFeature.PATIENT_FRIENDLY_NAME)) {

                genericName = getFriendlyName(medication.getPatientFriendlyNames(), 1, context);
            }

            return genericName;
        }

        /**
         * Returns null for a null list or an index past the end. Caption type "1" is wrapped in
         * the common-name resource, "2" in the generic-name resource, and anything else returns
         * the raw text.
         */
        public static String getFriendlyName(ArrayList<PatientFriendlyName> patientFriendlyNames, int index, final Context context) {
            if (patientFriendlyNames == null || index >= patientFriendlyNames.size()) {
                return null;
            }

            PatientFriendlyName patientFriendlyName = patientFriendlyNames.get(index);
            if (patientFriendlyName.getCaptionType().equals("1")) {
                return context.getString(R.string.wp_todo_meds_common_name, patientFriendlyName.getText());
            } else if (patientFriendlyName.getCaptionType().equals("2")) {
                return context.getString(R.string.wp_todo_meds_generic_name, patientFriendlyName.getText());
            } else {
                return patientFriendlyName.getText();
            }
        }

        /**
         * To determine if the medication title can be displayed as part of medication task title.
         * If there's usable data from friendly names, we should display this information instead of showing empty string.
         *
         * @param medication
         * @param patientContext
         * @return a boolean value showing if the medication task title is blank
         */
        public static Boolean isMedicationNameEmpty(Medication medication, PatientContext patientContext) {
            // A null medication counts as empty. Otherwise a usable first friendly name (when the
            // feature is on), a product name or a plain name makes it non-empty.
            if (medication != null) {
                //check friendly name order and see if there's valid data
                if (patientContext != null && patientContext.getOrganization() != null && patientContext.getOrganization().supportsFeature(SupportedFeature.PATIENT_FRIENDLY_NAME)) {
                    //check index 0 first to see if the commercial name has usable data
                    if (hasUsableFriendlyName(medication.getPatientFriendlyNames(), 0)) {
                        return false;
                    }
                }
                //check GPI name if the friendly names are not valid
                if (!StringUtils.isBlank(medication.getProductName())) {
                    return false;
                } else if (!StringUtils.isBlank(medication.getName())) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Caption types "1" and "2" count as usable even with blank text, because getFriendlyName
         * always wraps them in a labeled string; other caption types need non-blank text.
         */
        public static Boolean hasUsableFriendlyName(ArrayList<PatientFriendlyName> patientFriendlyNames, int index) {
            if (patientFriendlyNames == null || index >= patientFriendlyNames.size()) {
                return false;
            }

            PatientFriendlyName patientFriendlyName = patientFriendlyNames.get(index);
            if (patientFriendlyName.getCaptionType().equals("1") ||
                    patientFriendlyName.getCaptionType().equals("2")) {
                return true;
            } else {
                if (!StringUtils.isBlank(patientFriendlyName.getText())) {
                    return true;
                }
                return false;
            }
        }
    }

    public static class JoinUtils {
        /**
         * A null or empty collection gives an empty string.
         */
        public static String joinWithSeparator(Collection<String> things, String separator) {
            //If the collection is empty/null return empty string
            if (things == null || things.isEmpty()) {
                return "";
            }
            //If the separator is not valid then use space as default
            if (StringUtils.isBlank(separator)) {
                // A blank separator becomes a single space. For example, "a" and "b" joined with
                // "" give "a b".
                separator = " ";
            }
            StringBuilder builder = new StringBuilder();
            boolean firstItem = true;
            // The separator goes before every item except the first, so there is no leading or
            // trailing separator; a null item is appended as the text "null" by StringBuilder.
            for (String string : things) {
                if (firstItem) {
                    firstItem = false;
                } else {
                    builder.append(separator);
                }
                builder.append(string);
            }
            return builder.toString();
        }

    }
}
