package epic.mychart.android.library.alerts;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.SparseStringArray;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Key-value data attached to an alert.
 *
 * @see epic.mychart.android.library.alerts.models.DummyAlert
 */
public class AlertInfo implements IParcelable {
    /**
     * The possible keys to get values from the AlertInfo.
     */
    public enum AlertInfoKey {
        /**
         * The numeric values, not the ordinal, are the keys stored in the server data, so gaps and
         * negative values must be kept as they are when keys are added or reordered.
         */
        UNKNOWN(0),
        KEY(1),
        NAME(2),
        DATETIME_ISO(3),
        PROVIDER_NAME(4),
        DESCRIPTION(5),
        VISIT_TYPE(6),
        SUBJECT(7),
        DEPARTMENT(8),
        DUE_DATETIME_ISO(9),
        OVERRIDE(10),
        QNR_AVAILABLE_DATE_ISO(11),
        IS_DOT_NET(12),
        TELEMEDICINE_CAN_BEGIN(13),
        SMS_ACTIVE(14),
        ALL_EMAIL_ENABLED(15),
        ALL_TEXT_ENABLED(16),
        EMAIL(17),
        PHONE(18),
        NotificationPreferencesCauses(19),
        NUMBER_OF_DAY(100),
        ACCOUNT(101),
        ACCOUNT_NAME(102),
        GUARANTOR_COUNT(103),
        AMOUNT_DUE(104),
        CREDIT_CARD_LAST_FOUR(105),
        CREDIT_CARD_BRAND(106),
        NUMBER_OF_QNR_DUE_SOON(107),
        IS_OVERDUE(200),
        VIDEO_VISIT_REMOTE_ORGANIZATION_NAME(300),
        VIDEO_VISIT_REMOTE_ORGANIZATION_ID(301),
        /**
         * Negative keys sit apart from the positive ones, so the two ranges never share a value.
         */
        APP_FORMATTED_DATE(-10),
        APP_WEBONLY_PATIENT_COUNT(-20),
        APP_WEBONLY_PATIENT_NAMES(-21),
        NOW_ENCOUNTER_CSN(400),
        NUMBER_OF_ENCOUNTER_ALERTS(401),
        IS_USER_INITIATED_ARRIVAL_ALLOWED(500);

        private int _value;
        AlertInfoKey(int value) {
            _value = value;
        }

        int getIntValue() { return _value;}
    }

    /**
     * Only final in code paths shown here; the Parcel constructor assigns whatever readParcelable
     * returns, which is why getValue checks for null.
     */
    private final SparseStringArray values;

    public AlertInfo() {
        values = new SparseStringArray();
    }

    /**
     * @return The provider name of the alert.
     */
    public String getProviderName() {
        return getValue(AlertInfoKey.PROVIDER_NAME);
    }

    /**
     * @return The subject of the alert.
     */
    public String getSubject() {
        return getValue(AlertInfoKey.SUBJECT);
    }

    /**
     * Gets a value associated with a specific AlertInfoKey.
     * @param key The AlertInfoKey.
     * @return The value associated with the given key.
     */
    public String getValue(AlertInfoKey key) {
        // Guards the Parcel path, where values comes from readParcelable rather than the
        // constructor.
        if (values != null) {
            return values.get(key.getIntValue());
        }
        return null;
    }

    /**
     * Unlike getValue, this does not check values for null, so it assumes the no-argument
     * constructor or a Parcel that held a non-null array.
     */
    public boolean isEmpty(){
        if(values.size() == 0) {
            return true;
        }

        return false;
    }

    @Override
    public void readFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        // Move to the next tag
        int eventType = xpp.next();
        // Stops at endTag, so only pairs nested inside this element are read; tags other than
        // keyvalueofintstring are passed over.
        while (XmlUtils.isInsideElement(xpp, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) { // check if this is a start tag
                // Tag names are lowercased so matching does not depend on case in the XML.
                String tag = StringUtilities.toLowerCaseSafe(XmlUtils.getTagName(xpp));

                switch (tag) {
                    case "keyvalueofintstring":
                        // -1 marks a pair whose first child was not <key>; such pairs are dropped
                        // below.
                        int key = -1;
                        String value = "";

                        //Move to next tag. Check <key> and set key int.
                        eventType = xpp.next();
                        if (eventType == XmlPullParser.START_TAG) {
                            String keyString = StringUtilities.toLowerCaseSafe(XmlUtils.getTagName(xpp));
                            if (keyString.equals("key")) {
                                // This is a <key> tag. Get the int value.
                                key = Integer.valueOf(xpp.nextText());
                            }

                            // Move to next tag. Check <value> and set the value string.
                            eventType = xpp.next();
                            // Skips whitespace text and the </key> end tag so the next start tag,
                            // expected to be <value>, is reached.
                            while (eventType != XmlPullParser.START_TAG && eventType != XmlPullParser.END_DOCUMENT) {
                                eventType = xpp.next();
                            }
                            if (eventType == XmlPullParser.START_TAG) {
                                keyString = StringUtilities.toLowerCaseSafe(XmlUtils.getTagName(xpp));
                                if (keyString.equals("value")) {
                                    // This is a <value> tag. Get the string value.
                                    value = StringUtilities.fromHtmlToText(xpp.nextText());
                                }
                            }
                        }

                        // If the key is less than 0 (error key) or the value is empty, skip storing it.
                        if (key > -1 && !StringUtilities.isEmpty(value)) {
                            // A repeated key replaces the earlier value, so the last pair in the
                            // XML wins.
                            values.put(key, value);
                        }
                        break;
                }
            }
            eventType = xpp.next();
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The whole array is written as one Parcelable; the Parcel constructor must read it back
        // with a matching readParcelable.
        out.writeParcelable(this.values, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AlertInfo> CREATOR = new Parcelable.Creator<AlertInfo>() {
        public AlertInfo createFromParcel(Parcel in) {
            return new AlertInfo(in);
        }

        public AlertInfo[] newArray(int size) {
            return new AlertInfo[size];
        }
    };

    protected AlertInfo(Parcel in) {
        this.values = in.readParcelable(SparseStringArray.class.getClassLoader());
    }
}
