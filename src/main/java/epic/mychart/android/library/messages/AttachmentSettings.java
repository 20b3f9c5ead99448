/*
 * Holds the server's limits for message attachments: how many may be added, size caps for images
 * and videos, and which image and video extensions are accepted. readFromXml fills the values from
 * the settings XML. The Parcel constructor and writeToParcel carry them between components in a
 * fixed order. Callers check a candidate file with isImageExtensionAllowed or
 * isVideoExtensionAllowed. Those checks compare MIME types rather than extension strings, so
 * different spellings of the same format match one another.
 */
package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Object which holds all of the attachment related settings for a message.
 */

public class AttachmentSettings implements IParcelable {
    //region Static Members

    public static final Parcelable.Creator<AttachmentSettings> CREATOR = new Parcelable.Creator<AttachmentSettings>() {
        @Override
        public AttachmentSettings createFromParcel(Parcel in) {
            return new AttachmentSettings(in);
        }

        @Override
        public AttachmentSettings[] newArray(int size) {
            return new AttachmentSettings[size];
        }
    };

    //endregion

    private final List<String> allowedImageExtensions;
    /**
     * Both lists are final and the getters return them directly, so changes a caller makes show up
     * in later extension checks.
     */
    private final List<String> allowedVideoExtensions;

    /**
     * The count and the two size caps stay 0 when their tag is missing, and are set to 0 when the
     * text is not a number.
     */
    private int maximumAllowed;
    private long maximumImageSize;
    private long maximumVideoSize;

    /**
     * Both sides are mapped through MimeTypeMap, so "jpeg" is allowed when the list holds "JPG",
     * since both map to image/jpeg. An extension with no known MIME type is never allowed, and an
     * empty list allows nothing. Locale.US keeps lower-casing independent of the device language.
     */
    private boolean isExtensionAllowed(String extension, List<String> allowedExtensions) {
        boolean isAllowed = false;

        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String checkingType = mimeTypeMap.getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        if (checkingType != null) {
            for (String allowedExtension : allowedExtensions) {
                String allowedType = mimeTypeMap.getMimeTypeFromExtension(allowedExtension.toLowerCase(Locale.US));
                if (TextUtils.equals(allowedType, checkingType)) {
                    isAllowed = true;
                    break;
                }
            }
        }

        return isAllowed;
    }

    //region Methods

    public AttachmentSettings() {
        allowedImageExtensions = new ArrayList<>();
        allowedVideoExtensions = new ArrayList<>();
    }

    public boolean hasAllowedImageExtensions() {
        return allowedImageExtensions.size() > 0;
    }

    public boolean hasAllowedVideoExtensions() {
        return allowedVideoExtensions.size() > 0;
    }

    public List<String> getAllowedImageExtensions() {
        return allowedImageExtensions;
    }

    public List<String> getAllowedVideoExtensions() {
        return allowedVideoExtensions;
    }

    public int getMaximumAllowed() {
        return maximumAllowed;
    }

    public long getMaximumImageSize() {
        return maximumImageSize;
    }

    public long getMaximumVideoSize() {
        return maximumVideoSize;
    }

    @Override
    public void readFromXml(XmlPullParser xpp, String stopAtTag) throws XmlPullParserException, IOException {
        int nextEventType = xpp.next();

        // Read attachment settings
        while (XmlUtil.continueReading(xpp, nextEventType, stopAtTag)) {
            // Read attachment settings
            if (nextEventType == XmlPullParser.START_TAG) {
                String tagName = XmlUtil.getTagName(xpp);

                // Tag names are compared ignoring case; text that is not a number sets the limit
                // to 0 instead of ending the parse.
                if (tagName.equalsIgnoreCase("MaximumAllowed")) {
                    // This will set the maximum number of attachments allowed.
                    try {
                        setMaximumAllowed(Integer.parseInt(xpp.nextText()));
                    } catch (NumberFormatException e) {
                        setMaximumAllowed(0);
                    }
                } else if (tagName.equalsIgnoreCase("MaximumImageSize")) {
                    // This is the maximum file size for an image.
                    try {
                        setMaximumImageSize(Long.parseLong(xpp.nextText()));
                    } catch (NumberFormatException e) {
                        setMaximumImageSize(0);
                    }
                } else if (tagName.equalsIgnoreCase("MaximumVideoSize")) {
                    // This is the maximum file size for a video.
                    try {
                        setMaximumVideoSize(Long.parseLong(xpp.nextText()));
                    } catch (NumberFormatException e) {
                        setMaximumVideoSize(0);
                    }
                } else if (tagName.equalsIgnoreCase("AllowedImageExtensions")) {
                    // This will create a list of the allowed image extensions
                    XmlUtil.readStringList(xpp, nextEventType, allowedImageExtensions, "AllowedImageExtensions");
                } else if (tagName.equalsIgnoreCase("AllowedVideoExtensions")) {

                    // This will create a list of the allowed video extensions
                    XmlUtil.readStringList(xpp, nextEventType, allowedVideoExtensions, "AllowedVideoExtensions");

                    // Allow "3GPP" whenever "3GP" is allowed
                    if (allowedVideoExtensions.lastIndexOf("3GP") > -1) {
                        // The check is case-sensitive and exact: only an entry of "3GP" adds
                        // "3GPP", and "3gp" adds nothing.
                        allowedVideoExtensions.add("3GPP");
                    }
                }
            }

            nextEventType = xpp.next();
        }
    }

    /**
     * Checks only the image list; the video list plays no part here.
     */
    public boolean isImageExtensionAllowed(String extension) {
        return isExtensionAllowed(extension, allowedImageExtensions);
    }

    public boolean isVideoExtensionAllowed(String extension) {
        return isExtensionAllowed(extension, allowedVideoExtensions);
    }

    public void setMaximumAllowed(int maximumAllowed) {
        this.maximumAllowed = maximumAllowed;
    }

    public void setMaximumImageSize(long maximumImageSize) {
        this.maximumImageSize = maximumImageSize;
    }

    public void setMaximumVideoSize(long maximumVideoSize) {
        this.maximumVideoSize = maximumVideoSize;
    }

    //endregion

    //region IParcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor below: the two string lists, then the
        // count, then the two size caps.
        dest.writeStringList(allowedImageExtensions);
        dest.writeStringList(allowedVideoExtensions);
        dest.writeInt(maximumAllowed);
        dest.writeLong(maximumImageSize);
        dest.writeLong(maximumVideoSize);
    }

    protected AttachmentSettings(Parcel in) {
        // createStringArrayList builds new lists, which is why the final fields are assigned here
        // rather than where they are declared.
        allowedImageExtensions = in.createStringArrayList();
        allowedVideoExtensions = in.createStringArrayList();
        maximumAllowed = in.readInt();
        maximumImageSize = in.readLong();
        maximumVideoSize = in.readLong();
    }

    //endregion
}
