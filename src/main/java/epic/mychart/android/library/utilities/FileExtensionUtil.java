package epic.mychart.android.library.utilities;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

/**
 * Utility methods for determining file extensions of files read in through the Storage Access
 *     Framework.
 */

public final class FileExtensionUtil {

    /**
     * Returns the lowercase file extension for the file at the given <i>uri</i>, looking in
     *     several places for content type determination. These methods are tried in order:
     * <ol>
     *     <li>Returns the possible extension determined through the MIME type indicated by the
     *          <i>uri</i></li>
     *     <li>Returns the possible extension determined through the substring following the last
     *         '.' in the content's display filename</li>
     *     <li>Returns the possible extension determined by the <i>uri</i></li>
     * </ol>
     *
     * @param context An application context
     * @param uri The uri whose extension is being identified
     * @return The identified lowercase extension.
     * @see MimeTypeMap#getFileExtensionFromUrl(String)
     * @see MimeTypeMap#getExtensionFromMimeType(String)
     */
    public static String getFileExtension(Context context, Uri uri) {
        String extension = "";
        int columnIdx;

        //Attempt to do the MIME type first:
        Cursor cursor = DeviceUtil.queryDisplayMetadata(uri, context);

        if (cursor != null) {
            //Check first for the MIME type of the file return:
            columnIdx = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);

            if (columnIdx >= 0) {
                String mimeType = cursor.getString(columnIdx);
                // getExtensionFromMimeType may return null; isEmpty below handles that case.
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            }

            //If there is no MIME type or the extension lookup---by MIME---fails, try the
            //    display name:
            if (StringUtilities.isEmpty(extension)) {
                columnIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

                if (columnIdx >= 0) {
                    String displayName = cursor.getString(columnIdx);

                    if (!StringUtilities.isEmpty(displayName)) {
                        int index = displayName.lastIndexOf(".");

                        //Extract the substring following the last "."
                        if (index > 0 && index < displayName.length() - 1) {
                            extension = displayName.substring(index + 1);
                        }
                    }
                }
            }

            // The cursor is closed only on the normal path; an exception before this line leaves
            // it open.
            cursor.close();
        }

        //Fall back to the extension found in the uri:
        if (StringUtilities.isEmpty(extension)) {
            extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        }

        //Lowercase the extension and trim whitespace
        return StringUtilities.toLowerCaseSafe(extension).trim();
    }
}
