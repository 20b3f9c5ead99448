package epic.mychart.android.library.testresults;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A single component of a test result.
 */
public class TestComponent implements IParcelable  {
    /**
     * The component's value.
     */
    private String value;
    /**
     * The value contains a link which opens an image.
     */
    private String htmlValue;
    /**
     * The component's unit.
     */
    private String unit;
    /**
     * The component's range minimum.
     */
    private String low;
    /**
     * The component's range maximum.
     */
    private String high;
    /**
     * The component's range as a string.
     */
    private String refRange;
    /**
     * The component's flag.
     */
    private String flag;
    /**
     * The component's comments.
     */
    private String componentComments;
    /**
     * The comments contains a link which opens an image.
     */
    private String htmlComments;
    /**
     * The component's name.
     */
    private String name;
    /**
     * The numeric value of the high portion of the component's range.
     */
    private double numericHigh;
    /**
     * The numeric value of the low portion of the component's range.
     */
    private double numericLow;
    /**
     * The numeric value of this component.
     */
    private double numericValue;

    /**
     * Creates a new test component.
     */
    public TestComponent() {
        // Every string starts as empty rather than null, so getters and the length checks in the
        // range methods are safe on a component built without XML.
        this.value = "";
        this.htmlValue = "";
        this.unit = "";
        this.low = "";
        this.high = "";
        this.refRange = "";
        this.flag = "";
        this.componentComments = "";
        this.htmlComments = "";
        this.name = "";
        // NaN marks a numeric field that is absent or unparsable, since XML parse failures leave
        // these fields untouched.
        this.numericHigh = Double.NaN;
        this.numericLow = Double.NaN;
        this.numericValue = Double.NaN;
    }

    /**
     * Sets comments contains a html link which opens an image.
     */

    private void setHtmlComments(String htmlComments) {this.htmlComments = htmlComments;}

    /**
     * Sets the html version of the value.
     */
    private void setHtmlValue(String htmlValue) {this.htmlValue = htmlValue; }

    /**
     * Sets low range.
     */
    public void setLow(String low) {this.low = StringUtilities.trimOrEmpty(low); }

    /**
     * Sets the component's name.
     * @param name - The component's name.
     */
    public void setName(String name) {this.name = StringUtilities.trimOrEmpty(name);}

    /**
     * Sets the component's numbers high.
     * @param numericHigh - The component's numbers high.
     */
    public void setNumericHigh(double numericHigh) {this.numericHigh = numericHigh;}

    /**
     * Sets the component's numbers low.
     * @param numericLow - The component's numbers low.
     */
    public void setNumericLow(double numericLow) {
        this.numericLow = numericLow;
    }

    /**
     * Sets the component's numbers value.
     * @param numericValue - The component's numbers value.
     */
    public void setNumericValue(double numericValue) {this.numericValue = numericValue; }

    /**
     * Sets the reference range.
     */
    public void setRefRange(String refRange) {this.refRange = StringUtilities.trimOrEmpty(refRange); }

    /**
     * Sets the component's unit
     * @param unit - The component's unit.
     */
    public void setUnit(String unit) {this.unit = StringUtilities.trimOrEmpty(unit) ; }

    /**
     * Sets the component's value.
     * @param value - The component's value.
     */
    public void setValue(String value) {this.value = StringUtilities.trimOrEmpty(value); }

    /**
     * Gets text for the component based on existing component values.
     * @param context The context
     * @return Text describing the component
     */
    public String getReferenceRangeText(Context context)
    {
        String high = getHigh();
        String low = getLow();
        String unit = getUnit();
        String rangeText = null;
        if (low.length() > 0 && high.length() > 0)
        {
            // Explicit low and high take precedence over the free-text range; the unit is passed
            // to the format even when it is empty.
            rangeText = context.getString(R.string.wp_test_results_ref_range_two_values, low, high, unit);
        }
        else if (!StringUtilities.isEmpty(getRefRange()))
        {
            rangeText = getRefRange();
            try
            {
                if(rangeText.contains(" - "))
                {
                    // Splits on runs of anything other than digits and dots, for example "3.5 -
                    // 7.2" gives ["3.5", "7.2"].
                    String[] tempArray = rangeText.split("[^0-9.]+");
                    // If the range starts with a non-digit, for example "<5 - 10", the first
                    // element is empty and the raw refRange text is kept. Too few parts throw,
                    // and the catch below then leaves the raw refRange text in place.
                    if (tempArray[0].length() > 0)
                    {
                        low = tempArray[0];
                        high = tempArray[1];
                        rangeText = context.getString(R.string.wp_test_results_ref_range_two_values, low, high, unit);
                    }
                }
            }
            catch(Exception ex)
            {
            }
        }
        else if (low.length() > 0)
        {
            rangeText = context.getString(R.string.wp_test_results_ref_range_one_value, low, unit);
        }
        else if (high.length() > 0)
        {
            rangeText = context.getString(R.string.wp_test_results_ref_range_one_value, high, unit);
        }
        // Null when low, high and refRange are all empty.
        return rangeText;
    }

