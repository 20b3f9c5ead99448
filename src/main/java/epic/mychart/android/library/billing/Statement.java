/*
 * A single billing statement: balance, date, bill number, viewed flag, image path, service area,
 * and account ID and type. readFromXml fills it from a server XML element by dispatching on
 * lower-cased child tag names. The Parcel constructor fills it from a parcel and must read exactly
 * the sequence that writeToParcel writes. Every setter except setViewed is private, so apart from
 * calling readFromXml, outside code can change only the viewed flag.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.billing.BillSummary.BillingAccountType;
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

public class Statement implements IParcelable
{
	private Date date;
	private BigDecimal balance;
	private String billNumber;
	private boolean viewed;
	private String imagePath;
	private String accountId;
	private String serviceAreaName;
	private BillingAccountType accountType;
	
	public Statement() {}
	
	public String getAccountId()
	{
		return accountId;
	}
	
	public BillingAccountType getAccountType()
	{
		return accountType;
	}
	
	public BigDecimal getBalance()
	{
		return balance;
	}
	
	public String getBillNumber()
	{
		return billNumber;
	}

	public Date getDate()
	{
		return date;
	}

	public boolean hasBalance()
	{
		// Null and non-positive balances both count as none: 12.34 gives true, while 0.00 and -5
		// give false; compareTo ignores scale, so 0.00 equals ZERO.
		if (getBalance() == null) return false;

		return getBalance().compareTo(BigDecimal.ZERO) > 0;
	}
	
	public boolean isViewed()
	{
		return viewed;
	}
	
	private void setAccountId(String accountId)
	{
		this.accountId = accountId;
	}
	
	private void setAccountType(BillingAccountType accountType)
	{
		this.accountType = accountType;
	}
	
	private void setBalance(BigDecimal balance)
	{
		this.balance = balance;
	}
	
	private void setBillNumber(String billNumber)
	{
		this.billNumber = billNumber;
	}
	
	private void setDate(Date date)
	{
		this.date = date;
	}
	
	private void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}

	private void setServiceAreaName(String serviceAreaName)
	{
		this.serviceAreaName = serviceAreaName;
	}
	
	/**
	 * One permit shared by every Statement instance, so only one thread at a time parses a date in
	 * readFromXml.
	 */
	private static Semaphore dateSemaphore = new Semaphore(1);
	@Override
	public void readFromXml(XmlPullParser xpp, String sThisNodeName) throws XmlPullParserException, IOException
	{
		int eventType = xpp.next();
		while (XmlUtils.isWithinElement(xpp, eventType, sThisNodeName))
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				switch(XmlUtils.getTagName(xpp).toLowerCase(Locale.US))
				{
				case "balance":
					try
					{
						// Text that BigDecimal cannot parse is dropped, leaving balance as it was,
						// which is null on a fresh object.
						setBalance(new BigDecimal(xpp.nextText()));
					}
					catch (NumberFormatException e) { }
					break;
				case "date":
					dateSemaphore.acquireUninterruptibly();
					try
					{
						setDate(DateUtil.parseServerDate(xpp.nextText()));
					}
					finally
					{
						dateSemaphore.release();
					}
					break;
				case "isviewed":
					// Boolean.valueOf gives true only for "true" in any letter case; any other
					// text, including "1", gives false.
					setViewed(Boolean.valueOf(xpp.nextText()));
					break;
				case "billnumber":
					setBillNumber(xpp.nextText());
					break;
				case "imagepath":
					setImagePath(xpp.nextText());
					break;
				case "serviceareaname":
					setServiceAreaName(xpp.nextText());
					break;
				case "accounttype":
					setAccountType(BillingAccountType.getEnum(xpp.nextText()));
					break;
				case "accountid":
					setAccountId(xpp.nextText());
					break;
				}
			}
			eventType = xpp.next();
		}
	}

	public void setViewed(boolean viewed)
	{
		this.viewed = viewed;
	}
	
	// IParcelable implementation
	@Override
	public int describeContents() 
	{
		return 0;
	}
	
	public static final Parcelable.Creator<Statement> CREATOR = new Parcelable.Creator<Statement>()
	{
		@Override
		public Statement createFromParcel(Parcel source) { return new Statement(source); }

		@Override
		public Statement[] newArray(int size) { return new Statement[size]; }
	};
	
	@Override
	public void writeToParcel(Parcel dest, int parcelableFlags) 
	{
		boolean[] nullFields = new boolean[3];
		// Index 0 carries the viewed value itself, not a null flag; indexes 1 and 2 flag a null
		// date and a null balance, which are then written only when present.
		nullFields[0] = viewed;
		nullFields[1] = (date == null);
		nullFields[2] = (balance == null);
		dest.writeBooleanArray(nullFields);
		
		if(date != null)
		{
			dest.writeLong(date.getTime());
		}
		
		if(balance != null)
		{
			dest.writeString(balance.toString());
		}
		
		dest.writeString(billNumber);
		dest.writeString(imagePath);
		dest.writeString(serviceAreaName);
		
		if(accountType != null)
		{
			// A null account type is written as -1, so this slot always holds one int and
			// accountId, which follows it, stays aligned.
			dest.writeInt(accountType.getValue());
		}
		else
		{
			dest.writeInt(-1);
		}
		
		dest.writeString(accountId);
	}

	/**
	 * A parcelable CTOR
	 * @param in
	 */
	public Statement(Parcel in) 
	{
		boolean[] nulls = new boolean[3];

		in.readBooleanArray(nulls);

		setViewed(nulls[0]);

		if(nulls[1])
		{
		    setDate(null);	
		}
		else
		{
			setDate(new Date(in.readLong()));
		}

		if(nulls[2])
		{
		    setBalance(null);	
		}
		else
		{
			setBalance(new BigDecimal(in.readString()));
		}

		setBillNumber(in.readString());
		
		setImagePath(in.readString());
		
		setServiceAreaName(in.readString());
		
		// The int is read back as its decimal string and mapped through getEnum, the same call
		// readFromXml uses on the accounttype text.
		setAccountType(BillingAccountType.getEnum(Integer.toString(in.readInt())));
				
		setAccountId(in.readString());
	}
}
