/*
 * Models one message attachment, filled from server XML by readFromXml, from a file picked on the
 * device through an AttachmentFile, or from a Parcel. The file extension sets attachmentType. That
 * type decides whether saveToImageDir writes the bytes to the app's private imageDir and which
 * kind of thumbnail getThumbnail builds. usesUris keeps two storage modes apart: local picks carry
 * source and content URIs, while server attachments carry raw bytes or Base64 text plus a dcsId.
 * writeToParcel and the Parcel constructor move only the fields of the active mode, in the same
 * order.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.AttachmentFile;
import epic.mychart.android.library.utilities.MediaUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A file attached to a message
 */
public class Attachment implements IParcelable {
    //region Members

    @SerializedName("DcsId")
    private String dcsId;

    @SerializedName("FileExtension")
    private String fileExtension;
    @SerializedName("Label")
    private String label;
    /**
     * Path of the file on disk. It is set from an AttachmentFile, restored from a Parcel, or
     * pointed at the written copy by saveToImageDir, and it is read by getFileName and
     * getThumbnail.
     */
    private String filePath;
    @SerializedName("Data")
    private byte[] data;
    /**
     * Base64 text of the content, taken from the base64data tag; when it is non-empty, getData
     * decodes it and ignores data.
     */
    private String base64Data;
    private Uri sourceUri;
    private Uri localUri;
    /**
     * True only for attachments built from an AttachmentFile; it selects which fields the Parcel
     * methods carry.
     */
    private boolean usesUris = false;
    /**
     * Derived from fileExtension by setFileExtension, and stays UNKNOWN until an extension is set.
     */
    private AttachmentType attachmentType = AttachmentType.UNKNOWN;
    /**
     * Cached by getThumbnail so the image or video is decoded at most once per instance when
     * decoding succeeds.
     */
    private Bitmap thumbnail;

    //endregion

    //region Static Members

