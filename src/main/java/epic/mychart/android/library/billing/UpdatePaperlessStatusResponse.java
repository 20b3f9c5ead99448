/*
 * Holds the reply to a paperless-status update: the new PaperlessStatus and an integer result
 * code. readFromXml picks out the "newstatus" and "resultcode" child tags, matched after
 * lower-casing. The parcel form writes the status by enum name, followed by the code.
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

public class UpdatePaperlessStatusResponse implements IParcelable
{
	private PaperlessStatus newStatus;
	private int resultCode;
	
	public UpdatePaperlessStatusResponse() {}
	
	public PaperlessStatus getNewStatus()
	{
		return newStatus;
	}
	
	public int getResultCode()
	{
		return resultCode;
	}
	
	public void setNewStatus(PaperlessStatus newStatus)
	{
		this.newStatus = newStatus;
	}
	
	public void setResultCode(int resultCode)
	{
		this.resultCode = resultCode;
	}
	
	@Override
	public void readFromXml(XmlPullParser xpp, String sThisNodeName) throws XmlPullParserException, IOException
	{
		int eventType = xpp.next();
		while (XmlUtils.isWithinElement(xpp, eventType, sThisNodeName))
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				String tagName = XmlUtils.getTagName(xpp).toLowerCase(Locale.US);
				if (tagName.equals("newstatus"))
				{
					// XML text is mapped through PaperlessStatus.getEnum, while the parcel path
					// uses the constant's name with valueOf instead.
					setNewStatus(PaperlessStatus.getEnum(xpp.nextText()));
				}
				else if (tagName.equals("resultcode"))
				{
					try
					{
						// Non-numeric text leaves resultCode unchanged, which is 0 on a fresh
						// object.
						setResultCode(Integer.parseInt(xpp.nextText()));
					}
					catch (NumberFormatException e) { }
				}
			}
			eventType = xpp.next();
		}
	}
	// IParcelable implementation
	@Override
	public int describeContents() 
	{
		return 0;
	}
	
	public static final Parcelable.Creator<UpdatePaperlessStatusResponse> CREATOR = new Parcelable.Creator<UpdatePaperlessStatusResponse>()
	{
		@Override
		public UpdatePaperlessStatusResponse createFromParcel(Parcel source) { return new UpdatePaperlessStatusResponse(source); }

		@Override
		public UpdatePaperlessStatusResponse[] newArray(int size) { return new UpdatePaperlessStatusResponse[size]; }
	};
	
	@Override
	public void writeToParcel(Parcel dest, int parcelableFlags) 
	{
		String newStatusStr = "";
		// A null status is written as an empty string, so a string slot is always present and
		// resultCode after it stays aligned.
		if (newStatus != null) newStatusStr = newStatus.name();
		dest.writeString(newStatusStr);
		dest.writeInt(resultCode);
	}

	/**
	 * A parcelable CTOR
	 * @param in
	 */
	public UpdatePaperlessStatusResponse(Parcel in) 
	{
		String statusStr = in.readString();
		try
		{
			// No enum constant has an empty name, so the empty string written for a null status
			// makes valueOf throw IllegalArgumentException, and the status comes back as null.
			setNewStatus(PaperlessStatus.valueOf(statusStr));			
		}
		catch (IllegalArgumentException e)
		{
			setNewStatus(null);
		}
		setResultCode(in.readInt());
	}
}
