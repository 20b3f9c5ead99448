package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import epic.mychart.android.library.customobjects.AttachmentFile;
import epic.mychart.android.library.customobjects.ExternalFile;
import epic.mychart.android.library.pushnotifications.NotificationActivity;

/**
 * Builds the intents the library starts: the notification screen, views of links, and the
 * system's image cropping.
 */
public final class IntentUtils {

    /**
     * Not a platform constant; getCropIntent resolves it before returning, so callers get null
     * where no installed app handles it.
     */
    private static final String CROP_ACTION = "com.android.camera.action.CROP";

    private IntentUtils() {
    }

    /**
     * The intent a notification opens: the notification screen (NotificationActivity) with the
     * organization id and the push notification id (empty when none) that it reads.
     */
    public static Intent createIntent(Context context, String orgId, @Nullable String pnid) {
        Intent intent = new Intent(context, NotificationActivity.class);
        intent.putExtra("epic.mychart.android.library.device.notificationactivity#from", "PushNotifications");
        intent.putExtra("epic.mychart.android.library.utilities.NotificationUtil#orgid", orgId);
        // Put even when pnid is null. These key strings must match the ones the notification
        // screen reads.
        intent.putExtra("epic.mychart.android.library.utilities.NotificationUtil#pnidserver", pnid);
        return intent;
    }

    /** The uri with the query parameters added (the uri itself when there are none). */
    public static Uri buildLinkUri(Uri uri, @Nullable Map<String, String> parameters) {
        // Null or empty parameters return the same uri instance, not a rebuilt copy.
        if (uri == null || parameters == null || parameters.isEmpty()) {
            return uri;
        }
        Uri.Builder builder = uri.buildUpon();
        // Query parameters already on the uri are kept and these are appended after them;
        // appendQueryParameter encodes keys and values.
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }

    /** An intent viewing the uri (with the parameters added). */
    public static Intent getViewIntent(Uri uri, @Nullable Map<String, String> parameters) {
        return new Intent(Intent.ACTION_VIEW, buildLinkUri(uri, parameters));
    }

    /**
     * An intent for the system's cropping of the image file to at most width by height (a square
     * crop when square), or null if no app on the device crops images.
     */
    @Nullable
    public static Intent getCropIntent(Context context, AttachmentFile file, int width, int height,
                                       @Nullable HashMap<String, ExternalFile> externalFiles, boolean square) {
        if (context == null || file == null) {
            return null;
        }
        Uri uri = file.getContentUri(context);
        if (uri == null) {
            return null;
        }
        Intent intent = new Intent(CROP_ACTION);
        intent.setDataAndType(uri, "image/*");
        // Write is granted as well as read because the crop result is written back to the same uri
        // (EXTRA_OUTPUT below).
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        if (square) {
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
        }
        intent.putExtra("scale", true);
        // With return-data false the result lands in the output uri rather than as a bitmap in the
        // result intent.
        intent.putExtra("return-data", false);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, uri);
        // Resolved last, after every extra is set; null here means no installed app offers the
        // crop action.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return null;
        }
        return intent;
    }

    @Nullable
    public static Intent createCropIntent(Context context, AttachmentFile file, int width, int height,
                                          @Nullable HashMap<String, ExternalFile> externalFiles, boolean square) {
        return getCropIntent(context, file, width, height, externalFiles, square);
    }
}
