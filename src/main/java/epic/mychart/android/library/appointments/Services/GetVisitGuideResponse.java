/*
 * Reads a visit guide file returned by the server: a status code saying whether the file is ready,
 * and the file bytes decoded from the data element's text. readFromXml fills both fields from
 * matching tags until endTag, and either stays null if its tag is absent. writeToParcel and the
 * Parcel constructor pair up on the byte array followed by an int status, with -1 standing for a
 * missing status.
 */
package epic.mychart.android.library.appointments.Services;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetVisitGuideResponse implements IParcelable
{
	private byte[] data;
	private FileStatus fileStatus;

	public byte[] getData()
	{
		return data;
	}

	public FileStatus getFileStatus()
	{
		return fileStatus;
	}

	public GetVisitGuideResponse()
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

				if (tagName.equalsIgnoreCase("filestatus"))
				{
					// Integer.valueOf throws NumberFormatException for non-numeric text, which
					// passes out of this method; a number outside 0 to 3 maps to FAILED.
					fileStatus = FileStatus.toFileStatus(Integer.valueOf(p.nextText()));
				}
				else if (tagName.equalsIgnoreCase("data"))
				{
					data = SessionUtil.decodeBytes(p.nextText());
				}
			}

			eventType = p.next();
		}
	}

	public static final Parcelable.Creator<GetVisitGuideResponse> CREATOR = new Parcelable.Creator<GetVisitGuideResponse>()
	{
		@Override
		public GetVisitGuideResponse createFromParcel(Parcel source)
		{
			return new GetVisitGuideResponse(source);
		}

		@Override
		public GetVisitGuideResponse[] newArray(int size)
		{
			return new GetVisitGuideResponse[size];
		}
	};

	public enum FileStatus
	{
		FAILED(0),
		SUCCESS(1),
		INPROGRESS(2),
		INVALID(3);

		private int _value;

		private FileStatus(int fileStatus)
		{
			_value = fileStatus;
		}

		int getIntValue()
		{
			return _value;
		}

		/**
		 * Unknown codes map to FAILED rather than null; for example 2 gives INPROGRESS and 9 gives
		 * FAILED.
		 */
		public static FileStatus toFileStatus(int fileStatus)
		{
			for (FileStatus status : FileStatus.values())
			{
				if (fileStatus == status.getIntValue())
				{
					return status;
				}
			}

			return FAILED;
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The array carries its own length and may be null. A null fileStatus is written as -1.
		dest.writeByteArray(data);
		dest.writeInt(fileStatus == null ? -1 : fileStatus.getIntValue());
	}

	public GetVisitGuideResponse(Parcel source)
	{
		data = source.createByteArray();
		int status = source.readInt();
		// -1 is checked before conversion because toFileStatus(-1) would return FAILED and turn a
		// missing status into a failure.
		fileStatus = status == -1 ? null : FileStatus.toFileStatus(status);
	}
}
