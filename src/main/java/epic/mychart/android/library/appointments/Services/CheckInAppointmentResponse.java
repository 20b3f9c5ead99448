/*
 * Reads the result of an appointment check-in from the server's XML: the patient's next step, the
 * instructions for that step, and whether to offer eCheck-In. readFromXml fills the three fields
 * by matching lower-cased tag names until endTag, and any missing element leaves that field at its
 * default. writeToParcel and the Parcel constructor keep the same order: the arrival status as its
 * int value, then the instructions string, then a one-element boolean array.
 */
package epic.mychart.android.library.appointments.Services;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CheckInAppointmentResponse implements IParcelable
{
	/**
	 * Starts as FRONT_DESK, so a reply without a next-step element reports the front desk.
	 */
	private ArrivalStatus arrivalStatus = ArrivalStatus.FRONT_DESK;
	private String patientNextStepInstructions;
	private boolean promptForECheckIn = false;

	/**
	 * Returns the instructions for the patient's next step.
	 */
	public String getPatientNextStepInstructions()
	{
		return patientNextStepInstructions;
	}

	/**
	 * Returns the patient's next step after check-in.
	 */
	public ArrivalStatus getArrivalStatus()
	{
		return arrivalStatus;
	}

	/**
	 * Indicates whether the patient should be prompted for eCheck-In.
	 */
	public boolean isPromptForECheckIn()
	{
		return promptForECheckIn;
	}

	public CheckInAppointmentResponse()
	{}

	/**
	 * Indicates the status of the patient arrival at check-in.
	 */
	public enum ArrivalStatus
	{
		ERROR(-1),
		FRONT_DESK(0),
		SIT_DOWN(1),
		OTHER(2);

		private final int _value;

		ArrivalStatus(int i)
		{
			this._value = i;
		}

		public int getValue()
		{
			return this._value;
		}

		/**
		 * Scans the four constants for a matching value and falls back to FRONT_DESK instead of
		 * returning null; for example 1 gives SIT_DOWN, -1 gives ERROR and 7 gives FRONT_DESK.
		 */
		public static ArrivalStatus getEnum(int value)
		{
			for (ArrivalStatus arrivalStatus : ArrivalStatus.values())
			{
				if (arrivalStatus.getValue() == value)
				{
					return arrivalStatus;
				}
			}

			return ArrivalStatus.FRONT_DESK;
		}
	}

	@Override
	public void readFromXml(XmlPullParser p, String endTag) throws XmlPullParserException, IOException
	{
		int eventType = p.next();
		while (XmlUtils.isBeforeEndTag(p, eventType, endTag))
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				String tagName = StringUtilities.toLowerCaseSafe(XmlUtils.getTagName(p));

				switch (tagName)
				{
					case "patientnextstep":
						// Text that is not an integer, such as an empty element, is caught here
						// and also maps to FRONT_DESK, so the field is never left null.
						try
						{
							arrivalStatus = ArrivalStatus.getEnum(Integer.parseInt(p.nextText()));
						}
						catch (Exception e)
						{
							arrivalStatus = ArrivalStatus.FRONT_DESK;
						}
						break;
					case "patientnextstepinstructions":
						patientNextStepInstructions = p.nextText();
						break;
					case "promptforecheckin":
						promptForECheckIn = Boolean.parseBoolean(p.nextText());
						break;
				}
			}

			eventType = p.next();
		}
	}

	/**
	 * static CREATOR used for reconstructing this object from a parcel
	 */
	public static final Parcelable.Creator<CheckInAppointmentResponse> CREATOR = new Parcelable.Creator<CheckInAppointmentResponse>()
	{
		@Override
		public CheckInAppointmentResponse createFromParcel(Parcel source)
		{
			return new CheckInAppointmentResponse(source);
		}

		@Override
		public CheckInAppointmentResponse[] newArray(int size)
		{
			return new CheckInAppointmentResponse[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(arrivalStatus.getValue());
		dest.writeString(patientNextStepInstructions);
		dest.writeBooleanArray(new boolean[] {promptForECheckIn});
	}

	public CheckInAppointmentResponse(Parcel source)
	{
		arrivalStatus = ArrivalStatus.getEnum(source.readInt());
		patientNextStepInstructions = source.readString();
		// The array length must be 1 to match the single boolean written in writeToParcel.
		boolean[] bArray = new boolean[1];
		source.readBooleanArray(bArray);
		promptForECheckIn = bArray[0];
	}
}
