/*
 * Reads the cancel outcome from XML and carries it across Android parcels as a one-element boolean
 * array. Unlike the other responses here it does not loop over child elements: it expects the
 * success text directly after the element the parser is on.
 */
package epic.mychart.android.library.appointments.Services;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CancelAppointmentResponse implements IParcelable
{
	private boolean success;

	private void setSuccess(boolean success)
	{
		this.success = success;
	}

	public boolean getSuccess()
	{
		return success;
	}

	public CancelAppointmentResponse()
	{

	}

	@Override
	public void readFromXml(XmlPullParser p, String endTag) throws XmlPullParserException, IOException
	{
		int type = p.next();

		// Only the very next event is examined; if it is not text (for example an empty element or
		// a nested tag), success keeps its default of false.
		if (type == XmlPullParser.TEXT)
		{
			setSuccess(Boolean.parseBoolean(p.getText()));
		}
	}

	public static final Parcelable.Creator<CancelAppointmentResponse> CREATOR = new Parcelable.Creator<CancelAppointmentResponse>()
	{
		@Override
		public CancelAppointmentResponse createFromParcel(Parcel source)
		{
			return new CancelAppointmentResponse(source);
		}

		@Override
		public CancelAppointmentResponse[] newArray(int size)
		{
			return new CancelAppointmentResponse[size];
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

	public CancelAppointmentResponse(Parcel source)
	{
		boolean[] bArray = new boolean[1];
		source.readBooleanArray(bArray);
		success = bArray[0];
	}
}
