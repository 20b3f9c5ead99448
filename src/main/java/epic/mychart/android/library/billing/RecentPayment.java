/*
 * Holds one recent payment (date, amount, source, description and reference) and moves it between
 * two forms. readFromXml fills it from a server XML element, and writeToParcel with the Parcel
 * constructor copies it across Android parcels. Parsing walks the child elements of the given node
 * and sends each recognised tag to a setter, so a field whose tag is absent stays null. The parcel
 * writer and reader must keep the same field order, because Parcel values are read back purely by
 * position.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RecentPayment implements IParcelable
{
	private Date date;
	private String description;
	private String reference;
	private String source;
	private BigDecimal amount;
	
	public RecentPayment() {}
	
	public BigDecimal getAmount()
	{
		return amount;
	}
	
	public Date getDate()
	{
		return date;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public String getReference()
	{
		return reference;
	}
	
	public String getSource()
	{
		return source;
	}
	
	public void setAmount(BigDecimal amount)
	{
		this.amount = amount;
	}
	
	public void setDate(Date date)
	{
		this.date = date;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * One permit shared by every RecentPayment instance, so only one thread at a time runs the
	 * date parsing below.
	 */
	private static Semaphore dateSemaphore = new Semaphore(1);
	@Override
	public void readFromXml(XmlPullParser xpp, String sThisNodeName) throws XmlPullParserException, IOException
	{
		// Steps past the opening tag first; the loop then runs until XmlUtils.isWithinElement
		// returns false for sThisNodeName.
		int eventType = xpp.next();
		while (XmlUtils.isWithinElement(xpp, eventType, sThisNodeName))
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				// Lower-casing with a fixed locale keeps matching independent of the device's
				// default locale, so "Amount" and "AMOUNT" both reach the amount branch.
				String tagName = XmlUtils.getTagName(xpp).toLowerCase(Locale.US);
				if (tagName.equals("amount"))
				{
					try
					{
						// Text that BigDecimal cannot parse is ignored, leaving amount at its
						// previous value, which is null on a fresh object.
						setAmount(new BigDecimal(xpp.nextText()));
					}
					catch (NumberFormatException e) { }
				}
				else if (tagName.equals("date"))
				{
					// Uninterruptible acquire, so the release below is always reached, even when
					// the parse itself throws.
					dateSemaphore.acquireUninterruptibly();
					try
					{
						setDate(DateUtil.parseServerDate(xpp.nextText()));
					}
					finally
					{
						dateSemaphore.release();
					}
				}
				else if (tagName.equals("source"))
				{
					setSource(xpp.nextText());
				}
				else if (tagName.equals("description"))
				{
					setDescription(xpp.nextText());
				}
				else if (tagName.equals("reference"))
				{
					setReference(xpp.nextText());
				}
			}
			eventType = xpp.next();
		}
	}

	public void setReference(String reference)
	{
		this.reference = reference;
	}
	
	public void setSource(String source)
	{
		this.source = source;
	}
	
	// IParcelable implementation
	@Override
	public int describeContents() 
	{
		return 0;
	}
	
	public static final Parcelable.Creator<RecentPayment> CREATOR = new Parcelable.Creator<RecentPayment>()
	{
		@Override
		public RecentPayment createFromParcel(Parcel source)
		{
			return new RecentPayment(source);
		}

		@Override
		public RecentPayment[] newArray(int size)
		{
			return new RecentPayment[size];
		}
	};
	
	@Override
	public void writeToParcel(Parcel dest, int parcelableFlags) 
	{
		dest.writeString(getSource());
		dest.writeString(getDescription());
		dest.writeString(getReference());
		
		// Date and amount are written only when present, so flags recording which of them is null
		// go first: index 0 for date, index 1 for amount.
		boolean[] nullFields = new boolean[2];
		nullFields[0] = (date == null);
		nullFields[1] = (amount == null);
		dest.writeBooleanArray(nullFields);
		
		if(getDate() != null)
		{
			dest.writeLong(getDate().getTime());
		}
		
		if(getAmount() != null)
		{
			// Amount travels as its string form, so 12.50 becomes "12.50" and is rebuilt by the
			// BigDecimal string constructor with its scale kept.
			dest.writeString(getAmount().toString());
		}
		
	}

	/**
	 * A parcelable CTOR
	 * @param in
	 */
	public RecentPayment(Parcel in) 
	{
		// Reads must mirror writeToParcel exactly: three strings, then the two-flag array, then a
		// long only if date was present and a string only if amount was present. For example, a
		// null date with an amount of 5 gives flags {true,false}, no long, then "5".
		setSource(in.readString());
		setDescription(in.readString());
		setReference(in.readString());
		
		boolean[] nulls = new boolean[2];
		in.readBooleanArray(nulls);
		if(nulls[0])
		{
			setDate(null);
		}
		else
		{
			setDate(new Date(in.readLong()));
		}

		if(nulls[1])
		{
			setAmount(null);
		}
		else
		{
			setAmount(new BigDecimal(in.readString()));
		}
		
	}
}
