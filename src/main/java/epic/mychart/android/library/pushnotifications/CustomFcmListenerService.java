package epic.mychart.android.library.pushnotifications;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.StringUtilities;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/* 
 *
 * This class is the fcm service.
 * This service is responsible for receiving and processing incoming
 *		notifications.
 */
public class CustomFcmListenerService extends FirebaseMessagingService
{

	public static String RECEIVED_FIREBASE_TOKEN = "CustomFcmListenerService.RECEIVED_FIREBASE_TOKEN";
	public static String RECEIVED_COMPANION_NOTIFICATION = "CustomFcmListenerService.RECEIVED_COMPANION_NOTIFICATION";

	/**
	 * Synchronized so two messages handled at once never read the same stored counter and get the
	 * same notification id.
	 */
	private static synchronized int nextNotificationId()
	{
		// The counter is kept in preferences, so ids keep rising across restarts; it starts at 0
		// and increments by one per notification.
		int pnID = AppPreferences.getInt("FirebaseMessagingService#PushNotificationID", 0);
		AppPreferences.putInt("FirebaseMessagingService#PushNotificationID", pnID + 1);
		return pnID;
	}

	/**
	 * Takes the text after the last dash, so "ABC-123" gives "123"; with no dash or a blank tail
	 * it returns an empty string.
	 */
	public static String getOrgId(String customerId){
		int dashIndex = customerId.lastIndexOf('-');
		if(dashIndex >= 0){
			String orgid = customerId.substring(dashIndex + 1);
			if(!StringUtils.isBlank(orgid)){
				return orgid;
			}
		}
		return "";
	}


	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		// Start the registration service to send the new token to the server.
		Intent intent = new Intent(this, RegistrationIntentService.class);
		intent.putExtra(RECEIVED_FIREBASE_TOKEN, token);
		RegistrationIntentService.enqueueWork(this, intent);

	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage){
		if(remoteMessage != null && remoteMessage.getData() != null){
			processRemoteMessage(remoteMessage.getData());
		}
	}

	public void processRemoteMessage(Map<String, String> data) {
		if(data == null) {
			return;
		}

		// Only the "payload" entry is read; a blank or missing payload drops the message with no
		// notification.
		String payload = data.get("payload");
		if(!StringUtils.isBlank(payload)){
			try{
				JSONObject json = getJsonObjectPayload(payload);
				// We don't continue processing the message if it has no alert or does not have a customerid specified
				if(!json.isNull("alert") && !json.isNull("customerID")){
					String message = json.getString("alert");
					String orgId = getOrgId(json.getString("customerID"));
					String title;
					if(json.isNull("messageTitle")){
						// With no title in the payload the application name is used, and if that
						// is empty too the message is dropped.
						title = MyChartManager.getApplicationName(CustomFcmListenerService.this);
						if (StringUtilities.isEmpty(title)) {
							return;
						}
					}else{
						title = json.getString("messageTitle");
					}
					String pnid = "";
					if(!json.isNull("notificationID")){
						pnid = json.getString("notificationID");
					}

					// An id is taken only once the message is known to be shown or dropped late,
					// so ids may skip when processing stops below.
					int notificationId = nextNotificationId();
					String series = "";
					if(!json.isNull("notificationSource")){
						series = json.getString("notificationSource");
					}
					boolean hasSeries = StringUtilities.equalsIgnoreCaseNullSafe(series, "CareCompanion");

					// Only the part of the source before "#" is compared, so "VirtualCare#Tasks"
					// counts as VirtualCare.
					if(StringUtilities.equalsIgnoreCaseNullSafe(series.split("#")[0], "VirtualCare") || hasSeries) {
						sendBroadcastToLocalBroadcastManager(new Intent(RECEIVED_COMPANION_NOTIFICATION));
						// VirtualCare task messages and all CareCompanion messages become to-do
						// notifications and skip the regular one.
						if (StringUtilities.splitContains(series, "#", "Tasks", false) || hasSeries) {
							// Task notifications are shown as to-do notifications
							sendToDoNotification(title, message, notificationId, pnid, orgId);
							return;
						}
					}

					//Send notification and set up the intent that will be launched
					sendNotification(title, message, notificationId, pnid, orgId);
				}
			}catch(JSONException e) {
				// Parse failures are logged and the message is dropped instead of crashing the
				// service.
				Log.e("JSONException", e.toString());
			}catch(Exception e){
			    Log.e("PayloadException", e.toString());
			}
		}
	}

	public JSONObject getJsonObjectPayload(String payload) throws JSONException {
		return new JSONObject(payload);
	}

	/**
	 * Sends a local broadcast on the LocalBroadcastManager.
	 * @param changeEvent Intent containing information about the change.
	 * @return True if a receiver got the broadcast and false otherwise.
	 */
	public boolean sendBroadcastToLocalBroadcastManager(Intent changeEvent) {
		return LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(changeEvent);
	}

	/**
	 * Sends the push notification with the notification id specified
	 *
	 * @param title	The notification title
	 * @param message The notification message
	 * @param notificationId The id of the notification
	 * @param pnid The ID of the push notification
	 * @param orgId The organization id taken from the customer id
	 */
	public void sendNotification(String title, String message, int notificationId, String pnid, String orgId) {
		// The last argument is passed through as-is to the notification helper.
		NotificationUtil.showIntentNotification(this, title, message, notificationId, pnid, orgId, PendingIntent.FLAG_ONE_SHOT);
	}

	public void sendToDoNotification(String title, String message, int notificationId, String pnid, String orgId) {
		NotificationUtil.showTodoNotificationWithIntent(this, title, message, notificationId, pnid, orgId, PendingIntent.FLAG_ONE_SHOT);
	}

}
