package epic.mychart.android.library.customobjects;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import epic.mychart.android.library.messages.Attachment;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.StringUtilities;

import java.io.File;
import java.util.Locale;

/**
 * A class to contain links to files that can potentially be used as attachments for a message
 */

public class AttachmentFile
{
    private ExternalFile file;
    private String path = "";
    private long sizeKb = -1;
    private String extension = "";
    private String displayName = "";
    /**
     * Stays null until setAttachmentType is called; the constructor never sets it.
     */
    private Attachment.AttachmentType attachmentType;

    /**
     * The constructor for the AttachmentFile object.
     * @param file The file that the AttachmentFile will contain.
     */
    @SuppressWarnings("WeakerAccess")
    public AttachmentFile(Context context, ExternalFile file)
    {
        setFile(file);

        // Try to find file info from a content provider first, if possible.
        Cursor metaCursor = DeviceUtil.queryFileCursor(file.getFileUri(), context);
        // Content provider metadata is preferred; only when no cursor comes back is the File
        // itself read.
        if (metaCursor != null) {
            setPath(metaCursor.getString(metaCursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
            // The byte count is truncated to whole kilobytes: 1536 bytes gives 1, and anything
            // under 1024 bytes gives 0.
            setSizeKb(metaCursor.getLong(metaCursor.getColumnIndex(MediaStore.MediaColumns.SIZE))
                              / 1024);

            String mimeType = metaCursor.getString(metaCursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            // Extension and display name are only filled when the MIME type maps to a known
            // extension; otherwise both stay "" even though path and size were read.
            if (!StringUtilities.isEmpty(extension)) {
                setExtension(extension.toUpperCase(Locale.US));
                setDisplayName(metaCursor.getString(metaCursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));

                // If we didn't find a display name, try getting the title metadata instead.
                if (StringUtilities.isEmpty(getDisplayName())) {
                    // TITLE is only consulted when DISPLAY_NAME is empty.
                    setDisplayName(metaCursor.getString(metaCursor.getColumnIndex(MediaStore.Images.ImageColumns.TITLE)));
                }
            }

            // The cursor is closed only after every column it supplies has been read.
            metaCursor.close();
        }
        // If no metadata found, get the info that we can get for any File.
        else {
            File fileObject = file.getFile();
            setPath(fileObject.getPath());

            String fileName = fileObject.getName();
            int period = fileName.lastIndexOf(".");
            setDisplayName(fileName);

            // A trailing period gives an empty extension ("photo." gives ""), a name without one
            // keeps the "" default, and "scan.pdf" gives "PDF".
            if (period > -1 && period < fileName.length()) {
                setExtension(fileName.substring(period + 1).toUpperCase(Locale.US));
            }

            // Same truncation as the provider branch: a 2047 byte file reports 1.
            setSizeKb(fileObject.length() / 1024);
        }
    }

    /**
     * Call this method to get a Uri to find the file on the user's device.
     * @param context The context to be used to look up the file.
     */
    public Uri getContentUri(Context context)
    {
        return file.getUri(context);
    }
    /**
     * Call this method to get a name that can be used to differentiate this file in user
     * interfaces.
     */
    @SuppressWarnings("WeakerAccess")
    public String getDisplayName() { return displayName; }
    /**
     * Call this method to get a string representing the extension that this file has.
     */
    public String getExtension() { return extension; }
    /**
     * Call this method to get the path of the file on the user's device.
     */
    @SuppressWarnings("unused")
    public String getPath() { return path; }
    public Uri getFileUri() { return file.getFileUri();}
    /**
     * Call this method to get the size of this file in kilobytes.
     */
    public long getSizeKb() { return sizeKb; }
    /**
     * Call this method to get the AttachmentType of the Attachment object associated with this
     * AttachmentFile.
     */
    public Attachment.AttachmentType getAttachmentType() { return attachmentType; }

    private void setDisplayName(String name) { displayName = name; }
    private void setExtension(String extension) { this.extension = extension; }
    private void setFile(ExternalFile file) { this.file = file; }
    private void setPath(String path) { this.path = path; }
    private void setSizeKb(long sizeKb) { this.sizeKb = sizeKb; }
    /**
     * @param attachmentType The AttachmentType to set for the associated Attachment object.
     */
    public void setAttachmentType(Attachment.AttachmentType attachmentType) { this.attachmentType = attachmentType; }
}
