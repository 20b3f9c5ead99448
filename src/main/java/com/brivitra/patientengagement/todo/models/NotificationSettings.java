/*
 * Holds a user's notification options as Gson reads and writes them: a daily digest plus reminders
 * for six task kinds (general, medication, questionnaire, flowsheet, education, appointment). Each
 * option has three flags: whether it is supported, whether the user may change it, and whether the
 * user receives it. The supported and can-change flags come only from the constructor or from
 * JSON, while the receive flags and the digest time also have setters. Every flag starts false and
 * the digest time starts empty, so a key missing from the JSON reads as off.
 */
package com.brivitra.patientengagement.todo.models;

public class NotificationSettings {

    /**
     * The daily digest flags follow the same supported, can-change and receive pattern as each
     * task reminder group below.
     */
    @com.google.gson.annotations.SerializedName("IsDailyDigestSupported")
    private boolean dailyDigestSupported = false;
    @com.google.gson.annotations.SerializedName("CanChangeDailyDigest")
    private boolean canChangeDailyDigest = false;
    @com.google.gson.annotations.SerializedName("ReceiveDailyDigest")
    private boolean receiveDailyDigest = false;
    /**
     * The digest time is kept as the raw JSON string and is never parsed here; it stays empty
     * until a setter or the JSON fills it.
     */
    @com.google.gson.annotations.SerializedName("DailyDigestTimeUTC")
    private String dailyDigestTimeUtc = "";

    //Tasks
    @com.google.gson.annotations.SerializedName("IsGeneralTaskReminderSupported")
    private boolean generalTaskReminderSupported = false;
    /**
     * This flag and the receive flag below pair with the general supported flag just above; each
     * later reminder kind repeats the same three-field layout with its own JSON keys.
     */
    @com.google.gson.annotations.SerializedName("CanChangeGeneralTaskReminder")
    private boolean canChangeGeneralTaskReminder = false;
    @com.google.gson.annotations.SerializedName("ReceiveGeneralTaskReminders")
    private boolean receiveGeneralTaskReminders = false;

    @com.google.gson.annotations.SerializedName("IsMedicationTaskReminderSupported")
    private boolean medicationTaskReminderSupported = false;
    @com.google.gson.annotations.SerializedName("CanChangeMedicationTaskReminder")
    private boolean canChangeMedicationTaskReminder = false;
    @com.google.gson.annotations.SerializedName("ReceiveMedicationTaskReminders")
    private boolean receiveMedicationTaskReminders = false;

    @com.google.gson.annotations.SerializedName("IsQuestionnaireTaskReminderSupported")
    private boolean questionnaireTaskReminderSupported = false;
    @com.google.gson.annotations.SerializedName("CanChangeQuestionnaireTaskReminder")
    private boolean canChangeQuestionnaireTaskReminder = false;
    @com.google.gson.annotations.SerializedName("ReceiveQuestionnaireTaskReminders")
    private boolean receiveQuestionnaireTaskReminders = false;

    @com.google.gson.annotations.SerializedName("IsFlowsheetTaskReminderSupported")
    private boolean flowsheetTaskReminderSupported = false;
    @com.google.gson.annotations.SerializedName("CanChangeFlowsheetTaskReminder")
    private boolean canChangeFlowsheetTaskReminder = false;
    @com.google.gson.annotations.SerializedName("ReceiveFlowsheetTaskReminders")
    private boolean receiveFlowsheetTaskReminders = false;

    @com.google.gson.annotations.SerializedName("IsEducationTaskReminderSupported")
    private boolean educationTaskReminderSupported = false;
    @com.google.gson.annotations.SerializedName("CanChangeEducationTaskReminder")
    private boolean canChangeEducationTaskReminder = false;
    @com.google.gson.annotations.SerializedName("ReceiveEducationTaskReminders")
    private boolean receiveEducationTaskReminders = false;

    @com.google.gson.annotations.SerializedName("IsAppointmentTaskReminderSupported")
    private boolean appointmentTaskReminderSupported = false;
    @com.google.gson.annotations.SerializedName("CanChangeAppointmentTaskReminder")
    private boolean canChangeAppointmentTaskReminder = false;
    @com.google.gson.annotations.SerializedName("ReceiveAppointmentTaskReminders")
    private boolean receiveAppointmentTaskReminders = false;


    /**
     * Delegates with false, which leaves every flag at its false initializer; Gson runs this
     * constructor before filling fields from the JSON.
     */
    public NotificationSettings() {
        this(false);
    }


    /**
     * With allSupported true, every supported and can-change flag becomes true, but all receive
     * flags stay false and the digest time stays empty, so nothing is received until a setter
     * turns it on.
     */
    public NotificationSettings(boolean allSupported) {
        if (allSupported) {
            dailyDigestSupported = true;
            canChangeDailyDigest = true;
            generalTaskReminderSupported = true;
            canChangeGeneralTaskReminder = true;
            medicationTaskReminderSupported = true;
            canChangeMedicationTaskReminder = true;
            questionnaireTaskReminderSupported = true;
            canChangeQuestionnaireTaskReminder = true;
            flowsheetTaskReminderSupported = true;
            canChangeFlowsheetTaskReminder = true;
            educationTaskReminderSupported = true;
            canChangeEducationTaskReminder = true;
            appointmentTaskReminderSupported = true;
            canChangeAppointmentTaskReminder = true;
        }
    }

