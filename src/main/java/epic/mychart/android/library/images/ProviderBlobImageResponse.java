package epic.mychart.android.library.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds a provider photo parsed from the blob service response, either as raw bytes or as Base64
 * text.
 */
public class ProviderBlobImageResponse implements IParcelable {
    private byte[] photoBytes;
    private String photoBase64;

    // Prefers the Base64 photo and falls back to the raw bytes
    public BitmapDrawable toDrawable(Context context) {
        byte[] imageBytes;
        if (!StringUtilities.isEmpty(photoBase64)) {
            imageBytes = Base64.decode(photoBase64, Base64.DEFAULT);
        } else {
            imageBytes = this.photoBytes;
        }
        // If neither photo is present there is no drawable; undecodable bytes give a null Bitmap.
        if (imageBytes == null) {
            return null;
        }
        Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        return new android.graphics.drawable.BitmapDrawable(context.getResources(), image);
    }

    @Override
    public void readFromXml(XmlPullParser xmlPullParser, String elementName) throws XmlPullParserException, IOException {
        // Advances past the opening tag first, so the loop reads only the children of the element
        // named elementName.
        int event = xmlPullParser.next();
        while (XmlUtils.isWithinElement(xmlPullParser, event, elementName)) {
            if (event == XmlPullParser.START_TAG) {
                String text;
                String element = XmlUtils.getElementName(xmlPullParser);
                // Unknown child elements are skipped; if a tag repeats, the last value wins.
                switch (element) {
                    case "ProviderPhoto":
                        text = xmlPullParser.nextText();
                        this.photoBytes = SessionUtil.toByteArray(text);
                        break;
                    case "ProviderPhotoBase64":
                        this.photoBase64 = xmlPullParser.nextText();
                        break;
                }
            }
            event = xmlPullParser.next();
        }
    }

    public ProviderBlobImageResponse() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The array carries its own length and may be null, so responses without a ProviderPhoto
        // element can be parcelled too.
        parcel.writeByteArray(this.photoBytes);
        parcel.writeString(this.photoBase64);
    }

    public static final Parcelable.Creator<ProviderBlobImageResponse> CREATOR = new Parcelable.Creator<ProviderBlobImageResponse>() {
        public ProviderBlobImageResponse createFromParcel(Parcel in) {
            return new ProviderBlobImageResponse(in);
        }

        public ProviderBlobImageResponse[] newArray(int size) {
            return new ProviderBlobImageResponse[size];
        }
    };

    public ProviderBlobImageResponse(Parcel in) {
        // Must read in the same order writeToParcel writes: bytes, then the Base64 string.
        this.photoBytes = in.createByteArray();
        this.photoBase64 = in.readString();
    }
}
