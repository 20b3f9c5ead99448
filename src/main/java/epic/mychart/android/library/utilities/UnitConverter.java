package epic.mychart.android.library.utilities;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * UnitConverter.java
 */

/**
 * Utility class to convert amongst different units of measurement
 */
public class UnitConverter {
    private static final double POUNDS_PER_KILOGRAM = 2.20462;
    private static final double GRAMS_PER_MOLECULAR_WEIGHT = 18.0182;
    private static final double FEET_PER_METER = 3.28084;
    private static final double INCHES_PER_METER = 39.3701;
    private static final double MILES_PER_METER = 0.000621371;

    /**
     * Converts a temperature value to the appropriate unit
     * @param input a string representation of the original temperature value
     * @return returns the reformatted string in F or C, depending on the user locale
     */
    public static String formatTemperature(String input) {
        if (StringUtils.isBlank(input)) {
            return input;
        }

        // In Fahrenheit locales the input is passed through unchanged; otherwise it must parse as
        // a number or Double.parseDouble throws.
        if (LocaleUtil.usesFahrenheit()) {
            return input + "\u02daF";
        } else {
            double value = Double.parseDouble(input);
            // Converts Fahrenheit to Celsius; for example 98.6 gives 37.
            value = (value - 32) * 5 / 9;
            //Set the default locale to locale, which will let DecimalFormat pick up the right symbols, then change it back
            Locale defaultLocale = Locale.getDefault();
            // Changing the process default locale affects other threads until it is restored, and
            // an exception from format would leave it changed.
            Locale.setDefault(LocaleUtil.getLocale());
            //format with at most one decimal place
            DecimalFormat format = new DecimalFormat("0.#");
            String result = format.format(value) + "\u02daC";
            Locale.setDefault(defaultLocale);
            return result;
        }
    }

    /**
     * Converts Kilograms to pounds
     */
    public static double toPounds(double kilograms) {
        return kilograms * POUNDS_PER_KILOGRAM;
    }

    /**
     * Converts decimal values to percentages
     * @param decimalPercentage Value between 0 and 1.
     * @return Converted value between 0 and 100.
     */
    public static double toPercent(double decimalPercentage) {
        // The result is scaled by 100, so 0.25 gives 25.
        return decimalPercentage * 100.0f;
    }

    /**
     * Multiplies the value by the molecular weight factor.
     */
    public static double toGrams(double grams) {
        return grams * GRAMS_PER_MOLECULAR_WEIGHT;
    }

    /** Converts meters to feet. */
    public static double toFeet(double meters) {
        return meters * FEET_PER_METER;
    }

    /** Converts meters to inches. */
    public static double toInches(double meters) {
        return meters * INCHES_PER_METER;
    }

    /** Converts meters to kilometers. */
    public static double toKilometers(double meters) {
        return meters / 1000.0;
    }

    /** Converts meters to miles. */
    public static double toMiles(double meters) {
        return meters * MILES_PER_METER;
    }
}
