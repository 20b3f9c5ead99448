/*
 * Builds and shows the patient-facing alerts for appointments: phone cancellation prompts,
 * wait-list offer accept and decline confirmations, a reschedule-or-cancel choice list, eCheck-in
 * prompts, video visit errors and the result of answering an offer. Every method is static and
 * keeps no state. Each one uses the given Context to resolve strings and to host the dialog. It
 * then shows the dialog through DialogHelper or an AlertDialog.Builder, or opens a ContactLink
 * built by AppointmentDisplayUtil. User choices reach callers only through the callbacks passed
 * in, so the callers do the real cancel, schedule or navigation work. Several methods return
 * without showing anything when the data they need is missing.
 */
package epic.mychart.android.library.appointments.appointmentdialogs;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ActionCallback;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.AutoWaitListAppointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.Services.RespondToOfferResponse;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.ContactLink;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.webapp.WebAppUtil;

import java.util.Date;
import java.util.TimeZone;

/**
 * Holds no fields, so its helpers can be called from any screen in any order.
 */
public final class AppointmentDialogs {

    /**
     * Receives the row picked in showRescheduleOptionsDialog, mapped to RESCHEDULE, CANCEL or
     * NONE.
     */
    public interface ChangeTypeCallback {
        void onChangeTypeSelected(AppointmentService.ChangeAppointmentType type);
    }

    /**
     * Lets showEcheckinDialog hand the same appointment back to the caller once the patient agrees
     * to go to eCheck-in.
     */
    public interface AppointmentCallback {
        void onAppointmentSelected(Appointment appointment);
    }

    public static void confirmCancelByPhone(final Context context, Appointment appointment) {
        // The value here is the phone number. It both fills the message and is the number dialed,
        // so a null or empty number means no dialog at all.
        String departmentName = appointment.getPhoneNumber();
        if (StringUtils.isNullOrEmpty(departmentName)) {
            return;
        }
        // Visits and other appointments use different message strings, and both take the number as
        // their one format argument.
        String messageText = context.getString(appointment.isVisit() ? R.string.wp_visit_cancel_phone_alert_message : R.string.wp_futureappointment_calltocancel,
                departmentName);
        DialogHelper.YesNoListener listener = new DialogHelper.YesNoListener() {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                // The call is placed only when the dialog was raised from a MyChartActivity. From
                // any other Context the positive button just closes the dialog.
                if (context instanceof MyChartActivity) {
                    SessionUtil.makePhoneCall((MyChartActivity)context, departmentName);
                }
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {
                //Nothing to do.
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                //Nothing to do.
            }
        };
        // No title is passed, so the dialog shows only the message and the two call / do-not-call
        // buttons.
        DialogHelper.createConfirmDialogText(context, null, messageText, context.getString(R.string.wp_futureappointment_makecall), context.getString(R.string.wp_futureappointment_donotmakecall), listener);
    }

    public static void showCancelErrorDialog(Context context, Appointment appointment) {
        // The title string is shared by both cases, and only the body differs between visits and
        // appointments.
        int alertBody = appointment.isVisit() ? R.string.wp_visit_error_cancel_alert_message : R.string.wp_appointment_error_cancel_alert_message;
        DialogHelper.showMessageDialog(context, R.string.wp_appointment_error_cancel_alert_title, alertBody);
    }

