/*
 * Gson model for one push notification's details; only the deep link url has a getter, while the
 * id and focus fields are filled but not exposed.
 */
package epic.mychart.android.library.pushnotifications;

import com.google.gson.annotations.SerializedName;

public class PushNotificationDetails
{
    @SerializedName("DeepLinkURL")
    private String deepLinkUrl;

    @SerializedName("PushNotificationID")
    private String pushNotificationId;

    @SerializedName("FocusWPR")
    private String focusWpr;

    public String getDeepLinkUrl()
    {
        return deepLinkUrl;
    }

}
