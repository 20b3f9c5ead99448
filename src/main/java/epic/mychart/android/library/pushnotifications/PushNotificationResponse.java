/*
 * Gson wrapper around the "PushNotification" object; fetchDetails unwraps it before passing
 * details on.
 */
package epic.mychart.android.library.pushnotifications;

import com.google.gson.annotations.SerializedName;

public class PushNotificationResponse
{

    public PushNotificationDetails getPushNotification()
    {
        return pushNotification;
    }

    @SerializedName("PushNotification")
    private PushNotificationDetails pushNotification;


}
