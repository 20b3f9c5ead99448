/*
 * Holds one page of flowsheet readings from the server together with paging data: a success flag,
 * whether more data exists, and the instant to ask for next. readFromXml fills the fields from the
 * response XML. The Parcel constructor and writeToParcel carry them in a fixed order: dates, the
 * two flags, instants, the end instant, then the readings. Only the readings, the flags and the
 * next end instant have getters; dates and instants are parsed and parcelled but not exposed.
 */
package epic.mychart.android.library.trackmyhealth;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetReadingsResponse implements IParcelable {
	private boolean success;
	/**
	 * Final lists are filled in place by the XML and Parcel reads and by setReadings, never
	 * replaced.
	 */
	private final List<String> dates;
	private boolean hasMoreData;
	private final List<String> instants;
	/**
	 * Stays null when the server sends no value or only blank text.
	 */
	private Date nextEndInstant;
	private final List<FlowsheetReading> readings;

	public static final Parcelable.Creator<GetReadingsResponse> CREATOR = new Parcelable.Creator<GetReadingsResponse>() {
		@Override
		public GetReadingsResponse createFromParcel(Parcel source) {
			return new GetReadingsResponse(source);
		}

		@Override
		public GetReadingsResponse[] newArray(int size) {
			return new GetReadingsResponse[size];
		}
	};

	public GetReadingsResponse() {
		dates = new ArrayList<>();
		instants = new ArrayList<>();
		readings = new ArrayList<>();
	}

	private void setHasMoreData(boolean hasMoreData) {
		this.hasMoreData = hasMoreData;
	}

	private void setNextEndInstant(Date nextEndInstant) {
		this.nextEndInstant = nextEndInstant;
	}

	/**
	 * Copies into the existing list so the final field keeps the same object, and a list already
	 * obtained from getReadings sees the new contents.
	 */
	private void setReadings(List<FlowsheetReading> readings) {
		this.readings.clear();
		this.readings.addAll(readings);
	}

	private void setSuccess(boolean success) {
		this.success = success;
	}

	Date getNextEndInstant() {
		return nextEndInstant;
	}

	List<FlowsheetReading> getReadings() {
		return readings;
	}

	boolean hasMoreData() {
		return hasMoreData;
	}

	boolean isSuccess() {
		return success;
	}

	public GetReadingsResponse(Parcel source) {
		dates = new ArrayList<>();
		instants = new ArrayList<>();
		readings = new LinkedList<>();

		source.readList(dates, String.class.getClassLoader());

		// Both flags are packed in one two-element array, success first, mirroring writeToParcel.
		boolean[] b = new boolean[2];
		source.readBooleanArray(b);
		success = b[0];
		hasMoreData = b[1];

		source.readList(instants, String.class.getClassLoader());
		long endInstantTime = source.readLong();
		// The Long.MIN_VALUE written for a missing end instant is turned back into null here.
		nextEndInstant = endInstantTime != Long.MIN_VALUE ? new Date(endInstantTime) : null;

		source.readList(readings, FlowsheetReading.class.getClassLoader());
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

				switch (elementName) {
					case "status":
						setSuccess("SUCCESS".equalsIgnoreCase(parser.nextText()));
						break;
					case "dates":
						XmlUtils.readStringList(parser, event, dates, "Dates");
						break;
					case "hasmoredata":
						// Boolean.valueOf gives true only for "true" in any letter case; any other
						// text, including empty, gives false.
						setHasMoreData(Boolean.valueOf(parser.nextText()));
						break;
					case "instants":
						XmlUtils.readStringList(parser, event, instants, "Instants");
						break;
					case "nextendinstant": {
						String endInstant = parser.nextText();
						// Blank text leaves the earlier value, which is null on a fresh object.
						if (!StringUtils.isNullOrWhiteSpace(endInstant)) {
							setNextEndInstant(DateUtil.parseServerDate(endInstant));
						}
						break;
					}
					case "readings":
						// Collects each FlowsheetReading element until the closing Readings tag,
						// and the items replace any readings parsed earlier.
						setReadings(XmlUtils.parseList(parser, "FlowsheetReading", "Readings", FlowsheetReading.class).getItems());
						break;
				}
			}
		} while (XmlUtils.shouldContinueParsing(parser, event, endTag));
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(dates);

		boolean[] b = new boolean[2];
		b[0] = success;
		b[1] = hasMoreData;
		dest.writeBooleanArray(b);

		dest.writeList(instants);
		// Long.MIN_VALUE marks a missing end instant
		dest.writeLong(nextEndInstant != null ? nextEndInstant.getTime() : Long.MIN_VALUE);
		dest.writeList(readings);
	}
}
