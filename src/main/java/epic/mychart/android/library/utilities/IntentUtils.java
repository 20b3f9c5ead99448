package epic.mychart.android.library.utilities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import epic.mychart.android.library.customobjects.AttachmentFile;
import epic.mychart.android.library.customobjects.ExternalFile;

/**
 * Builds the intents the library starts: its own screens by class name, views of links, and the
 * system's image cropping.
 */
public final class IntentUtils {

    private static final String CROP_ACTION = "com.android.camera.action.CROP";

    private IntentUtils() {
    }

    /**
     * An intent for the library class named target (a full class name) with the action; any
     * other target (e.g. an organization id) gives the app's launch intent carrying it as
     * "target".
     */
    public static Intent createIntent(Context context, String target, @Nullable String action) {
        Intent intent;
        if (target != null && target.indexOf('.') > 0) {
            intent = new Intent();
            intent.setComponent(new ComponentName(context.getPackageName(), target));
        } else {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent == null) {
                intent = new Intent();
            }
            intent.putExtra("target", target);
        }
        if (!StringUtilities.isEmpty(action)) {
            intent.setAction(action);
        }
        return intent;
    }

    /** The uri with the query parameters added (the uri itself when there are none). */
    public static Uri buildLinkUri(Uri uri, @Nullable Map<String, String> parameters) {
        if (uri == null || parameters == null || parameters.isEmpty()) {
            return uri;
        }
        Uri.Builder builder = uri.buildUpon();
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
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        if (square) {
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
        }
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, uri);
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
