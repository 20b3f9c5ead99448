package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class representing a flowsheet reading.
 *
 */
public class FlowsheetReading implements IParcelable {

    private CustomListOption customListOption;
    private int dataType;
    private Date instantTaken;
    private boolean abnormal;
    private boolean editable;
    private int lineNumber;
    private Map<String, String> strictMetadata;
    private double numericValue;
    private Date originalInstantTaken;
    private String rowId;
    private String stringValue;
    private FlowsheetRowValueType valueType;
    /**
     * Defaults to UNKNOWN so writeToParcel can call getValue() even when the XML had no
     * externalsource tag or its text was not an integer.
     */
    private FlowsheetReadingExternalSource externalSource = FlowsheetReadingExternalSource.UNKNOWN;
    /**
     * The Google Fit data source of a synced reading (kept on the device only).
     */
    private String originDataSourceId;
    /**
     * Starts as an empty string rather than null, so getDisplayName returns "" until a name is
     * set.
     */
    private String displayName = "";

    /**
     * Returns the display name of this reading, or an empty string if it has not been set.
     */
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    /**
     * True if the reading is deemed abnormal.
     *
     * @return A boolean value representing whether the reading is abnormal.
     */
    boolean isAbnormal() {
        return abnormal;
    }

    private void setAbnormal(boolean abnormal) {
        this.abnormal = abnormal;
    }

    CustomListOption getCustomListOption() {
        return customListOption;
    }

    void setCustomListOption(CustomListOption customListOption) {
        this.customListOption = customListOption;
    }

    /**
     * Returns a display string representing the reading.
     *
     * @param context
     *         The context of the view. Can be an activity.
     * @param numDecimals
     *         The number of decimals to display.
     * @return A display string representing the reading.
     */
    public String getFormattedValue(Context context, int numDecimals) {
        // The context argument is not used; this is always the shortened form of formatValue.
        return formatValue(true, numDecimals);
    }

    String getCustomListValue() {
        // Throws if customListOption is null; the no-argument constructor sets one, but the copy
        // constructor and XML parsing can replace it.
        return getCustomListOption().getValue();
    }

    public int getDataType() {
        return dataType;
    }

    /**
     * Sets the data type of the flowsheet reading.
     *
     * @param dataType
     *         The data type to set to.
     * @see FlowsheetDataType
     */
    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    /**
     * The flowsheet reading's editable property.
     *
     * @return A boolean value representing if the reading is editable. True if the reading is editable, false otherwise.
     */
    boolean isEditable() {
        return editable;
    }

    void setEditable(boolean editable) {
        this.editable = editable;
    }

    public FlowsheetReadingExternalSource getExternalSource() {
        return externalSource;
    }

    public void setExternalSource(FlowsheetReadingExternalSource source) {
        externalSource = source;
    }

    String getCustomListLabel() {
        return getCustomListOption().getDisplayName();
    }

    public Date getInstantTaken() {
        return instantTaken;
    }

    /**
     * Gets this flowsheet reading's line number.
     *
     * @return An integer value representing this reading's line number.
     */
    int getLineNumber() {
        return lineNumber;
    }

    private void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public double getNumericValue() {
        return numericValue;
    }

    public void setNumericValue(double val) {
        numericValue = val;
    }

    Date getOriginalInstantTaken() {
        return originalInstantTaken;
    }

    /**
     * Gets the strict metadata text that applies to this flowsheet reading, localized if necessary.
     *
     * @return The strict metadata text that applies to this flowsheet reading, localized if necessary.
     */
    public String getStrictMetadataText(Context context) {
        if (getStrictMetadata() == null) {
            return null;
        }

        // Returns the first key whose localized text is non-empty; with several keys the result
        // follows the map's iteration order, which a HashMap does not fix.
        for (String strictMetadataType : getStrictMetadata().keySet()) {
            String metadataText = MetadataLocalizer.getMetadataText(context, strictMetadataType, getStrictMetadata().get(strictMetadataType));
            if (metadataText != null && metadataText.length() > 0) {
                return metadataText;
            }
        }

        return null;
    }

    public Map<String, String> getStrictMetadata() {
        return strictMetadata;
    }

    private void setStrictMetadata(Map<String, String> metadata) {
        strictMetadata = metadata;
    }

