package epic.mychart.android.library.utilities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customactivities.ResumeAppActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.pushnotifications.NotificationActivity;
import epic.mychart.android.library.telemedicine.TelehealthWaitingRoomActivity;

/**
 * Helper class for posting notifications
 */
public class NotificationUtil
{
    /**
     * Creates a new notification object showing the user is waiting for arrival time.
     */
    public static android.app.Notification createArrivalNotification(Context context, boolean showBlueToothMessage)
    {
        // The platform builder is used so that the O-only channel, badge and lockscreen settings
        // below can be set directly.
        Notification.Builder builder = new Notification.Builder(context);

        builder.setSmallIcon(R.drawable.wp_icon_location);
        builder.setAutoCancel(false);
        builder.setContentTitle(context.getString(R.string.wp_appointment_arrival_notification_content_title));
        int messageResource = showBlueToothMessage ? R.string.wp_appointment_arrival_notification_content_text_bluetooth : R.string.wp_appointment_arrival_notification_content_text;
        builder.setContentText(context.getString(messageResource));
        builder.setLocalOnly(true);
        // The notification is also not auto-cancelled, so it stays until the app removes it
        // itself.
        builder.setOngoing(true); // keeps the user from clearing the notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            builder.setBadgeIconType(R.drawable.wp_icon_location);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
            {
                NotificationChannel arrivalNotificationChannel;
                // The channel is created only once. After that the existing channel is reused, so
                // its settings persist and edits here do not reach users who already have it.
                if (notificationManager.getNotificationChannel("wp_appt_arrival_notification_channel") == null)
                {
                    arrivalNotificationChannel = new NotificationChannel("wp_appt_arrival_notification_channel",
                                                                         context.getString(R.string.wp_appointment_arrival_notification_channel_name),
                                                                         NotificationManager.IMPORTANCE_DEFAULT);
                    arrivalNotificationChannel.setDescription(context.getString(R.string.wp_appointment_arrival_notification_channel_description));
                    arrivalNotificationChannel.setShowBadge(true);
                    //Making sure that we dont vibrate here
                    arrivalNotificationChannel.setVibrationPattern(new long[]{0});
                    arrivalNotificationChannel.setSound(null, null);
                    // VISIBILITY_SECRET hides this notification entirely on a secure lock screen.
                    arrivalNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                    notificationManager.createNotificationChannel(arrivalNotificationChannel);
                }
                else
                {
                    arrivalNotificationChannel = notificationManager.getNotificationChannel("wp_appt_arrival_notification_channel");
                }
                builder.setChannelId(arrivalNotificationChannel.getId());
            }
        }
        else
        {
            //Making sure that we dont vibrate here
            builder.setVibrate(new long[]{0});
            builder.setSound(null, null);
        }
        return builder.build();
    }

    /**
     * Gets the notification channel id for the general notification
     *
     * @return The id of the general notification channel
     */
    private static String getGeneralChannelId(Context context)
    {
        //if api level is < O then channels do not exist
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            // Below O the channel id is ignored by NotificationCompat, so an empty string is
            // enough here.
            return "";
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
        {
            return "";
        }
        // Created only on first use. Later changes to these settings do not alter an existing
        // channel.
        if (notificationManager.getNotificationChannel("wp_general_notification_channel") == null)
        {
            String categoryString = context.getString(R.string.wp_general_notification_category_name);
            NotificationChannel generalChannel = new NotificationChannel("wp_general_notification_channel", categoryString, NotificationManager.IMPORTANCE_DEFAULT);
            generalChannel.enableLights(false);
            generalChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            generalChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(generalChannel);
        }

        return "wp_general_notification_channel";
    }

    /**
     * Gets the notification channel id for the todo notification
     *
     * @return The id of the todo notification channel
     */
    private static String getTodoChannelId(Context context)
    {
        //if api level is < O then channels do not exist
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            return "";
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
        {
            return "";
        }
        // Uses the same setup as the general channel but a separate id, so users can mute to-do
        // notifications on their own.
        if (notificationManager.getNotificationChannel("wp_todo_notification_channel") == null)
        {
            String categoryString = context.getString(R.string.wp_todo_notification_category_name);
            NotificationChannel generalChannel = new NotificationChannel("wp_todo_notification_channel", categoryString, NotificationManager.IMPORTANCE_DEFAULT);
            generalChannel.enableLights(false);
            generalChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            generalChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(generalChannel);
        }

        return "wp_todo_notification_channel";
    }

    /**
     * Gets the notification channel id for the vidyo notification
     *
     * @return The id of the vidyo notification channel
     */
    private static String getVidyoChannelId(Context context)
    {
        //if api level is < O then channels do not exist
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            return "";
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
        {
            return "";
        }
        if (notificationManager.getNotificationChannel("wp_vidyo_notification_channel") == null)
        {
            String categoryString = context.getString(R.string.wp_videovisit_notification_category_name);
            // IMPORTANCE_LOW posts without sound, which matches the null sound passed for the
            // waiting-room notification.
            NotificationChannel vidyoChannel = new NotificationChannel("wp_vidyo_notification_channel", categoryString, NotificationManager.IMPORTANCE_LOW);
            vidyoChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            vidyoChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(vidyoChannel);
        }
        return "wp_vidyo_notification_channel";
    }

    /**
     * Shows a notification for community asynchronous updates.
     *
     * @param context          Context for fetching strings and the notification manager
     * @param communityName    The name of the community for which updates were delivered
     * @param successUserNames The names of the recipients that were successfully posted to, formatted as a comma delimited string.
     * @param errorUserNames   The names of the recipients that reported errors, formatted as a comma delimited string.
     */
    public static void showCommunityUpdateNotification(Context context, String communityName, String successUserNames, String errorUserNames, String topic,
                                                       final String wprId, final String deepLinkUrl)
    {
        boolean hasSuccess = !StringUtils.isBlank(successUserNames);
        boolean hasError = !StringUtils.isBlank(errorUserNames);
        //If there was no successful recipients and no recipients with errors, then we don't need to show anything.
        if (!hasSuccess && !hasError)
        {
            return;
        }
        final Intent notificationIntent = new Intent(context, NotificationActivity.class);
        String title;
        String tapMessage = context.getString(R.string.wp_community_tap_view_view_message);

        String defaultTitle = MyChartManager.getApplicationName(context);
        if (hasSuccess && !hasError)
        {
            title = context.getString(R.string.wp_community_update_complete_notification_title, communityName, successUserNames, topic, tapMessage);

            //The extras are only added when there is a single successful recipient
            if (!successUserNames.contains(","))
            {
                notificationIntent.putExtra("H2GPPAsynNotifications", true);
                notificationIntent.putExtra("epic.mychart.android.library.utilities.NotificationUtil#wprid", wprId);
                notificationIntent.putExtra("epic.mychart.android.library.utilities.NotificationUtil#deeplinkurl", deepLinkUrl);
                // Session.getServer() must be non-null here, or this line throws.
                notificationIntent.putExtra("customerID", Session.getServer().getCustomerId());
            }
        }
        else
        {
            //Determine the title.
            if (!hasSuccess)
            {
                title = context.getString(R.string.wp_community_update_complete_with_error_notification_title, communityName, errorUserNames, topic, tapMessage);
            }
            else //has both successful and errored recipients
            {
                title = context.getString(R.string.wp_community_update_complete_with_success_and_error_notification_title, communityName, successUserNames, errorUserNames, topic, tapMessage);
            }
        }

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        //Get current seconds and take a substring (have to use substring because we need an int but current ms is long)
        String suffix = Long.valueOf(System.currentTimeMillis() / 1000).toString();
        // The last digit of the epoch seconds is dropped, and the next four digits are appended to
        // 50002. For example, 1700000123 gives "0012" and id 500020012. The nine-digit result
        // always fits an int, repeats every 100000 seconds, and is shared within a 10-second
        // window, so a later update replaces an earlier one.
        int notificationId = Integer.parseInt(String.valueOf(50002) + suffix.substring(suffix.length() - 5, suffix.length() - 1));
        postNotification(context, notificationIntent, defaultTitle, title, sound, true, notificationId,
                         PendingIntent.FLAG_CANCEL_CURRENT, false, getGeneralChannelId(context));
    }

    /**
     * This method will cause the Notification Manager to post a notification
     */
    public static void showIntentNotification(Context context, String title, String text, int notificationId, String actionToAdd, String classToAdd, int flagsToAdd)
    {
        Intent intent = IntentUtils.createIntent(context, classToAdd, actionToAdd);

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        postNotification(context, intent, title, text, sound, true, notificationId, flagsToAdd, false, getGeneralChannelId(context));
    }

    /**
     * This method will cause the Notification Manager to post a generic notification
     */
    public static void showNotification(Context context, String title, String text, int notificationId, Intent notificationIntent, int flagsToAdd)
    {
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        postNotification(context, notificationIntent, title, text, sound, true, notificationId, flagsToAdd, false, getGeneralChannelId(context));
    }

    /**
     * Show the Google Fit reauthentication notification with some default values
     *
     * @param context Context for the notification
     */
    public static void showGoogleFitReauthNotification(Context context)
    {
        Intent intent = new Intent(context, ResumeAppActivity.class);
        String notificationMessage = context.getString(R.string.wp_google_fit_reauthentication_message);
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String appName = MyChartManager.getApplicationName(context);
        // The fixed id 50000 means a new reauthentication notification replaces any earlier one
        // rather than stacking.
        postNotification(context, intent, appName, notificationMessage, uri, true, 50000, PendingIntent.FLAG_CANCEL_CURRENT, false, getGeneralChannelId(context));
    }

    /**
     * Private helper method handling most of the boilerplate notification stuff
     *
     * @param context   Context for the notification
     * @param intent    Intent to launch upon user clicking the notification
     * @param title     Title for the notification
     * @param text      Text for the notification
     * @param uri       Audio uri to play as the notification sound
     * @param autoclear Boolean that determines whether the notification auto-clears when clicked
     */
    private static void postNotification(Context context, Intent intent, String title, String text, Uri uri, boolean autoclear, int id, int flags, boolean persistent, String channelID)
    {
        // channelID is ignored below O, where the sound and other settings on this builder take
        // effect instead.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelID);
        notificationBuilder.setSmallIcon(R.drawable.branding_notification_icon);  //Sets the icon visible in the notification tray.
        notificationBuilder.setSound(uri); //Sets the sound for the notification.
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(text);
        notificationBuilder.setStyle(style);
        notificationBuilder.setAutoCancel(autoclear);
        notificationBuilder.setOngoing(persistent);

        // The notification id doubles as the request code. Reusing an id therefore replaces both
        // the notification and, with FLAG_CANCEL_CURRENT, its earlier PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, flags | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(pendingIntent);

        Notification notification = notificationBuilder.build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // If the system service is unavailable, the notification is silently not posted.
        if (notificationManager != null)
        {
            notificationManager.notify(id, notification);
        }
    }

    /**
     * The waiting-room notification is ongoing and uses a fixed resource id, so only one can exist
     * at a time, and reposting updates it.
     */
    public static void showVideoWaitingRoomNotification(Context context, final Appointment appt)
    {
        final Intent intent = TelehealthWaitingRoomActivity.createIntent(context, appt);
        final String title = MyChartManager.getApplicationName(context);
        final String text = context.getResources().getString(R.string.wp_videovisit_waitroom_backgroundmsg);
        // No sound is requested; on O and above the low-importance channel also stays silent.
        final Uri sound = null;
        final boolean autoClear = true;
        final int notificationFlags = PendingIntent.FLAG_CANCEL_CURRENT;
        final boolean persistent = true;
        final String channelID = getVidyoChannelId(context);

        postNotification(context, intent, title, text, sound, autoClear, R.id.wp_VideoCallNotification, notificationFlags, persistent, channelID);
    }

    /**
     * This method will cause the Notification Manager to post a notification
     */
    public static void showTodoNotificationWithIntent(Context context, String title, String text, int notificationId, String actionToAdd, String classToAdd, int flagsToAdd)
    {
        Intent intent = IntentUtils.createIntent(context, classToAdd, actionToAdd);

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        postNotification(context, intent, title, text, sound, true, notificationId, flagsToAdd, false, getTodoChannelId(context));
    }
}