    public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in);
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };

    /**
     * Lower-case extensions matched exactly by the three extension checks; the lists share no
     * entry, so at most one type can match.
     */
    private static final String[] imageExtensions = {"jpg", "jpeg", "png", "bmp", "bmpf"};
    private static final String[] videoExtensions = {"mov", "mp4", "3gp", "3gpp"};
    private static final String[] pdfExtensions = {"pdf"};

    public enum AttachmentType {
        UNKNOWN(-1),
        IMAGE(0),
        VIDEO(1),
        PDF(2);

        private int _value;

        AttachmentType(int value) {
            _value = value;
        }

        /**
         * Maps a stored integer back to a type by linear search; a value without a match, such as
         * 5, gives UNKNOWN.
         */
        public static AttachmentType getEnum(int value) {
            for(AttachmentType v : values()) {
                if (v.getValue() == value) {
                    return v;
                }
            }

            return UNKNOWN;
        }

        public int getValue() {return _value;}
    }

    //endregion

    //region Methods

    private boolean isImageExtension(String s) {
        boolean isImage = false;
        // Lower-casing and trimming make " JPG" match "jpg"; the video and PDF checks do the same.
        s = StringUtil.toLowerCase(s).trim();

        for(String imageExtension : imageExtensions) {
            if (s.equals(imageExtension)) {
                isImage = true;
                break;
            }
        }

        return isImage;
    }

    private boolean isPdfExtension(String s) {
        boolean isPdf = false;
        s = StringUtil.toLowerCase(s).trim();

        for(String pdfExtension : pdfExtensions) {
            if (s.equals(pdfExtension)) {
                isPdf = true;
                break;
            }
        }

        return isPdf;
    }

    private boolean isVideoExtension(String s) {
        boolean isVideo = false;
        s = StringUtil.toLowerCase(s).trim();

        for(String videoExtension : videoExtensions) {
            if (s.equals(videoExtension)) {
                isVideo = true;
                break;
            }
        }

        return isVideo;
    }

    private void clearData() {
        data = new byte[0];
    }

    private void setLocalUri(Uri localUri) {
        this.localUri = localUri;
    }

    Uri getLocalUri() {
        return localUri;
    }

    /**
     * Base64 text wins over raw bytes: a non-empty base64Data is decoded again on every call, and
     * otherwise the data array is returned as it is, which may be null or empty.
     */
    public byte[] getData() {
        if (!StringUtil.isNullOrEmpty(base64Data)) {
            return Base64.decode(base64Data, Base64.DEFAULT);
        }

        return data;
    }

    public String getDcsId() {
        return dcsId;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public String getFileName() {
        // Takes what follows the last slash, so "a/b/photo.jpg" gives "photo.jpg"; a path without
        // a slash is returned whole.
        int index = filePath.lastIndexOf('/');
        String fileName = "";

        if (index < 0) {
            fileName = filePath;
        } else {
            fileName = filePath.substring(index + 1);
        }

        return fileName;
    }

    public Uri getSourceUri() {
        return sourceUri;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public void readFromXml(XmlPullParser xpp, String stopAtTag) throws XmlPullParserException, IOException {
        int nextEventType = xpp.next();

        // Read attachment information
        while (XmlUtil.continueReading(xpp, nextEventType, stopAtTag)) {
            // Read attachment information
            if (nextEventType == XmlPullParser.START_TAG) {
                // Tag names are lower-cased, so matching ignores case; tags not listed are stepped
                // over by the next() at the end of the loop.
                switch (StringUtil.toLowerCase(XmlUtil.getTagName(xpp))) {
                    case "data":
                        // Decode the text content into bytes
                        data = MediaUtil.decodeBytes(xpp.nextText());
                        break;
                    case "base64data":
                        base64Data = xpp.nextText();
                        break;
                    case "fileextension":
                        // Goes through setFileExtension so attachmentType follows the parsed
                        // extension.
                        setFileExtension(xpp.nextText());
                        break;
                    case "label":
                        label = xpp.nextText();
                        break;
                    case "dcsid":
                        dcsId = xpp.nextText();
                        break;
                }
            }

            nextEventType = xpp.next();
        }
    }

    public String getFilePath() {
        return filePath;
    }

    Bitmap getThumbnail(Context context) {
        // Only images and videos get a thumbnail, and it is built from filePath, so filePath must
        // be set first; a null result is not cached and is tried again on the next call.
        if (thumbnail == null) {
            switch (attachmentType) {
                case IMAGE:
                    thumbnail = MediaUtil.getImageThumbnail(context, filePath);
                    break;
                case VIDEO:
                    thumbnail = MediaUtil.getVideoThumbnail(filePath);
                    break;
                default:
                    thumbnail = null;
            }
        }

        return thumbnail;
    }

    public AttachmentType getAttachmentType() {
        return attachmentType;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;

        // Image is tested before video and PDF; any other extension, such as "gif", leaves the
        // type UNKNOWN.
        if (isImageExtension(fileExtension)) {
            attachmentType = AttachmentType.IMAGE;
        } else if (isVideoExtension(this.fileExtension)) {
            attachmentType = AttachmentType.VIDEO;
        } else if (isPdfExtension(this.fileExtension)) {
            attachmentType = AttachmentType.PDF;
        } else {
            attachmentType = AttachmentType.UNKNOWN;
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(filePath);
        dest.writeString(fileExtension);
        // The flag goes out as a one-element boolean array, and the Parcel constructor reads it
        // back the same way; every write here must match the read order there.
        dest.writeBooleanArray(new boolean[] { usesUris });

        if (usesUris) {
            dest.writeParcelable(sourceUri, flags);
            dest.writeParcelable(localUri, flags);
        } else {
            // The length is written first so the reader can size its array before readByteArray
            // fills it; null data goes out as length 0 with an empty array.
            dest.writeInt(data == null ? 0 : data.length);
            dest.writeByteArray(data == null ? new byte[0] : data);
            dest.writeString((StringUtils.isBlank(base64Data) ? "" : base64Data));
            dest.writeString(dcsId);
        }
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void saveToImageDir(Context context) {
        if (getAttachmentType() == AttachmentType.VIDEO || getAttachmentType() == AttachmentType.IMAGE) {
            // The saved name is the label plus the lower-cased extension, so label "scan" with
            // extension "JPG" gives "scan.jpg".
            String fileName = getLabel() + "." + getFileExtension().toLowerCase();
            ContextWrapper cw = new ContextWrapper(context);
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            File file = new File(directory, fileName);
            // A label with path parts such as "../" could resolve outside imageDir; in that case
            // nothing is written, and filePath, data and thumbnail stay as they were.
            if (!isInsideDirectory(directory, file)) {
                return;
            }
            FileOutputStream fos = null;

            try {
                fos = new FileOutputStream(file);
                fos.write(getData());
            } catch (Exception ex) {
                // Write failures are ignored
            } finally {
                MediaUtil.closeQuietly(fos);
            }

            // Runs even when the write above failed, since errors are swallowed. filePath must
            // point at the saved copy before getThumbnail, which reads from filePath.
            setFilePath(directory.getAbsolutePath() + "/" + getLabel() + "." + getFileExtension().toLowerCase());
            getThumbnail(context);
            // Clearing the raw bytes comes last so they are still there for the write above.
            clearData();
        }
    }

    private static boolean isInsideDirectory(File directory, File file) {
        try {
            // The trailing separator stops a sibling such as "/d/dirOther/f" from passing as
            // inside "/d/dir". Canonical paths resolve ".." first, so "/d/dir/../f" becomes "/d/f"
            // and fails. Any IOException counts as outside.
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public Attachment() { }

    public Attachment(Context context, AttachmentFile attachmentFile) {
        this.usesUris = true;
        this.attachmentType = attachmentFile.getAttachmentType();
        this.sourceUri = attachmentFile.getFileUri();
        setLocalUri(attachmentFile.getContentUri(context));
        // setFileExtension recomputes attachmentType from the extension, replacing the type copied
        // from attachmentFile above.
        setFileExtension(attachmentFile.getExtension());
        this.label = attachmentFile.getDisplayName();
        this.filePath = attachmentFile.getPath();
    }

    protected Attachment(Parcel in) {
        label = in.readString();
        filePath = in.readString();
        // Reads in the order writeToParcel writes. The extension goes through setFileExtension, so
        // attachmentType, which is not parceled, is rebuilt from it.
        setFileExtension(in.readString());
        boolean[] bools = new boolean[1];
        in.readBooleanArray(bools);
        usesUris = bools[0];

        if (usesUris) {
            sourceUri = in.readParcelable(Uri.class.getClassLoader());
            setLocalUri((Uri) in.readParcelable(Uri.class.getClassLoader()));
        } else {
            // Sizes the array from the written length, because readByteArray needs an array of
            // exactly that length.
            data = new byte[in.readInt()];
            in.readByteArray(data);
            base64Data = in.readString();
            dcsId = in.readString();
        }
    }

    //endregion
}
