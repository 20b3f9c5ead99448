/*
 * Holds the integer status from a statement viewed-status server response. readFromXml scans the
 * node's children and takes only the "status" tag, matched case-insensitively through
 * lower-casing, and skips every other tag. The parcel form is just that one int.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StatementViewedStatusResponse implements IParcelable
{
	private int status;
	
	public StatementViewedStatusResponse() {}
	
	public int getStatus()
	{
		return status;
	}
	
	public void setStatus(int status)
	{
		this.status = status;
	}
	
	@Override
	public void readFromXml(XmlPullParser xpp, String sThisNodeName) throws XmlPullParserException, IOException
	{
		int eventType;
		// The for-update advances the parser after each event, so the body needs no separate next
		// call; the loop ends when isWithinElement returns false.
		for (eventType = xpp.next(); XmlUtils.isWithinElement(xpp, eventType, sThisNodeName); eventType = xpp.next())
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				String tagName = XmlUtils.getTagName(xpp).toLowerCase(Locale.US);
				if (tagName.equals("status"))
				{
					try
					{
						// Non-numeric text leaves status unchanged, which is 0 on a freshly
						// constructed object.
						setStatus(Integer.parseInt(xpp.nextText()));
					}
					catch (NumberFormatException e)
					{
						
					}
				}
			}
		}
	}

	// IParcelable implementation
	@Override
	public int describeContents() 
	{
		return 0;
	}
	
	public static final Parcelable.Creator<StatementViewedStatusResponse> CREATOR = new Parcelable.Creator<StatementViewedStatusResponse>()
	{
		@Override
		public StatementViewedStatusResponse createFromParcel(Parcel source)
		{
			return new StatementViewedStatusResponse(source);
		}

		@Override
		public StatementViewedStatusResponse[] newArray(int size)
		{
			return new StatementViewedStatusResponse[size];
		}
	};
	
	@Override
	public void writeToParcel(Parcel dest, int parcelableFlags) 
	{
		dest.writeInt(status);
	}

	/**
	 * A parcelable CTOR
	 * @param in
	 */
	public StatementViewedStatusResponse(Parcel in) 
	{
		// Reads back the single int that writeToParcel wrote, so the two must stay in step.
		setStatus(in.readInt());
	}
}
