/*
 * Reads whether an appointment confirmation succeeded from the server's XML and carries that flag
 * across Android parcels as a one-element boolean array. readFromXml scans elements until endTag
 * for a Success tag, which it matches in lower case.
 */
package epic.mychart.android.library.appointments.Services;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ConfirmAppointmentResponse implements IParcelable
{
	private boolean success;

	public boolean getSuccess()
	{
		return success;
	}

	public ConfirmAppointmentResponse()
	{

	}

	@Override
	public void readFromXml(XmlPullParser p, String endTag) throws XmlPullParserException, IOException
	{
		// The loop starts from the parser's current event rather than advancing first, so a
		// Success start tag the parser already sits on is read as well.
		int eventType = p.getEventType();
		while (XmlUtils.isBeforeEndTag(p, eventType, endTag))
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				String tagName = XmlUtils.getTagName(p).toLowerCase(Locale.US);

				if (tagName.equals("success"))
				{
					success = Boolean.valueOf(p.nextText());
				}
			}

			eventType = p.next();
		}
	}

	public static final Parcelable.Creator<ConfirmAppointmentResponse> CREATOR = new Parcelable.Creator<ConfirmAppointmentResponse>()
	{
		@Override
		public ConfirmAppointmentResponse createFromParcel(Parcel source)
		{
			return new ConfirmAppointmentResponse(source);
		}

		@Override
		public ConfirmAppointmentResponse[] newArray(int size)
		{
			return new ConfirmAppointmentResponse[size];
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
		dest.writeBooleanArray(new boolean[]{success});
	}

	public ConfirmAppointmentResponse(Parcel source)
	{
		boolean[] bArray = new boolean[1];
		source.readBooleanArray(bArray);
		success = bArray[0];
	}
}