    /**
     * Gets a trimmed version of the stored comments.
     * @return A trimmed version of the comments.
     */
    public String getComponentComments() {
        return StringUtilities.trimOrEmpty(componentComments);
    }

    /**
     * Returns the reference range string.
     * If one of the low or high prperties is empty (but not both) it returns a single string showing the valid range.
     * If both low and high have values it returns both of them separated by a dash.
     * If the refRange field is not empty, this function just returns that field value.
     * @return The reference range string
     */
    public String getRangeString() {
        // Unlike getReferenceRangeText, a non-empty refRange wins here over the low and high
        // values.
        String rangeString = getRefRange();
        if (rangeString.length() == 0) {
            String high = getHigh();
            String low = getLow();
            if (low.length() > 0 && high.length() > 0)
                rangeString = low + "-" + high;
            else if (low.length() > 0)
                rangeString = low;
            else if (high.length() > 0)
                rangeString = high;
        }
        return rangeString;
    }

    /**
     * Gets the flag value of this component.
     * @return The flag value of this component.
     */
    public String getFlag() { return flag; }

    /**
     * Gets the flag type of this component.  Parses values in a case-sensitive way.
     * @return The flag type of this component.
     */
    public TestComponentFlagType getFlagType() {
        TestComponentFlagType returnFlag;
        String strFlag = getFlag();
        // Only an exact "AA" or "A" counts, compared case-sensitively after trimming in setFlag;
        // any other value, including empty, is Normal.
        switch (strFlag) {
            case "AA":
                returnFlag = TestComponentFlagType.Panic;
                break;
            case "A":
                returnFlag = TestComponentFlagType.Abnormal;
                break;
            default:
                returnFlag = TestComponentFlagType.Normal;
                break;
        }
        return returnFlag;
    }

    /**
     * Gets the high range of the component.
     * @return The high range of the component.
     */
    public String getHigh() { return high; }

    /**
     * Gets the html version of the component comments.
     * @return The html version of the component comments.
     */
    public String getHtmlComments() { return htmlComments;  }

    /**
     * Gets the html version of the value.
     * @return the html version of the component value.
     */
    public String getHtmlValue() { return htmlValue; }

    /**
     * Gets the name of this component.
     * @return the name of this component.
     */
    public String getName() { return name; }

    /**
     * Gets the low range of the component.
     * @return The low range of the component.
     */
    public String getLow() {
        return low;
    }

    /**
     * Gets the high range of the component, as a number.
     * @return The high range.
     */
    public double getNumericHigh() {
        return numericHigh;
    }

    /**
     * Gets the low range of the component, as a number.
     * @return The low range.
     */
    public double getNumericLow() {
        return numericLow;
    }

    /**
     * Gets the value of this component, as a number.
     * @return the value of this component, as a number.
     */
    public double getNumericValue() {
        return numericValue;
    }

    /**
     * Gets the range of this component, as a string.
     * @return The range of this component, as a string.
     */
    public String getRefRange() {
        return refRange;
    }

    /**
     * Gets the unit of this component, as a string.
     * @return The unit of this component, as a string.
     */
    public String getUnit() {
        return unit;
    }

    /**
     * Gets the value of this component, as a string.
     * @return The value of this component, as a string.
     */
    public String getValue() {
        return value;
    }

    /**
     * Gets if this component is flagged (that is, has a non-Normal flag type).
     * @return True if this component is flagged or false otherwise.
     */
    public boolean isFlagged() {
            // True for both Panic and Abnormal.
            return getFlagType() != TestComponentFlagType.Normal;
    }


    /**
     * Sets the component comments.
     * @param comments - The component comments.
     */
    public void setComponentComments(String comments) {
            // Stored untrimmed; getComponentComments trims on read.
            this.componentComments = comments;
    }

