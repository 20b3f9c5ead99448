/*
 * Reads a single Success flag from the server's XML reply to an automatic wait list request and
 * carries it across Android parcels. readFromXml walks the elements until endTag and keeps the
 * last Success value it sees. writeToParcel and the Parcel constructor must stay in step, both
 * using a one-element boolean array.
 */
package epic.mychart.android.library.appointments.Services;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AutoWaitListResponse implements IParcelable
{
	private boolean success;

	public boolean getSuccess()
	{
		return success;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	public AutoWaitListResponse()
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

				// The tag name is matched case-insensitively, and Boolean.valueOf yields true only
				// for the text true in any case, so empty or other text stores false.
				if (tagName.equalsIgnoreCase("Success"))
				{
					setSuccess(Boolean.valueOf(p.nextText()));
				}
			}

			eventType = p.next();
		}
	}

	public static final Parcelable.Creator<AutoWaitListResponse> CREATOR = new Parcelable.Creator<AutoWaitListResponse>()
	{
		@Override
		public AutoWaitListResponse createFromParcel(Parcel source)
		{
			return new AutoWaitListResponse(source);
		}

		@Override
		public AutoWaitListResponse[] newArray(int size)
		{
			return new AutoWaitListResponse[size];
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

	public AutoWaitListResponse(Parcel source)
	{
		boolean[] bArray = new boolean[1];
		source.readBooleanArray(bArray);
		success = bArray[0];
	}
}
