/*
 * The primary reading lives in the inherited FlowsheetReading state, and the second is a separate
 * object held in secondReading. The second-value, option, date and flag accessors delegate to
 * secondReading. formatValue2 renders the second value by its own value type, and
 * getAccessibilityDescription puts both values into the blood-pressure accessibility string.
 * Parcelling writes the inherited fields first and the second reading after them.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.SessionUtil;

import java.util.Date;
import java.util.Locale;

/**
 * Models a pair of readings so that they can be formatted side-by-side when converting reading
 * values to a string.
 */
class FlowsheetTwoReadings extends FlowsheetReading
{
    private final FlowsheetReading secondReading;

    @Override
    public String getAccessibilityDescription(Context context, int decimalPlaces)
    {
        // Both values are formatted for display with zero decimal places, whatever decimalPlaces
        // is passed.
        return context.getString(R.string.wp_trackmyhealth_accessibility_blood_pressure_reading, formatValue(true, 0), formatValue2(true, 0));
    }

    CustomListOption getOption()
    {
        return secondReading.getCustomListOption();
    }

    String getOptionLabel()
    {
        // getOptionLabel returns the option's value and getOptionValue its display name.
        // formatValue2 picks the display name when useDisplay is true.
        return getOption().getValue();
    }

    String getOptionValue()
    {
        return getOption().getDisplayName();
    }

    Date getDate()
    {
        // The pair's date is the second reading's instant, not the primary's.
        return secondReading.getInstantTaken();
    }

    double getNumericValue2()
    {
        return secondReading.getNumericValue();
    }

    String formatValue2(boolean useDisplay, int decimalPlaces)
    {
        String value = "";
        switch (getValueType2())
        {
            case NUMERIC:
                Locale currentLocale = Locale.getDefault();

                // Format with the app locale, then restore the previous default
                Locale.setDefault(LocaleUtil.getAppLocale());
                value = useDisplay ? SessionUtil.formatDecimalForDisplay(getNumericValue2(), decimalPlaces) : SessionUtil.formatDecimal(getNumericValue2(), decimalPlaces);
                Locale.setDefault(currentLocale);
                break;
            case STRING:
                value = getStringValue2();
                break;
            // Any value type other than NUMERIC or STRING is treated as a custom-list option.
            default:
                value = useDisplay ? getOptionValue() : getOptionLabel();
                break;
        }
        return value;
    }

    FlowsheetRowValueType getValueType2()
    {
        return secondReading.getValueType();
    }

    String getStringValue2()
    {
        return secondReading.getStringValue();
    }

    boolean hasValue()
    {
        return secondReading.isAbnormal();
    }

    boolean isCalculated()
    {
        return secondReading.isEditable();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        // Written after the superclass fields, which is the order the parcel constructor reads
        // them back in.
        dest.writeParcelable(secondReading, flags);
    }

    public static final Parcelable.Creator<FlowsheetTwoReadings> CREATOR = new Parcelable.Creator<FlowsheetTwoReadings>() {
        public FlowsheetTwoReadings createFromParcel(Parcel in) {
            return new FlowsheetTwoReadings(in);
        }

        public FlowsheetTwoReadings[] newArray(int size) {
            return new FlowsheetTwoReadings[size];
        }
    };

    public FlowsheetTwoReadings()
    {
        super();
        this.secondReading = new FlowsheetReading();
    }

    public FlowsheetTwoReadings(FlowsheetReading primaryReading, FlowsheetReading secondaryReading)
    {
        super(primaryReading);
        // The secondary reading is held as a new FlowsheetReading built from the argument, not as
        // the argument itself.
        this.secondReading = new FlowsheetReading(secondaryReading);
    }

    public FlowsheetTwoReadings(Parcel in)
    {
        super(in);
        secondReading = in.readParcelable(FlowsheetReading.class.getClassLoader());
    }
}
