/*
 * Holds a user's saved payment cards, the accepted card brands, and two server flags: whether
 * cards may be saved and whether a security code is required. readFromXml fills it from a response
 * element and hands each Cards and Brands list to XmlUtils.readList, with CreditCard and Category
 * as the item types. The parcel methods copy the same data in a fixed order.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class that holds the Credit Cards and Payment Settings for a User.
 *
 */
public class CreditCardsAndSettings implements IParcelable{

    /**
     * Both lists are final and their getters return them directly, so callers share these
     * instances and can change them. The initial capacities only size the backing arrays.
     */
    private final ArrayList<CreditCard> cards = new ArrayList<>(10);
    private final ArrayList<Category> brands = new ArrayList<>(5);
    private boolean savingCardsAllowed;
    private boolean securityCodeRequired;

    public CreditCardsAndSettings() {
    }

    public ArrayList<Category> getBrands() {
        return brands;
    }

    public ArrayList<CreditCard> getCards() {
        return cards;
    }

    public boolean isSavingCardsAllowed() {
        return savingCardsAllowed;
    }

    public boolean isSecurityCodeRequired() {
        return securityCodeRequired;
    }

    public void setSavingCardsAllowed(boolean savingCardsAllowed) {
        this.savingCardsAllowed = savingCardsAllowed;
    }

    public void setSecurityCodeRequired(boolean securityCodeRequired) {
        this.securityCodeRequired = securityCodeRequired;
    }

    @Override
    public void readFromXml(XmlPullParser parser, String lastTagName) throws XmlPullParserException, IOException {
        int eventType = parser.next();

        while (XmlUtils.isInTag(parser, eventType, lastTagName)) {
            if (eventType == XmlPullParser.START_TAG) {

                String currentTagName = XmlUtils.getTagName(parser).toLowerCase(Locale.US);
                // <RequireSecurityCode>
                if( currentTagName.equals("requiresecuritycode")) { this.setSecurityCodeRequired(Boolean.valueOf(parser.nextText())); }

                else if(currentTagName.equals("allowsavingcards")) { this.setSavingCardsAllowed(Boolean.valueOf(parser.nextText())); }

                else if (currentTagName.equals("brands")) {
                    // Each item is read from a Brand element inside Brands. Clearing first means a
                    // repeated Brands element replaces the earlier list instead of adding to it.
                    ServerListResult<Category> serverListResult = XmlUtils.readList(parser, "Brand", "Brands", Category.class);
                    this.brands.clear();
                    this.brands.addAll(serverListResult.getItems());
                }

                else if(currentTagName.equals("cards")) {
                    ServerListResult<CreditCard> serverListResult = XmlUtils.readList(parser, "Card", "Cards", CreditCard.class);
                    this.cards.clear();
                    this.cards.addAll(serverListResult.getItems());
                }
            }

            eventType = parser.next();
        }
    }

    //region Parcelable Implementation

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Both flags travel in one two-element array, security code first and saving allowed
        // second; the constructor must read them in that order.
        dest.writeBooleanArray(new boolean[]{this.isSecurityCodeRequired(), this.isSavingCardsAllowed()});
        dest.writeList(this.cards);
        dest.writeList(this.brands);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CreditCardsAndSettings> CREATOR = new Parcelable.Creator<CreditCardsAndSettings>() {
        @Override
        public CreditCardsAndSettings createFromParcel(Parcel source) {
            return new CreditCardsAndSettings(source);
        }

        @Override
        public CreditCardsAndSettings[] newArray(int size) {
            return new CreditCardsAndSettings[size];
        }
    };

    public CreditCardsAndSettings(Parcel in) {
        boolean[] securityRequired = new boolean[2];
        in.readBooleanArray(securityRequired);
        this.setSecurityCodeRequired(securityRequired[0]);
        this.setSavingCardsAllowed(securityRequired[1]);
        // readList appends to the given list, which is empty here because the fields start as new
        // lists. The class loaders let the card and brand items be recreated.
        in.readList(this.cards, CreditCard.class.getClassLoader());
        in.readList(this.brands, Category.class.getClassLoader());
    }

    //endregion
}