    public static void showAcceptWaitListOfferDialog(Context context, WaitListEntry waitListEntry, ActionCallback callback) {
        // Without an active offer there is nothing to accept, so the method returns and no dialog
        // appears.
        Offer offer = waitListEntry.getActiveOffer();
        if (offer == null) {
            return;
        }

        String alertTitle = context.getString(R.string.wp_appointment_wait_list_accept_offer_alert_title);

        String offerDateString, offerTimeString;
        AutoWaitListAppointment scheduledApt = offer.getOfferedAppointment();
        // An offer that carries no offered appointment also returns silently, because the message
        // needs its date and time.
        if (scheduledApt == null) {
            return;
        }

        Date offerDate = scheduledApt.getDateTime();
        TimeZone siteTimeZone = scheduledApt.getTimeZone();
        TimeZone departmentTimeZone = scheduledApt.getDisplayTimeZone();

        // The display (department) time zone is preferred when present. If it is null, the date
        // and time are formatted in the site zone and no zone name is added.
        if (departmentTimeZone == null) {
            offerDateString = DateUtil.formatDate(context, offerDate, DateUtil.DateFormatType.FULL, siteTimeZone);
            offerTimeString = DateUtil.formatDate(context, offerDate, DateUtil.DateFormatType.TIME, siteTimeZone);
        } else {
            offerDateString = DateUtil.formatDate(context, offerDate, DateUtil.DateFormatType.FULL, departmentTimeZone);
            offerTimeString = DateUtil.formatDate(context, offerDate, DateUtil.DateFormatType.TIME, departmentTimeZone);

            // A zone name is appended only when a display zone exists and the device default zone
            // differs from the site zone. For example, a device set to Chicago viewing a New York
            // site gets the time formatted with wp_futureappointmenttime_timetimezone, while a
            // device already on the site zone gets the bare time. An empty display name also
            // leaves the time bare.
            if (!TimeZone.getDefault().equals(siteTimeZone)) {
                String timeZoneString = AppointmentService.getTimeZoneDisplayName(departmentTimeZone, offerDate);
                if (!StringUtilities.isEmpty(timeZoneString)) {
                    offerTimeString = context.getString(R.string.wp_futureappointmenttime_timetimezone, offerTimeString, timeZoneString);
                }
            }
        }

        String alertMessage;
        // With no current appointment the standalone message takes two arguments (offer date,
        // offer time). Otherwise the message takes four, in the order offer date, offer time,
        // current date, current time.
        AutoWaitListAppointment appointment = waitListEntry.getCurrentAppointment();
        if (appointment == null) {
            alertMessage = context.getString(R.string.wp_appointment_accept_standalone_wait_list_offer_message, offerDateString, offerTimeString);
        } else {
            String appDateString, appTimeString;
            Date appDate = appointment.getDateTime();
            TimeZone appSiteTimeZone = appointment.getTimeZone();
            TimeZone appDeptTimeZone = appointment.getDisplayTimeZone();

            // The current appointment is formatted under the same time zone rules as the offer,
            // using its own site and display zones.
            if (appDeptTimeZone == null) {
                appDateString = DateUtil.formatDate(context, appDate, DateUtil.DateFormatType.FULL, appSiteTimeZone);
                appTimeString = DateUtil.formatDate(context, appDate, DateUtil.DateFormatType.TIME, appSiteTimeZone);
            } else {
                appDateString = DateUtil.formatDate(context, appDate, DateUtil.DateFormatType.FULL, appDeptTimeZone);
                appTimeString = DateUtil.formatDate(context, appDate, DateUtil.DateFormatType.TIME, appDeptTimeZone);

                if (!TimeZone.getDefault().equals(appSiteTimeZone)) {
                    String timeZoneString = AppointmentService.getTimeZoneDisplayName(appDeptTimeZone, appDate);
                    if (!StringUtilities.isEmpty(timeZoneString)) {
                        appTimeString = context.getString(R.string.wp_futureappointmenttime_timetimezone, appTimeString, timeZoneString);
                    }
                }
            }

            alertMessage = context.getString(R.string.wp_appointment_wait_list_accept_offer_alert_message, offerDateString, offerTimeString, appDateString, appTimeString);
        }

        String acceptText = context.getString(R.string.wp_appointment_wait_list_accept_offer_schedule_alert_action_title);
        String cancelText = context.getString(R.string.wp_generic_go_back);
        // Both buttons share this listener, so it checks which button was tapped. Only the
        // positive button runs the callback.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    callback.onAction();
                }
                // The dialog is dismissed after either button, so callback.onAction runs while the
                // dialog is still showing.
                dialog.dismiss();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(alertTitle);
        builder.setMessage(alertMessage);
        builder.setPositiveButton(acceptText, clickListener);
        builder.setNegativeButton(cancelText, clickListener);
        // A cancelable dialog can also be closed with the back key. That path does not reach
        // clickListener, so the callback is not run.
        builder.setCancelable(true);
        builder.create().show();

    }

    public static void showCancelVideoDialog(Context context, DialogHelper.YesNoListener listener) {
        // The caller's listener is passed straight through, so all button and dismiss handling is
        // the caller's.
        DialogHelper.createConfirmDialog(context,
                R.string.wp_futureappointment_cancelvideotext,
                R.string.wp_futureappointment_cancelvideotitle,
                R.string.wp_futureappointment_cancelvideoyes,
                R.string.wp_futureappointment_cancelvideono,
                listener
        );
    }

    public static void showDeclineWaitListOfferDialog(Context context, WaitListEntry waitListEntry, ActionCallback listener) {
        String alertTitle = context.getString(R.string.wp_appointment_wait_list_decline_offer_alert_title);

        // Which message is shown depends on the current appointment. If there is one, the message
        // describes only the appointment being kept, and the active offer is never read.
        AutoWaitListAppointment appointment = waitListEntry.getCurrentAppointment();
        String alertMessage;
        if (appointment == null) {
            String offerDateString, offerTimeString;
            Offer offer = waitListEntry.getActiveOffer();
            // In the standalone case a missing offer and an offer with no appointment are both
            // treated the same way: the method returns without a dialog.
            AutoWaitListAppointment scheduledApt = offer == null ? null : offer.getOfferedAppointment();
            if (scheduledApt == null) {
                return;
            }
            Date offerDate = scheduledApt.getDateTime();
            TimeZone siteTimeZone = scheduledApt.getTimeZone();
            TimeZone departmentTimeZone = scheduledApt.getDisplayTimeZone();

            // Same zone rules as the accept dialog: the display zone is preferred, and the zone
            // name is appended only when the device zone differs from the site zone.
            if (departmentTimeZone == null) {
                offerDateString = DateUtil.formatDate(context, offerDate, DateUtil.DateFormatType.FULL, siteTimeZone);
                offerTimeString = DateUtil.formatDate(context, offerDate, DateUtil.DateFormatType.TIME, siteTimeZone);
            } else {
                offerDateString = DateUtil.formatDate(context, offerDate, DateUtil.DateFormatType.FULL, departmentTimeZone);
                offerTimeString = DateUtil.formatDate(context, offerDate, DateUtil.DateFormatType.TIME, departmentTimeZone);

                if (!TimeZone.getDefault().equals(siteTimeZone)) {
                    String timeZoneString = AppointmentService.getTimeZoneDisplayName(departmentTimeZone, offerDate);
                    if (!StringUtilities.isEmpty(timeZoneString)) {
                        offerTimeString = context.getString(R.string.wp_futureappointmenttime_timetimezone, offerTimeString, timeZoneString);
                    }
                }
            }

            alertMessage = context.getString(R.string.wp_appointment_decline_standalone_wait_list_offer_message,
                    offerDateString, offerTimeString);
        }
        else {
            String alertCurrentDateString, alertCurrentTimeString;

            // Only the current appointment's date and time go into the message, so the wait-list
            // offer's slot is not mentioned in this branch.
            Date alertCurrentDate = appointment.getDateTime();
            TimeZone siteTimeZone = appointment.getTimeZone();
            TimeZone departmentTimeZone = appointment.getDisplayTimeZone();

            if (departmentTimeZone == null) {
                alertCurrentDateString = DateUtil.formatDate(context, alertCurrentDate, DateUtil.DateFormatType.FULL, siteTimeZone);
                alertCurrentTimeString = DateUtil.formatDate(context, alertCurrentDate, DateUtil.DateFormatType.TIME, siteTimeZone);
            } else {
                alertCurrentDateString = DateUtil.formatDate(context, alertCurrentDate, DateUtil.DateFormatType.FULL, departmentTimeZone);
                alertCurrentTimeString = DateUtil.formatDate(context, alertCurrentDate, DateUtil.DateFormatType.TIME, departmentTimeZone);

                if (!TimeZone.getDefault().equals(siteTimeZone)) {
                    String timeZoneString = AppointmentService.getTimeZoneDisplayName(departmentTimeZone, alertCurrentDate);
                    if (!StringUtilities.isEmpty(timeZoneString)) {
                        alertCurrentTimeString = context.getString(R.string.wp_futureappointmenttime_timetimezone, alertCurrentTimeString, timeZoneString);
                    }
                }
            }

            alertMessage = context.getString(R.string.wp_appointment_wait_list_decline_offer_alert_message,
                    alertCurrentDateString, alertCurrentTimeString);
        }

        String acceptText = context.getString(R.string.wp_appointment_wait_list_decline_offer_alert_action_title);
        String cancelText = context.getString(R.string.wp_generic_go_back);
        // As in the accept dialog, only the positive (decline) button calls listener.onAction. Go
        // back and the back key just close the dialog.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    listener.onAction();
                }
                dialog.dismiss();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(alertTitle);
        builder.setMessage(alertMessage);
        builder.setPositiveButton(acceptText, clickListener);
        builder.setNegativeButton(cancelText, clickListener);
        builder.setCancelable(true);
        builder.create().show();
    }

    public static void showCancelAppointmentDialog(Context context, final ActionCallback listener) {
        // The four texts come from the copay prompt alert info. The button labelled PayCopayTitle
        // is the positive one and is the only path to listener.onAction.
        AppointmentDisplayUtil.CopayAlertInfo alert = AppointmentDisplayUtil.getCopayPromptAlertInfo(context);
        DialogHelper.createConfirmDialogText(context, alert.Title, alert.Message, alert.PayCopayTitle, alert.CancelTitle, new DialogHelper.YesNoListener() {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                listener.onAction();
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {
                //Noop, do nothing
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                //Noop, do nothing
            }
        });

    }

    public static void showRescheduleConfirmDialog(Context context, final ActionCallback listener) {
        AppointmentDisplayUtil.WaitListRemovalAlertInfo alert = AppointmentDisplayUtil.getWaitListRemovalAlertInfo(context);
        // GetOffTitle is the positive button and triggers listener.onAction. StayOnTitle and
        // dismissal leave everything unchanged.
        DialogHelper.createConfirmDialogText(context, alert.Title, alert.Message, alert.GetOffTitle, alert.StayOnTitle, new DialogHelper.YesNoListener() {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                listener.onAction();
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {
                //Noop, do nothing
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                //Noop, do nothing
            }
        });

    }

    public static void showEcheckinDialog(Context context, final Appointment appointment, final AppointmentCallback callback) {
        // The eCheck-in title is used three times: in the button text, the dialog title and the
        // message.
        final String visitName = AppointmentDisplayUtil.getEcheckinTitle(context, appointment);
        String goToECheckin = context.getString(R.string.wp_futureappointment_goto_echeckin, visitName);
        String notNow = context.getString(R.string.wp_futureappointment_notnow_echeckin);
        String title = context.getString(R.string.wp_futureappointment_echeckin_title, visitName);
        // When the web app is available the patient gets a choice that can lead to eCheck-in.
        // Otherwise only an informational alert is shown, pointing to the website message string.
        if (WebAppUtil.isWebAppAvailable()) {
            String message = context.getString(R.string.wp_futureappointment_echeckin_message_alert, visitName);
            DialogHelper.YesNoListener yesNoListener = new DialogHelper.YesNoListener() {
                @Override
                public void onPositiveClick(DialogInterface dialog, int which) {
                    // Hands back the appointment captured by this method, so the caller needs no
                    // state of its own to know which visit was chosen.
                    callback.onAppointmentSelected(appointment);
                }

                @Override
                public void onNegativeClick(DialogInterface dialog, int which) {
                    //Noop
                }

                @Override
                public void onDismiss(DialogInterface dialog) {
                    //Noop
                }
            };

            DialogHelper.createConfirmDialogText(context, title, message, goToECheckin, notNow, yesNoListener);
        }
        else {
            //Just show an alert
            String message = context.getString(R.string.wp_futureappointment_echeckin_website_message_alert, visitName);
            // This branch has no buttons wired to the callback, so callback is never invoked when
            // the web app is unavailable.
            DialogHelper.showMessageDialogText(context, title, message);
        }
    }

    public static void showRescheduleOptionsDialog(Context context, final ChangeTypeCallback callback) {
        AppointmentDisplayUtil.ChangeAppointmentTypeAlertInfo alert = AppointmentDisplayUtil.getChangeAppointmentTypeAlertInfo(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The array order is the contract with the switch below: index 0 is reschedule and index 1
        // is cancel. Reordering the array requires changing the cases too.
        final String[] options = {alert.RescheduleTitle, alert.CancelTitle  };

        builder.setTitle(alert.Title);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                switch(i) {
                    case 0:
                        callback.onChangeTypeSelected(AppointmentService.ChangeAppointmentType.RESCHEDULE);
                        break;
                    case 1:
                        callback.onChangeTypeSelected(AppointmentService.ChangeAppointmentType.CANCEL);
                        break;
                    // Any index other than 0 or 1 maps to NONE, so the callback still receives a
                    // value.
                    default:
                        callback.onChangeTypeSelected(AppointmentService.ChangeAppointmentType.NONE);
                        break;
                }
                // The callback runs before the dismiss, so it fires while the list dialog is still
                // open.
                dialog.dismiss();

            }
        });
        builder.create().show();

    }

    public static void showVideoErrorDialog(Context context, String errorId) {
        // A null or empty error id shows nothing. Any id not matched below falls to the generic
        // video error message.
        if (StringUtils.isNullOrEmpty(errorId)){
            return;
        }
        // The three known ids each map to a specific message, and all four cases share the same
        // error title.
        switch (errorId) {
            case "vidyo_error_kicked_out":
                DialogHelper.showMessageDialog(context, R.string.wp_videovisit_errortitle, R.string.wp_videovisit_kickedoutmsg);
                break;
            case "vidyo_error_lost_internet":
                DialogHelper.showMessageDialog(context, R.string.wp_videovisit_errortitle, R.string.wp_videovisit_lostconnectionmsg);
                break;
            case "vidyo_error_background_timeout":
                DialogHelper.showMessageDialog(context, R.string.wp_videovisit_errortitle, R.string.wp_videovisit_backgroundtimeoutmsg);
                break;
            default:
                DialogHelper.showMessageDialog(context, R.string.wp_videovisit_errortitle, R.string.wp_videovisit_errormsg);
                break;
        }

    }

    public static void showRespondToOfferResult(Context context, RespondToOfferResponse response, boolean isAccepted) {
        // Title and message start empty. Any path that leaves both empty ends with no dialog,
        // which is how the labelled breaks below suppress it.
        String title = "";
        String message = "";

        // The label lets the inner switch on offer status jump straight past the outer switch,
        // skipping all message assignment.
        show:
        switch (response.getResponseStatus()) {
            case Success:
                // On success only an acceptance produces a dialog. A successful decline leaves
                // both strings empty, so nothing is shown.
                if (isAccepted) {
                    String dateStr;
                    String timeStr;


                    Appointment appointment = response.getAppointment();
                    // The arrival time is used when the appointment has one, and the adjusted
                    // start time is used otherwise.
                    Date offerDate = appointment.hasArrivalDate() ? appointment.getArrivalDateTime() : appointment.getAdjustedStartDateTime();
                    TimeZone siteTimeZone = appointment.getTimeZone();
                    dateStr = DateUtil.formatDate(context, offerDate, DateUtil.DateFormatType.FULL, siteTimeZone);
                    timeStr = DateUtil.formatDate(context, offerDate, DateUtil.DateFormatType.TIME, siteTimeZone);

                    // Unlike the wait-list dialogs, this time is always formatted in the site
                    // zone. The zone name comes from the site zone and is appended when the device
                    // zone differs.
                    if (!TimeZone.getDefault().equals(siteTimeZone)) {

                        String timeZoneString = AppointmentService.getTimeZoneDisplayName(siteTimeZone, offerDate);
                        if (!StringUtilities.isEmpty(timeZoneString)) {
                            timeStr = context.getString(R.string.wp_futureappointmenttime_timetimezone, timeStr, timeZoneString);
                        }
                    }


                    title = context.getString(R.string.wp_futureappointment_alert_offersuccess_title);
                    message = context.getString(R.string.wp_futureappointment_alert_offersuccess, dateStr, timeStr);
                }
                break;
            // A pending response always shows a dialog, with the accept or decline wording chosen
            // by isAccepted.
            case Pending:
                if (isAccepted) {
                    title = context.getString(R.string.wp_futureappointment_alert_respondpending_accept_title);
                    message = context.getString(R.string.wp_futureappointment_alert_respondpending_accept);
                } else {
                    title = context.getString(R.string.wp_futureappointment_alert_respondpending_decline_title);
                    message = context.getString(R.string.wp_futureappointment_alert_respondpending_decline);
                }
                break;
            default:
                // For any other response status the message explains the failure from the offer's
                // own status.
                switch(response.getOfferStatus()) {
                    // If the offer is still active the request did not take effect. The accept and
                    // decline failure wordings are chosen by isAccepted.
                    case Active:
                        if (isAccepted){
                            title = context.getString(R.string.wp_wait_list_appointment_not_scheduled_alert_title);
                            message = context.getString(R.string.wp_wait_list_appointment_not_scheduled_alert_message);
                        }
                        else {
                            title = context.getString(R.string.wp_wait_list_decline_offer_failure_alert_title);
                            message = context.getString(R.string.wp_wait_list_decline_offer_failure_alert_message);
                        }
                        break;
                    case Accepted:
                        // An Accepted offer status after an accept request means the intent
                        // already holds: isAccepted true breaks to show, so no dialog appears.
                        // After a decline request the patient is told the offer was already
                        // accepted.
                        if (isAccepted) {
                            break show;
                        }
                        title = context.getString(R.string.wp_wait_list_offer_already_accept_alert_title);
                        message = context.getString(R.string.wp_wait_list_offer_already_accept_alert_message);
                        break;
                    case Declined:
                        // Mirror of the Accepted case. A decline request against an already
                        // declined offer shows nothing, while an accept request reports that the
                        // offer was declined.
                        if (!isAccepted){
                            break show;
                        }
                        title = context.getString(R.string.wp_wait_list_offer_already_declined_alert_title);
                        message = context.getString(R.string.wp_wait_list_offer_already_declined_alert_message);
                        break;
                    case Expired:
                        // Declining an expired offer shows nothing. Accepting one reports the
                        // not-scheduled title with the expired message.
                        if (!isAccepted) {
                            break show;
                        }
                        title = context.getString(R.string.wp_wait_list_appointment_not_scheduled_alert_title);
                        message = context.getString(R.string.wp_wait_list_offer_expired_alert_message);
                        break;
                    default:
                        // Only the message is set here and the title stays empty. Because the
                        // check below needs both to be empty to skip the dialog, this retry
                        // message is still shown.
                        message = context.getString(R.string.wp_futureappointment_alert_respondfail_tryagain);
                        break;
                }
                break;
        }

        // The dialog is skipped only when both strings are empty. A message with an empty title is
        // still shown.
        if (StringUtils.isNullOrEmpty(title) && StringUtils.isNullOrEmpty(message)) {
            return;
        }
        DialogHelper.showMessageDialogText(context, title, message);
    }

    public static void showDialogForCode(Context context, int code){
        // The alert content, buttons and any contact action all come from the ContactLink built
        // for this code. This method only opens it.
        ContactLink contactLink = AppointmentDisplayUtil.getVideoTooEarlyAlert(context, code);
        contactLink.open(context);
    }

    /**
     * The video visit cannot be joined yet, when the exact time it opens is not known.
     */
    public static void showVideoTooEarlyAlert(Context context) {
        // Uses the generic failure title with a fixed body, since no open time is available to
        // include.
        String title = context.getString(R.string.wp_generic_failure_title);
        String body = context.getString(R.string.wp_appointment_video_too_early_generic);
        DialogHelper.showMessageDialogText(context, title, body);
    }

    public static void showWaitListDialog(Context context) {
        // Like the other ContactLink helpers below, it opens whatever link AppointmentDisplayUtil
        // builds, here the full-video-conference alert.
        ContactLink contactLink = AppointmentDisplayUtil.getVideoConferenceFullAlert(context);
        contactLink.open(context);
    }

    public static void showWaitListErrorDialog(Context context) {
        // Opens the link built for a failed video start and adds no checks of its own.
        ContactLink contactLink = AppointmentDisplayUtil.getVideoInitFailedAlert(context);
        contactLink.open(context);
    }

    public static void showVideoHardwareMissingDialog(Context context, DeviceUtil.VideoMissingHardware hardware) {
        ContactLink contactLink = AppointmentDisplayUtil.getVideoHardwareError(context, hardware);
        // Only this helper checks for a null link, so hardware values that yield no link show
        // nothing.
        if (contactLink != null) {
            contactLink.open(context);
        }
    }

    public static void showVisitDialog(Context context) {
        // Opens the cannot-join-video link.
        ContactLink contactLink = AppointmentDisplayUtil.getCannotJoinVideoAlert(context);
        contactLink.open(context);
    }

    public static void showOfferDialog(Context context) {
        // Opens the already-connected-video link.
        ContactLink contactLink = AppointmentDisplayUtil.getAlreadyConnectedVideoAlert(context);
        contactLink.open(context);
    }

    public static void showAppointmentDialog(Context context) {
        // Opens the not-allowed-video link.
        ContactLink contactLink = AppointmentDisplayUtil.getNotAllowedVideoAlert(context);
        contactLink.open(context);
    }

    public static void showSchedulingDialog(Context context) {
        // Opens the video-test-succeeded link.
        ContactLink contactLink = AppointmentDisplayUtil.getVideoTestSucceededAlert(context);
        contactLink.open(context);
    }

    /**
     * Tells the patient that the wait list offer is no longer available.
     */
    public static void showNoOffersFoundDialog(Context context) {
        // Reuses the offers section title as the dialog title, so the alert reads as part of that
        // list.
        String title = context.getString(R.string.wp_appointments_list_offers_section_title);
        String body = context.getString(R.string.wp_appointment_offer_cell_unavailable);
        DialogHelper.showMessageDialogText(context, title, body);
    }

    public static void showSchedulingFailedDialog(Context context) {
        // Fixed title and message with no buttons or callback, so the caller cannot react to how
        // it is closed.
        String title = context.getString(R.string.wp_appointment_alert_scheduling_failed_title);
        String body = context.getString(R.string.wp_appointment_alert_scheduling_failed_message);
        DialogHelper.showMessageDialogText(context, title, body);
    }
}
