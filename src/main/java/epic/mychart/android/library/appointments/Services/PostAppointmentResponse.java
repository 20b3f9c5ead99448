/*
 * Reads the server's reply to posting an appointment: whether it succeeded, whether it timed out,
 * and the CSN string it returns. readFromXml sets each field through its setter as matching tags
 * appear, comparing names case-insensitively and stopping at endTag. Parcelling writes both flags
 * in one boolean array before the CSN, and the Parcel constructor must read them back in that same
 * order.
 */
package epic.mychart.android.library.appointments.Services;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PostAppointmentResponse implements IParcelable
{
	private String csn;
	private boolean didTimeout;
	private boolean success;

	public String getCsn()
	{
		return csn;
	}

	public boolean getDidTimeout()
	{
		return didTimeout;
	}

	public boolean getSuccess()
	{
		return success;
	}

	public void setCsn(String csn)
	{
		this.csn = csn;
	}

	public void setDidTimeout(boolean didTimeout)
	{
		this.didTimeout = didTimeout;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	public PostAppointmentResponse()
	{

	}

	@Override
	public void readFromXml(XmlPullParser p, String endTag) throws XmlPullParserException, IOException
	{
		int eventType = p.next();
		while (XmlUtils.isBeforeEndTag(p, eventType, endTag))
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				String tagName = XmlUtils.getTagName(p);

				if (tagName.equalsIgnoreCase("CSN"))
				{
					setCsn(p.nextText());
				}
				else if (tagName.equalsIgnoreCase("DidTimeout"))
				{
					// Boolean.valueOf gives true only for the text true in any case; any other
					// text, including empty, gives false.
					setDidTimeout(Boolean.valueOf(p.nextText()));
				}
				else if (tagName.equalsIgnoreCase("Success"))
				{
					setSuccess(Boolean.valueOf(p.nextText()));
				}
			}

			eventType = p.next();
		}
	}

	public static final Parcelable.Creator<PostAppointmentResponse> CREATOR = new Parcelable.Creator<PostAppointmentResponse>()
	{
		@Override
		public PostAppointmentResponse createFromParcel(Parcel source)
		{
			return new PostAppointmentResponse(source);
		}

		@Override
		public PostAppointmentResponse[] newArray(int size)
		{
			return new PostAppointmentResponse[size];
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
		dest.writeBooleanArray(new boolean[]{success, didTimeout});
		dest.writeString(csn);
	}

	public PostAppointmentResponse(Parcel source)
	{
		// Length 2 matches the array written in writeToParcel; index 0 is success and index 1 is
		// didTimeout, so reordering either side swaps the two flags.
		boolean[] bArray = new boolean[2];
		source.readBooleanArray(bArray);
		success = bArray[0];
		didTimeout = bArray[1];
		csn = source.readString();
	}
}