    /**
     * Reads fields in the same order writeToParcel writes them. refRange appears twice in that
     * order, so both reads must stay, or every later field shifts.
     */
    public TestComponent(Parcel in) {
        value = in.readString();
        htmlValue = in.readString();
        unit = in.readString();
        low = in.readString();
        high = in.readString();
        refRange = in.readString();
        flag = in.readString();
        componentComments = in.readString();
        htmlComments = in.readString();
        name = in.readString();
        refRange = in.readString();
        // The doubles follow the eleven strings; NaN survives the round trip unchanged.
        numericHigh = in.readDouble();
        numericLow = in.readDouble();
        numericValue = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable to rebuild components and arrays of them from a parcel.
     */
    public static final Parcelable.Creator<TestComponent> CREATOR = new Parcelable.Creator<TestComponent>() {
        @Override
        public TestComponent createFromParcel(Parcel in) {
            return new TestComponent(in);
        }

        @Override
        public TestComponent[] newArray(int size) {
            return new TestComponent[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
        dest.writeString(htmlValue);
        dest.writeString(unit);
        dest.writeString(low);
        dest.writeString(high);
        dest.writeString(refRange);
        dest.writeString(flag);
        dest.writeString(componentComments);
        dest.writeString(htmlComments);
        dest.writeString(name);
        // The second refRange write pairs with the second read in the parcel constructor; removing
        // one side alone corrupts the numeric fields.
        dest.writeString(refRange);
        dest.writeDouble(numericHigh);
        dest.writeDouble(numericLow);
        dest.writeDouble(numericValue);
    }

    @Override
    public void readFromXml(XmlPullParser parser, String parentTag) throws XmlPullParserException, IOException {
        String currentTag;
        int eventType = parser.next();
        while (XmlUtils.isWithinElement(parser, eventType, parentTag)) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = XmlUtils.getElementName(parser);
                    // Matches tag names case-insensitively; unknown tags are skipped, and a
                    // repeated tag overwrites the earlier value.
                    if (currentTag.equalsIgnoreCase("ComponentComments")) {
                        setComponentComments(StringUtilities.removeCarriageReturns(parser.nextText()));
                    }else if (currentTag.equalsIgnoreCase("Flag")) {
                        setFlag(parser.nextText());
                    }else if (currentTag.equalsIgnoreCase("High")) {
                        setHigh(parser.nextText());
                    }else if (currentTag.equalsIgnoreCase("Low")) {
                        setLow(parser.nextText());
                    }else if (currentTag.equalsIgnoreCase("Name")) {
                        setName(parser.nextText());
                    }else if (currentTag.equalsIgnoreCase("RefRange")) {
                        setRefRange(StringUtilities.removeCarriageReturns(parser.nextText()));
                    }else if (currentTag.equalsIgnoreCase("Unit")) {
                        setUnit(parser.nextText());
                    }else if (currentTag.equalsIgnoreCase("Value")) {
                        setValue(parser.nextText());
                    }else if(currentTag.equalsIgnoreCase("NumericHigh")) {
                        // Text that is not a number is ignored, leaving the previous value (NaN by
                        // default). Double.valueOf also accepts forms such as "NaN" and "1e3".
                        try {
                            setNumericHigh(Double.valueOf(parser.nextText()));
                        }catch (NumberFormatException e)
                        {

                        }
                    }else if(currentTag.equalsIgnoreCase("NumericLow")) {
                        try {
                            setNumericLow(Double.valueOf(parser.nextText()));
                        }catch (NumberFormatException e)
                        {

                        }
                    }else if(currentTag.equalsIgnoreCase("NumericValue")) {
                        try {
                            setNumericValue(Double.valueOf(parser.nextText()));
                        }catch (NumberFormatException e)
                        {

                        }
                    }else if(currentTag.equalsIgnoreCase("HtmlValue")){
                        setHtmlValue(parser.nextText());
                    }else if(currentTag.equalsIgnoreCase("HtmlComments")){
                        setHtmlComments(parser.nextText());
                    }
                    break;
            }
            eventType = parser.next();
        }
    }
    /**
     * Sets the component flag.
     * @param flag - The component flag.
     */
    public void setFlag(String flag) {
        // Trimmed so getFlagType compares exact codes without surrounding whitespace.
        this.flag = StringUtilities.trimOrEmpty(flag);
    }
    /**
     * Sets the high range of the component.
     * @param high - The high range.
     */
    public void setHigh(String high) {
        this.high = StringUtilities.trimOrEmpty(high);
    }
}