    /**
     * Each receive setter stores the value without checking the matching supported or can-change
     * flag.
     */
    public void setReceiveFlowsheetTaskReminders(boolean receiveFlowsheetTaskReminders) {
        this.receiveFlowsheetTaskReminders = receiveFlowsheetTaskReminders;
    }

    public void setReceiveGeneralTaskReminders(boolean receiveGeneralTaskReminders) {
        this.receiveGeneralTaskReminders = receiveGeneralTaskReminders;
    }

    public void setReceiveMedicationTaskReminders(boolean receiveMedicationTaskReminders) {
        this.receiveMedicationTaskReminders = receiveMedicationTaskReminders;
    }

    public void setReceiveQuestionnaireTaskReminders(boolean receiveQuestionnaireTaskReminders) {
        this.receiveQuestionnaireTaskReminders = receiveQuestionnaireTaskReminders;
    }

    /**
     * Returns the appointment can-change flag, the counterpart of the isCanChange getters below.
     */
    public boolean isAppointmentTaskCanChange() {
        return canChangeAppointmentTaskReminder;
    }

    /**
     * Can-change getters, like the supported ones, have no setters, so the constructor and the
     * JSON are their only sources.
     */
    public boolean isCanChangeDailyDigest() {
        return canChangeDailyDigest;
    }

    public boolean isCanChangeEducationTaskReminder() {
        return canChangeEducationTaskReminder;
    }

    public boolean isCanChangeFlowsheetTaskReminder() {
        return canChangeFlowsheetTaskReminder;
    }

    public boolean isCanChangeGeneralTaskReminder() {
        return canChangeGeneralTaskReminder;
    }

    public boolean isCanChangeMedicationTaskReminder() {
        return canChangeMedicationTaskReminder;
    }

    public boolean isCanChangeQuestionnaireTaskReminder() {
        return canChangeQuestionnaireTaskReminder;
    }

    /**
     * Empty by default; it is null only if a caller or the JSON supplied null.
     */
    public String getDailyDigestTimeUtc() {
        return dailyDigestTimeUtc;
    }

    /**
     * Supported getters report what the constructor or JSON set; no method in this class changes
     * them afterwards.
     */
    public boolean isAppointmentTaskReminderSupported() {
        return appointmentTaskReminderSupported;
    }

    public boolean isDailyDigestSupported() {
        return dailyDigestSupported;
    }

    public boolean isEducationTaskReminderSupported() {
        return educationTaskReminderSupported;
    }

    public boolean isFlowsheetTaskReminderSupported() {
        return flowsheetTaskReminderSupported;
    }

    public boolean isGeneralTaskReminderSupported() {
        return generalTaskReminderSupported;
    }

    public boolean isMedicationTaskReminderSupported() {
        return medicationTaskReminderSupported;
    }

    public boolean isQuestionnaireTaskReminderSupported() {
        return questionnaireTaskReminderSupported;
    }

    /**
     * Receive getters reflect the latest setter call or JSON value, whether or not the option is
     * supported.
     */
    public boolean isReceiveAppointmentTaskReminders() {
        return receiveAppointmentTaskReminders;
    }

    public boolean isReceiveDailyDigest() {
        return receiveDailyDigest;
    }

    public boolean isReceiveEducationTaskReminders() {
        return receiveEducationTaskReminders;
    }

    public boolean isReceiveFlowsheetTaskReminders() {
        return receiveFlowsheetTaskReminders;
    }

    public boolean isReceiveGeneralTaskReminders() {
        return receiveGeneralTaskReminders;
    }

    public boolean isReceiveMedicationTaskReminders() {
        return receiveMedicationTaskReminders;
    }

    public boolean isReceiveQuestionnaireTaskReminders() {
        return receiveQuestionnaireTaskReminders;
    }

    /**
     * Stores the string as given, with no format check, so a null or malformed time is kept as is.
     */
    public void setDailyDigestTimeUtc(String dailyDigestTimeUtc) {
        this.dailyDigestTimeUtc = dailyDigestTimeUtc;
    }

    public void setReceiveAppointmentTaskReminders(boolean receiveAppointmentTaskReminders) {
        this.receiveAppointmentTaskReminders = receiveAppointmentTaskReminders;
    }

    /**
     * Turns the digest on or off independently of isDailyDigestSupported and
     * isCanChangeDailyDigest.
     */
    public void setReceiveDailyDigest(boolean receiveDailyDigest) {
        this.receiveDailyDigest = receiveDailyDigest;
    }

    public void setReceiveEducationTaskReminders(boolean receiveEducationTaskReminders) {
        this.receiveEducationTaskReminders = receiveEducationTaskReminders;
    }
}