    /**
     * Returns a display string representing the reading, with a flag specifying whether a shortened version should be returned.
     *
     * @param shorten
     *         True if a shortened version should be returned. False if the full text should be returned.
     * @param numDecimals
     *         The number of decimals to display.
     * @return A display string representing the reading.
     */
    /**
     * The text spoken for this reading's value.
     *
     * @param context       Context
     * @param decimalPlaces The number of decimals to show.
     */
    public String getAccessibilityDescription(Context context, int decimalPlaces) {
        return formatValue(true, decimalPlaces);
    }

    /**
     * Records the Google Fit data source the reading was read from.
     */
    public void setOriginDataSourceId(String originDataSourceId) {
        this.originDataSourceId = originDataSourceId;
    }

    public String getOriginDataSourceId() {
        return originDataSourceId;
    }

    public String formatValue(boolean shorten, int numDecimals) {
        switch (getValueType()) {
            case NUMERIC:
                // The default locale is swapped to the app locale only while the number is
                // formatted, then restored, so the formatter follows the app's language without
                // changing the process default for other code.
                Locale currentLocale = Locale.getDefault();
                Locale.setDefault(LocaleUtil.getAppLocale());
                String formattedString = shorten ?
                        SessionUtil.formatNumberShort(getNumericValue(), numDecimals) :
                        SessionUtil.formatNumber(getNumericValue(), numDecimals);
                // If either formatter throws, this restore is skipped and the app locale stays as
                // the process default.
                Locale.setDefault(currentLocale);
                return formattedString;
            case STRING:
                return getStringValue();
            case CUSTOM_LIST:
            // A null value type throws on the switch rather than reaching this default; any other
            // value, including CUSTOM_LIST, shows the custom list label when shortened and its
            // value otherwise.
            default:
                return shorten ? getCustomListLabel() : getCustomListValue();
        }
    }

    /**
     * Sets the date and time when the flowsheet reading is taken.
     *
     * @param instantTaken
     *         The date and time of when the flowsheet reading was taken.
     */
    public void setInstantTaken(Date instantTaken) {
        this.instantTaken = instantTaken;
    }

    /**
     * Returns true if the reading is an insulin bolus device event.
     *
     * @return A boolean value representing whether the reading is an insulin bolus device event.
     */
    boolean isInsulinBolus() {
        return FlowsheetDataType.toDataType(getDataType()) == FlowsheetDataType.INSULIN_DELIVERY_BOLUS;
    }

    /**
     * Returns true if the reading is an insulin basal device event.
     *
     * @return A boolean value representing whether the reading is an insulin basal device event.
     */
    boolean isInsulinBasal() {
        return FlowsheetDataType.toDataType(getDataType()) == FlowsheetDataType.INSULIN_DELIVERY_BASAL;
    }

    /**
     * Returns true if the reading is a custom list.
     *
     * @return A boolean value representing whether the reading is a custom list.
     */
    boolean isCustomList() {
        return getValueType() == FlowsheetRowValueType.CUSTOM_LIST;
    }

    /**
     * Returns true if the reading is a diastolic value based on its data type.
     *
     * @return A boolean value representing whether the reading corresponds to a diastolic value.
     */
    boolean isDiastolic() {
        return FlowsheetDataType.toDataType(getDataType()) == FlowsheetDataType.DIASTOLIC;
    }

    /**
     * Returns true if the reading's value type is numeric
     *
     * @return A boolean value representing whether the reading is numeric.
     */
    boolean isNumeric() {
        return getValueType() == FlowsheetRowValueType.NUMERIC;
    }

    /**
     * Returns true if the reading is a systolic value based on its data type.
     *
     * @return A boolean value representing whether the reading corresponds to a systolic value.
     */
    boolean isSystolic() {
        return FlowsheetDataType.toDataType(getDataType()) == FlowsheetDataType.SYSTOLIC;
    }

    /**
     * Compares the sign of the numeric values to the sign of the data type
     */
    public boolean isValueInSignRange() {
        // String and custom list readings have no numeric sign, so they always pass.
        if (!isNumeric()) {
            return true;
        }
        FlowsheetDataType dataType = FlowsheetDataType.toDataType(this.dataType);
        // Example: a POSITIVE_ONLY type rejects 0 but POSITIVE_OR_ZERO accepts it. The -1 that
        // parseDoubleOrNegative returns for bad XML fails both positive rules.
        switch (dataType.getSign()) {
            case POSITIVE_ONLY:
                return numericValue > 0;
            case POSITIVE_OR_ZERO:
                return numericValue >= 0;
            case NEGATIVE_ONLY:
                return numericValue < 0;
            case NEGATIVE_OR_ZERO:
                return numericValue <= 0;
            default:
                return true;
        }
    }

