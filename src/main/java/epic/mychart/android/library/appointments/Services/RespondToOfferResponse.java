/*
 * Reads the server's reply after a response to an appointment offer: the resulting appointment,
 * the offer's status, the status of the response itself, and a redirect flag. readFromXml hands
 * the Appointment element to the appointment's own reader and parses the others from lower-cased
 * tag names until endTag. writeToParcel and the Parcel constructor use the same order:
 * appointment, redirect flag, offer status int, response status int.
 */
package epic.mychart.android.library.appointments.Services;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RespondToOfferResponse implements IParcelable
{
	/**
	 * The default constructor creates an empty Appointment that readFromXml then fills in place;
	 * the Parcel constructor instead takes whatever readParcelable returns.
	 */
	private final Appointment appointment;
	public Appointment getAppointment()
	{
		return appointment;
	}

	private Offer.OfferStatus offerStatus;
	public Offer.OfferStatus getOfferStatus()
	{
		return offerStatus;
	}

	/**
	 * This is a boxed Boolean and stays null unless the XML supplies canredirect; writeToParcel
	 * writes null as false.
	 */
	private Boolean canRedirect;

	private OfferResponseStatus responseStatus;
	public OfferResponseStatus getResponseStatus()
	{
		return responseStatus;
	}

	/**
	 * The status of the response to an offer.
	 */
	public enum OfferResponseStatus
	{
		Unknown(-1),
		Failure(0),
		Success(1),
		Pending(2);

		private final int value;

		public int getValue()
		{
			return value;
		}

		OfferResponseStatus(int value)
		{
			this.value = value;
		}

		/**
		 * Adds an int lookup beside the built-in name lookup; for example 2 gives Pending, while 7
		 * gives Unknown rather than null.
		 */
		static OfferResponseStatus valueOf(int value)
		{
			for (OfferResponseStatus type : OfferResponseStatus.values())
			{
				if (type.getValue() == value)
				{
					return type;
				}
			}
			return Unknown;
		}
	}

	public RespondToOfferResponse()
	{
		appointment = new Appointment();
	}


	@Override
	public void readFromXml(XmlPullParser p, String endTag) throws XmlPullParserException, IOException
	{
		// Starts from the current event without advancing, so a start tag the parser already sits
		// on is matched too.
		int eventType = p.getEventType();
		while (XmlUtils.isBeforeEndTag(p, eventType, endTag))
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				String tagName = XmlUtils.getTagName(p).toLowerCase(Locale.US);

				if (tagName.equals("appointment"))
				{
					appointment.readFromXml(p, "Appointment");
				}

				else if (tagName.equals("canredirect"))
				{
					canRedirect = Boolean.valueOf(p.nextText());
				}

				else if (tagName.equals("offerstatus"))
				{
					// Non-numeric text falls back to Error rather than leaving the field unset.
					try
					{
						offerStatus = Offer.OfferStatus.valueOf(Integer.parseInt(p.nextText()));
					}
					catch (NumberFormatException e)
					{
						offerStatus = Offer.OfferStatus.Error;
					}
				}

				else if (tagName.equals("status"))
				{
					try
					{
						responseStatus = OfferResponseStatus.valueOf(Integer.parseInt(p.nextText()));
					}
					catch (NumberFormatException e)
					{
						// An integer with no matching constant also ends as Unknown, through
						// valueOf.
						responseStatus = OfferResponseStatus.Unknown;
					}
				}
			}

			eventType = p.next();
		}
	}

	/**
	 * static CREATOR used for reconstructing this object from a parcel
	 */
	public static final Parcelable.Creator<RespondToOfferResponse> CREATOR = new Parcelable.Creator<RespondToOfferResponse>()
	{
		@Override
		public RespondToOfferResponse createFromParcel(Parcel source)
		{
			return new RespondToOfferResponse(source);
		}

		@Override
		public RespondToOfferResponse[] newArray(int size)
		{
			return new RespondToOfferResponse[size];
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
		dest.writeParcelable(appointment, flags);
		// A canRedirect the XML never supplied is written as false.
		dest.writeBooleanArray(new boolean[] {Boolean.TRUE.equals(canRedirect)});
		dest.writeInt(offerStatus == null ? -1 : offerStatus.getValue());
		// A null status is written as -1, which OfferResponseStatus.valueOf reads back as Unknown,
		// so a missing response status comes back from a parcel as Unknown rather than null.
		dest.writeInt(responseStatus == null ? -1 : responseStatus.getValue());
	}

	public RespondToOfferResponse(Parcel source)
	{
		appointment = source.readParcelable(Appointment.class.getClassLoader());
		boolean[] booleans = new boolean[1];
		source.readBooleanArray(booleans);
		// After unparcelling, canRedirect is always a non-null Boolean.
		canRedirect = booleans[0];
		offerStatus = Offer.OfferStatus.valueOf(source.readInt());
		responseStatus = OfferResponseStatus.valueOf(source.readInt());
	}
}
