/*
 * Holds the server's answer to a request for one flowsheet: a success flag and the Flowsheet it
 * describes. readFromXml fills both from the response XML. The Parcel constructor and
 * writeToParcel carry them in a fixed order, the flag first and then the flowsheet.
 */
package epic.mychart.android.library.trackmyhealth;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetFlowsheetInfoResponse implements IParcelable {
	private boolean success;
	private Flowsheet flowsheet;

	public static final Parcelable.Creator<GetFlowsheetInfoResponse> CREATOR = new Parcelable.Creator<GetFlowsheetInfoResponse>() {
		@Override
		public GetFlowsheetInfoResponse createFromParcel(Parcel source) {
			return new GetFlowsheetInfoResponse(source);
		}

		@Override
		public GetFlowsheetInfoResponse[] newArray(int size) {
			return new GetFlowsheetInfoResponse[size];
		}
	};

	/**
	 * Created up front because readFromXml parses into this existing object rather than making a
	 * new one.
	 */
	public GetFlowsheetInfoResponse() {
		flowsheet = new Flowsheet();
	}

	private void setSuccess(boolean success) {
		this.success = success;
	}

	Flowsheet getFlowsheet() {
		return flowsheet;
	}

	boolean isSuccess() {
		return success;
	}

	public GetFlowsheetInfoResponse(Parcel source) {
		// The flag travels as a one-element boolean array, and this read order must match
		// writeToParcel.
		boolean[] b = new boolean[1];
		source.readBooleanArray(b);
		success = b[0];

		flowsheet = (Flowsheet) source.readParcelable(Flowsheet.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void readFromXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
		int event;

		do {
			event = parser.next();
			if (event == XmlPullParser.START_TAG) {
				String elementName = StringUtilities.toLowerCaseSafe(XmlUtils.getElementName(parser));

				// Names are lower-cased first, so "Status" and "STATUS" both match; other elements
				// are passed over.
				switch (elementName) {
					case "status":
						// Any status text other than SUCCESS, in any letter case, leaves success
						// false.
						setSuccess("SUCCESS".equalsIgnoreCase(parser.nextText()));
						break;
					case "flowsheet":
						flowsheet.readFromXml(parser, "Flowsheet");
						break;
				}
			}
		} while (XmlUtils.shouldContinueParsing(parser, event, endTag));
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeBooleanArray(new boolean[]{success});
		dest.writeParcelable(flowsheet, flags);
	}
}
