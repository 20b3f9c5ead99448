/*
 * Holds a caption, caption type and text read from an XML element, and carries them across Parcel
 * boundaries. readFromXml walks the element's children and keeps the three it recognizes.
 * writeToParcel and the Parcel constructor must use the same field order.
 */
package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PatientFriendlyName implements IParcelable {

	private String caption;
	private String captionType;
	private String text;

	public String getCaptionType() {
		return captionType;
	}

	public String getText() {
		return text;
	}

	@Override
	public void readFromXml(XmlPullParser xpp, String refNode) throws XmlPullParserException, IOException {
		int eventType = xpp.next();
		// Tags are matched ignoring case, and unknown tags are skipped. A repeated tag overwrites
		// the earlier value, and the loop ends once isInsideNode reports leaving refNode.
		while (XmlUtils.isInsideNode(xpp, eventType, refNode)) {
			if (eventType == XmlPullParser.START_TAG) {

				switch (StringUtilities.toLowerCaseSafe(XmlUtils.getTagName(xpp))) {
					case "caption":
						caption = xpp.nextText();
						break;
					case "captiontype":
						captionType = xpp.nextText();
						break;
					case "text":
						text = xpp.nextText();
						break;
				}
			}

			eventType = xpp.next();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order caption, captionType, text must match the Parcel constructor's reads, or the
		// fields would be swapped.
		dest.writeString(caption);
		dest.writeString(captionType);
		dest.writeString(text);
	}

	public static final Parcelable.Creator<PatientFriendlyName> CREATOR = new Parcelable.Creator<PatientFriendlyName>() {

		@Override
		public PatientFriendlyName[] newArray(int size) {
			return new PatientFriendlyName[size];
		}

		@Override
		public PatientFriendlyName createFromParcel(Parcel source) {
			return new PatientFriendlyName(source);
		}

	};

	public PatientFriendlyName() {

	}

	/**
	 * Reads the fields back in the order writeToParcel wrote them.
	 */
	public PatientFriendlyName(Parcel source) {
		caption = source.readString();
		captionType = source.readString();
		text = source.readString();
	}
}