    String getRowId() {
        return rowId;
    }

    void setRowId(String rowId) {
        this.rowId = rowId;
    }

    /**
     * Sets the original date and time of when the flowsheet reading was taken.
     *
     * @param origInstantTaken
     *         The original date and time of when the flowsheet reading was taken.
     */
    void setOriginalInstantTaken(Date origInstantTaken) {
        originalInstantTaken = origInstantTaken;
    }

    public FlowsheetRowValueType getValueType() {
        return valueType;
    }

    public void setValueType(FlowsheetRowValueType valType) {
        valueType = valType;
    }

    String getStringValue() {
        return stringValue;
    }

    private void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here is the wire format; the Parcel constructor must read the same
        // fields in the same order, and any field added must go into both.
        out.writeParcelable(customListOption, flags);
        out.writeInt(dataType);
        out.writeInt(externalSource.getValue());
        // originalInstantTaken below may be null; it is written as -1 and read back as null.
        out.writeLong(DateUtil.toMillis(instantTaken));
        // Both flags go in one two-element array; the reader allocates an array of length 2 to
        // match.
        out.writeBooleanArray(new boolean[]{abnormal, editable});
        out.writeInt(lineNumber);
        out.writeDouble(numericValue);
        out.writeLong(DateUtil.toMillisOrNegativeOne(originalInstantTaken));
        out.writeString(rowId);
        out.writeString(stringValue);
        // valueType has to be set before writing, or this line throws.
        out.writeInt(valueType.getValue());
        out.writeString(displayName);
        // The map is written last and read into a fresh HashMap, so an unset strictMetadata comes
        // back as an empty map, not null.
        out.writeMap(strictMetadata);
    }

    public static final Parcelable.Creator<FlowsheetReading> CREATOR = new Parcelable.Creator<FlowsheetReading>() {
        public FlowsheetReading createFromParcel(Parcel p) {
            return new FlowsheetReading(p);
        }

        public FlowsheetReading[] newArray(int num) {
            return new FlowsheetReading[num];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes; changing one side without the other shifts
     * every later field.
     */
    public FlowsheetReading(Parcel p) {
        customListOption = p.readParcelable(CustomListOption.class.getClassLoader());
        dataType = p.readInt();
        externalSource = FlowsheetReadingExternalSource.getExternalSource(p.readInt());
        instantTaken = DateUtil.fromMillis(p.readLong());
        boolean[] isAbnormalAndIsEditableArray = new boolean[2];
        p.readBooleanArray(isAbnormalAndIsEditableArray);
        abnormal = isAbnormalAndIsEditableArray[0];
        editable = isAbnormalAndIsEditableArray[1];
        lineNumber = p.readInt();
        numericValue = p.readDouble();
        originalInstantTaken = DateUtil.toDateIfPositive(p.readLong());
        rowId = p.readString();
        stringValue = p.readString();
        valueType = FlowsheetRowValueType.toRowValueType(p.readInt());
        displayName = p.readString();

        strictMetadata = new HashMap<>();
        p.readMap(strictMetadata, HashMap.class.getClassLoader());
    }

    public FlowsheetReading() {
        // Starts with an empty option so the custom list getters have something to call into
        // before any XML is read.
        customListOption = new CustomListOption();
    }

    @Override
    public void readFromXml(XmlPullParser xpp, String xmlTag) throws XmlPullParserException, IOException {
        String startTag;
        int event;

        // Reads child elements until shouldContinueReading reports the end of xmlTag. Unknown tags
        // keep switchIndex at -1 and are skipped.
        do {
            event = xpp.next();
            if (event == XmlPullParser.START_TAG) {
                // Tag names are lowercased, so matching ignores case; the case labels must stay
                // lowercase.
                startTag = StringUtilities.toLowerCaseSafe(XmlUtils.getTagName(xpp));
                int switchIndex = -1;
                switch (startTag) {
                    case "customlistvalue":
                        switchIndex = 0;
                        break;
                    case "datatype":
                        switchIndex = 1;
                        break;
                    case "externalsource":
                        switchIndex = 2;
                        break;
                    case "instanttaken":
                        switchIndex = 3;
                        break;
                    case "isabnormal":
                        switchIndex = 4;
                        break;
                    case "iseditable":
                        switchIndex = 5;
                        break;
                    case "line":
                        switchIndex = 6;
                        break;
                    case "numericvalue":
                        switchIndex = 7;
                        break;
                    case "originalinstanttaken":
                        switchIndex = 8;
                        break;
                    case "rowid":
                        switchIndex = 9;
                        break;
                    case "stringvalue":
                        switchIndex = 10;
                        break;
                    case "valuetype":
                        switchIndex = 11;
                        break;
                    case "strictmetadata":
                        switchIndex = 12;
                        break;
                }
                switch (switchIndex) {
                    case 0:
                        CustomListOption customListOption = new CustomListOption();
                        customListOption.readFromXml(xpp, "CustomListValue");
                        setCustomListOption(customListOption);
                        break;
                    case 1:
                        // Text that does not parse becomes a negative sentinel instead of an
                        // exception; toDataType then gets that value.
                        int flowsheetDataType = FlowsheetUtils.parseIntOrNegative(xpp.nextText());
                        setDataType(flowsheetDataType);
                        break;
                    case 2:
                        String externalXmlVal = xpp.nextText();
                        if (!StringUtils.isNullOrEmpty(externalXmlVal)) {
                            try {
                                // A non-numeric value is ignored and the previous source is kept,
                                // UNKNOWN by default.
                                int externalVal = Integer.parseInt(externalXmlVal);
                                setExternalSource(FlowsheetReadingExternalSource.getExternalSource(externalVal));
                            } catch (NumberFormatException ex) {
                                // Do nothing
                            }
                        }
                        break;
                    case 3:
                        String dateStr = xpp.nextText();
                        // Empty date text leaves the field unchanged instead of storing a parse
                        // result for "".
                        if (!StringUtils.isNullOrEmpty(dateStr)) {
                            setInstantTaken(DateUtil.parseDate(dateStr));
                        }
                        break;
                    case 4:
                        // Boolean.valueOf is true only for "true", ignoring case; any other text,
                        // or a missing text, gives false.
                        setAbnormal(Boolean.valueOf(xpp.nextText()));
                        break;
                    case 5:
                        setEditable(Boolean.valueOf(xpp.nextText()));
                        break;
                    case 6:
                        int lineNumber = FlowsheetUtils.parseIntOrNegative(xpp.nextText());
                        setLineNumber(lineNumber);
                        break;
                    case 7:
                        double flowsheetReadingNumericValue = FlowsheetUtils.parseDoubleOrNegative(xpp.nextText());
                        setNumericValue(flowsheetReadingNumericValue);
                        break;
                    case 8:
                        String origDateStr = xpp.nextText();
                        if (!StringUtils.isNullOrEmpty(origDateStr)) {
                            setOriginalInstantTaken(DateUtil.parseDate(origDateStr));
                        }
                        break;
                    case 9:
                        setRowId(xpp.nextText());
                        break;
                    case 10:
                        // Only the string value is run through decodeText; other text fields are
                        // stored as read.
                        setStringValue(XmlUtils.decodeText(xpp.nextText(), true));
                        break;
                    case 11:
                        int flowsheetRowValueType = FlowsheetUtils.parseIntOrNegative(xpp.nextText());
                        setValueType(FlowsheetRowValueType.toRowValueType(flowsheetRowValueType));
                        break;
                    case 12:
                        setStrictMetadata(XmlUtils.readStringMap(xpp, "strictmetadata"));
                        break;
                }
            }
        } while (XmlUtils.shouldContinueReading(xpp, event, xmlTag));
    }

    /**
     * This is a shallow copy. customListOption, the dates and the strictMetadata map are shared
     * with the source object, so changing them through one instance also changes the other.
     */
    public FlowsheetReading(FlowsheetReading row) {
        customListOption = row.getCustomListOption();
        dataType = row.getDataType();
        externalSource = row.getExternalSource();
        instantTaken = row.getInstantTaken();
        abnormal = row.isAbnormal();
        editable = row.isEditable();
        lineNumber = row.getLineNumber();
        numericValue = row.getNumericValue();
        originalInstantTaken = row.getOriginalInstantTaken();
        rowId = row.getRowId();
        stringValue = row.getStringValue();
        valueType = row.getValueType();
        displayName = row.getDisplayName();
        strictMetadata = row.getStrictMetadata();
    }
}
