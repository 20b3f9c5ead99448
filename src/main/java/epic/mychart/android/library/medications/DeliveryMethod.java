/*
 * Describes one way a prescription can be delivered, together with the payment methods allowed for
 * it. The type is read from XML as a numeric code and turned into an enum. The payment list is
 * read as generic category objects. In a Parcel the type travels as its enum name rather than its
 * number, and the Parcel constructor must read fields in the same order writeToParcel writes them.
 */
package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class used to help relate payment methods to delivery methods
 */
public class DeliveryMethod implements IParcelable
{
    /*+++++++++
    ENUMS
    +++++++++*/
    // Values of XML string representations of enums
    public enum DeliveryMethodType
    {
        Pickup(1),
        Mail(2),
        Courier(3);

        private int id;

        DeliveryMethodType(int id)
        {
            this.id = id;
        }

        /**
         * Maps the server's numeric codes to constants, for example "2" gives Mail. Any other
         * string gives null, while a null argument throws NullPointerException at equals.
         */
        public static DeliveryMethodType getEnum(String rxmString)
        {
            if (rxmString.equals("1"))
            {
                return Pickup;
            }
            else if (rxmString.equals("2"))
            {
                return Mail;
            }
            else if (rxmString.equals("3"))
            {
                return Courier;
            }
            else
            {
                return null;
            }
        }

        public int getID()
        {
            return id;
        }
    }

    /*+++++++++
    PRIVATE MEMBERS
    +++++++++*/
    /**
     * The different payment methods for this delivery
     */
    private ArrayList<Category> paymentMethods;

    /**
     * The type this delivery method is
     */
    private DeliveryMethodType type;

    /*+++++++++
    GETTERS/SETTERS
    +++++++++*/
    public ArrayList<Category> getPaymentMethods()
    {
        return paymentMethods;
    }

    public DeliveryMethodType getType()
    {
        return type;
    }

    public void setPaymentMethods(ArrayList<Category> categories)
    {
        paymentMethods = categories;
    }

    public void setType(DeliveryMethodType type)
    {
        this.type = type;
    }

    /*+++++++++
    PUBLIC METHODS
    +++++++++*/
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void readFromXml(XmlPullParser xmlParser, String name) throws XmlPullParserException, IOException
    {
        int eventType = xmlParser.next();
        while (XmlUtils.shouldContinueParsing(xmlParser, eventType, name))
        {
            if (eventType != XmlPullParser.START_TAG)
            {
                eventType = xmlParser.next();
                continue;
            }

            String tag = XmlUtils.getTagName(xmlParser);
            // Lower-cases with a fixed locale, so tag matching does not depend on the device
            // language.
            tag = tag.toLowerCase(Locale.US);

            if (tag.equals("type"))
            {
                String typeString = xmlParser.nextText();
                // An unrecognised code leaves type null rather than failing the parse.
                setType(DeliveryMethodType.getEnum(typeString));
            }
            else if (tag.equals("paymentmethods"))
            {
                // The payment list is a WPObject list bounded by the PaymentMethods end tag, and
                // XmlUtils consumes that subtree.
                ArrayList<Category> payments = XmlUtils.parseWPObjectList(xmlParser, "WPObject", "PaymentMethods", Category.class).getItems();
                setPaymentMethods(payments);
            }

            eventType = xmlParser.next();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Writes the constant name, such as "Courier", not its id; a null type becomes "", which
        // the Parcel constructor turns back into null.
        String typeToWrite = type == null ? "" : type.name();
        dest.writeString(typeToWrite);
        dest.writeList(paymentMethods);
    }

    /*+++++++++
    CONSTRUCTORS
    +++++++++*/
    public DeliveryMethod(DeliveryMethodType type)
    {
        this.type = type;
    }

    public DeliveryMethod()
    {
    }

    public DeliveryMethod(Parcel parcel)
    {
        String typeString = parcel.readString();
        try
        {
            // valueOf("") throws IllegalArgumentException, which the catch turns back into a null
            // type, so a missing type survives the round trip.
            type = DeliveryMethodType.valueOf(typeString);
        }
        catch (IllegalArgumentException e)
        {
            type = null;
        }

        // Always starts from a fresh list and fills it using Category's class loader, so elements
        // are rebuilt as the types written by writeList.
        paymentMethods = new ArrayList<>();
        parcel.readList(paymentMethods, Category.class.getClassLoader());
    }

    public static final Parcelable.Creator<DeliveryMethod> CREATOR = new Parcelable.Creator<DeliveryMethod>()
    {
        @Override
        public DeliveryMethod createFromParcel(Parcel parcel)
        {
            return new DeliveryMethod(parcel);
        }

        @Override
        public DeliveryMethod[] newArray(int i)
        {
            return new DeliveryMethod[i];
        }
    };
}
