package epic.mychart.android.library.trackmyhealth;

import android.net.Uri;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.googlefit.GoogleFitValueType;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.UnitConverter;

import java.util.Date;

/**
 * Enum for flowsheet data types
 */

public enum FlowsheetDataType {
    /**
     * Height flowsheet data type
     */
    HEIGHT(32000) {
        /**
         * {@inheritDoc}
         */
        @Override
        public int getImageResourceId() {
            // Body temperature reuses this drawable through HEIGHT, so changing it changes both
            // rows.
            return R.drawable.wp_gft_metric_body;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getGoogleFitRestRequestContent() {
            // A non-empty data source here makes this a Google Fit row (see isGoogleFitRow) and is
            // placed verbatim in the request URL path.
            return "derived:com.google.height:com.google.android.gms:merge_height";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public GoogleFitValueType getGoogleFitValueType() {
            return GoogleFitValueType.FLOAT_POINT_VALUE;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public double googleFitToCache(double value, String units) {
            // The unit string is lower-cased first, so matching ignores case, e.g. "CM" and "Feet"
            // both match.
            switch(StringUtilities.toLowerCaseSafe(units)) {
                case "cm":
                case "centimeter":
                case "centimeters":
                    return UnitConverter.toPercent(value);
                case "ft":
                case "foot":
                case "feet":
                    return UnitConverter.toFeet(value);
                case "in":
                case "inch":
                case "inches":
                    return UnitConverter.toInches(value);
                case "m":
                case "meter":
                case "meters":
                    return value;
            }
            // A unit matching no case ends up here and goes through the inches conversion.
            return UnitConverter.toInches(value); // default to inches
        }
    },
    /**
     * Body Fat Percentage flowsheet data type
     */
    BODY_FAT_PERCENTAGE(32004),
    /**
     * Body Temperature flowsheet data type
     */
    BODY_TEMPERATURE(32006) {
        /**
         * {@inheritDoc}
         */
        @Override
        public int getImageResourceId() {
            // Shares the height icon rather than having its own.
            return FlowsheetDataType.HEIGHT.getImageResourceId();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getGoogleFitRestRequestContent() {
            // An empty data source means this type is never requested from Google Fit, and
            // getGoogleFitRestRequestUrl returns "".
            return "";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public GoogleFitValueType getGoogleFitValueType() {
            return GoogleFitValueType.FLOAT_POINT_VALUE;
        }
    },
    /**
     * Weight flowsheet data type
     */
    WEIGHT(32001) {
        /**
         * {@inheritDoc}
         */
        @Override
        public int getImageResourceId() {
            return R.drawable.wp_gft_metric_weight;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getGoogleFitRestRequestContent() {
            return "derived:com.google.weight:com.google.android.gms:merge_weight";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public GoogleFitValueType getGoogleFitValueType() {
            return GoogleFitValueType.FLOAT_POINT_VALUE;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public double googleFitToCache(double value, String units) {
            // Only kilogram spellings keep the value as is; any other or unrecognised unit takes
            // the pounds conversion.
            switch(StringUtilities.toLowerCaseSafe(units)) {
                case "kg":
                case "kilogram":
                case "kilograms":
                    return value;
                case "lb":
                case "lbs":
                case "pound":
                case "pounds":
                default:
                    return UnitConverter.toPounds(value);
            }
        }
    },
    /**
     * Lean Body Mass flowsheet data type
     */
    LEAN_BODY_MASS(32002),
    /**
     * Body Mass Index flowsheet data type
     */
    BODY_MASS_INDEX(32003),
    /**
     * Heart Rate flowsheet data type
     */
    HEART_RATE(32005) {
        /**
         * {@inheritDoc}
         */
        @Override
        public int getImageResourceId() {
            return R.drawable.wp_gft_metric_pulse;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getGoogleFitRestRequestContent() {
            return "derived:com.google.heart_rate.bpm:com.google.android.gms:merge_heart_rate_bpm";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public GoogleFitValueType getGoogleFitValueType() {
            return GoogleFitValueType.FLOAT_POINT_VALUE;
        }
    },
    /**
     * Systolic Blood Pressure flowsheet data type
     */
    SYSTOLIC(32007) {
        /**
         * {@inheritDoc}
         */
        @Override
        public int getImageResourceId() {
            return R.drawable.wp_gft_metric_bloodpressure;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getGoogleFitRestRequestContent() {
            return "derived:com.google.blood_pressure:com.google.android.gms:merged";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public GoogleFitValueType getGoogleFitValueType() {
            return GoogleFitValueType.FLOAT_POINT_VALUE;
        }
    },
    /**
     * Diastolic Blood Pressure flowsheet data type
     */
    DIASTOLIC(32008) {
        /**
         * {@inheritDoc}
         */
        @Override
        public int getImageResourceId() {
            // Diastolic delegates to SYSTOLIC for its image, data source and value type, so both
            // read the same Google Fit data source and any change to SYSTOLIC carries over here.
            return SYSTOLIC.getImageResourceId();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getGoogleFitRestRequestContent() {
            return SYSTOLIC.getGoogleFitRestRequestContent();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public GoogleFitValueType getGoogleFitValueType() {
            return SYSTOLIC.getGoogleFitValueType();
        }
    },
    /**
     * Respiratory Rate flowsheet data type
     */
    RESPIRATORY_RATE(32009),
    /**
     * Forced Vital Capacity flowsheet data type
     */
    FORCED_VITAL_CAPACITY(32015),
    /**
     * Forced Expiratory Volume flowsheet data type
     */
    FORCED_EXPIRATORY_VOLUME(32016),
    /**
     * Peak Expiratory Flow Rate flowsheet data type
     */
    PEAK_EXPIRATORY_FLOW_RATE(32017),
    /**
     * Inhaler Usage flowsheet data type
     */
    INHALER_USAGE(32025),
    /**
     * Oxygen Saturation flowsheet data type
     */
    OXYGEN_SATURATION(32010) {
        /**
         * {@inheritDoc}
         */
        @Override
        public int getImageResourceId() {
            return R.drawable.wp_gft_metric_blood_drop;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getGoogleFitRestRequestContent() {
            // An empty data source keeps oxygen saturation out of Google Fit requests, even though
            // a value type is set.
            return "";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public GoogleFitValueType getGoogleFitValueType() {
            return GoogleFitValueType.FLOAT_POINT_VALUE;
        }
    },
    /**
     * Peripheral Perfusion flowsheet data type
     */
    PERIPHERAL_PERFUSION(32011),
    /**
     * Blood Alcohol Content flowsheet data type
     */
    BLOOD_ALCOHOL_CONTENT(32014),
    /**
     * Blood Glucose flowsheet data type
     */
    BLOOD_GLUCOSE(32012) {
        /**
         * {@inheritDoc}
         */
        @Override
        public int getImageResourceId() {
            return R.drawable.wp_gft_metric_glucose;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getGoogleFitRestRequestContent() {
            return "derived:com.google.blood_glucose:com.google.android.gms:merged";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public GoogleFitValueType getGoogleFitValueType() {
            return GoogleFitValueType.FLOAT_POINT_VALUE;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public double googleFitToCache(double value, String units) {
            // Only the mmol spellings keep the value; "mg/dl", "mgdl" and any unrecognised unit
            // take the grams conversion.
            switch(StringUtilities.toLowerCaseSafe(units)) {
                case "mmol":
                case "mmoll":
                case "mmol/l":
                    return value;
                case "mg/dl":
                case "mgdl":
                default:
                    return UnitConverter.toGrams(value);
            }
        }
    },
    /**
     * Electrodermal Activity flowsheet data type
     */
    ELECTRODERMAL_ACTIVITY(32013),
    /**
     * Step Count flowsheet data type
     */
    STEP_COUNT(32018) {
        /**
         * {@inheritDoc}
         */
        @Override
        public int getImageResourceId() {
            return R.drawable.wp_gft_metric_steps;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getGoogleFitRestRequestContent() {
            return "derived:com.google.step_count.delta:com.google.android.gms:estimated_steps";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public GoogleFitValueType getGoogleFitValueType() {
            // Step counts are the only Google Fit type here read as integers; every other Google
            // Fit type uses floating point.
            return GoogleFitValueType.INTEGER_VALUE;
        }
    },
    /**
     * Distance Walking/Running flowsheet data type
     */
    DISTANCE_WALKING_RUNNING(32019) {
        /**
         * {@inheritDoc}
         */
        @Override
        public int getImageResourceId() {
            return R.drawable.wp_gft_metric_running;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public double googleFitToCache(double value, String units) {
            // Meters are returned unchanged; an unrecognised unit is treated like miles.
            switch(StringUtilities.toLowerCaseSafe(units)) {
                case "m":
                case "meter":
                case "meters":
                    return value;
                case "km":
                case "kilometer":
                case "kilometers":
                    return UnitConverter.toKilometers(value);
                case "ft":
                case "foot":
                case "feet":
                    return UnitConverter.toFeet(value);
                case "mi":
                case "mile":
                case "miles":
                default:
                    return UnitConverter.toMiles(value);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getGoogleFitRestRequestContent() {
            return "derived:com.google.distance.delta:com.google.android.gms:merge_distance_delta";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public GoogleFitValueType getGoogleFitValueType() {
            return GoogleFitValueType.FLOAT_POINT_VALUE;
        }
    },
    /**
     * Distance Cycling flowsheet data type
     */
    DISTANCE_CYCLING(32020),
    /**
     * Basal Energy Burned flowsheet data type
     */
    BASAL_ENERGY_BURNED(32021) {
        /**
         * {@inheritDoc}
         */
        @Override
        public int getImageResourceId() {
            return R.drawable.wp_gft_metric_flame;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getGoogleFitRestRequestContent() {
            // An empty data source keeps basal energy out of Google Fit requests, although it has
            // its own icon.
            return "";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public GoogleFitValueType getGoogleFitValueType() {
            return GoogleFitValueType.FLOAT_POINT_VALUE;
        }
    },
    /**
     * Active Energy Burned flowsheet data type
     */
    ACTIVE_ENERGY_BURNED(32022),
    /**
     * Floors Climbed flowsheet data type
     */
    FLOORS_CLIMBED(32023),
    /**
     * Number Of Times Fallen flowsheet data type
     */
    NUMBER_OF_TIMES_FALLEN(32024),
    /**
     * Dietary Total Fat flowsheet data type
     */
    DIETARY_FAT_TOTAL(32026),
    /**
     * Dietary Polyunsaturated Fat flowsheet data type
     */
    DIETARY_FAT_POLYUNSATURATED(32027),
    /**
     * Dietary Monounsaturated Fat flowsheet data type
     */
    DIETARY_FAT_MONOUNSATURATED(32028),
    /**
     * Dietary Saturated Fat flowsheet data type
     */
    DIETARY_FAT_SATURATED(32029),
    /**
     * Dietary Cholesterol flowsheet data type
     */
    DIETARY_CHOLESTEROL(32030),
    /**
     * Dietary Sodium flowsheet data type
     */
    DIETARY_SODIUM(32031),
    /**
     * Dietary Carbohydrates flowsheet data type
     */
    DIETARY_CARBOHYDRATES(32032),
    /**
     * Dietary Fiber flowsheet data type
     */
    DIETARY_FIBER(32033),
    /**
     * Dietary Sugar flowsheet data type
     */
    DIETARY_SUGAR(32034),
    /**
     * Dietary Energy Consumed flowsheet data type
     */
    DIETARY_ENERGY_CONSUMED(32035),
    /**
     * Dietary Protein flowsheet data type
     */
    DIETARY_PROTEIN(32036),
    /**
     * Dietary Vitamin A flowsheet data type
     */
    DIETARY_VITAMIN_A(32037),
    /**
     * Dietary Thiamin flowsheet data type
     */
    DIETARY_THIAMIN(32038),
    /**
     * Dietary Riboflavin flowsheet data type
     */
    DIETARY_RIBOFLAVIN(32039),
    /**
     * Dietary Niacin flowsheet data type
     */
    DIETARY_NIACIN(32040),
    /**
     * Dietary Pantothenic Acid flowsheet data type
     */
    DIETARY_PANTOTHENIC_ACID(32041),
    /**
     * Dietary Vitamin B6 flowsheet data type
     */
    DIETARY_VITAMIN_B6(32042),
    /**
     * Dietary Biotin flowsheet data type
     */
    DIETARY_BIOTIN(32043),
    /**
     * Dietary Folic Acid flowsheet data type
     */
    DIETARY_FOLIC_ACID(32044),
    /**
     * Dietary Vitamin B12 flowsheet data type
     */
    DIETARY_VITAMIN_B12(32045),
    /**
     * Dietary Vitamin C flowsheet data type
     */
    DIETARY_VITAMIN_C(32046),
    /**
     * Dietary Vitamin D flowsheet data type
     */
    DIETARY_VITAMIN_D(32047),
    /**
     * Dietary Vitamin E flowsheet data type
     */
    DIETARY_VITAMIN_E(32048),
    /**
     * Dietary Vitamin K flowsheet data type
     */
    DIETARY_VITAMIN_K(32049),
    /**
     * Dietary Calcium flowsheet data type
     */
    DIETARY_CALCIUM(32050),
    /**
     * Dietary Iron flowsheet data type
     */
    DIETARY_IRON(32051),
    /**
     * Dietary Phosphorus flowsheet data type
     */
    DIETARY_PHOSPHORUS(32052),
    /**
     * Dietary Iodine flowsheet data type
     */
    DIETARY_IODINE(32053),
    /**
     * Dietary Magnesium flowsheet data type
     */
    DIETARY_MAGNESIUM(32054),
    /**
     * Dietary Zinc flowsheet data type
     */
    DIETARY_ZINC(32055),
    /**
     * Dietary Selenium flowsheet data type
     */
    DIETARY_SELENIUM(32056),
    /**
     * Dietary Copper flowsheet data type
     */
    DIETARY_COPPER(32057),
    /**
     * Dietary Manganese flowsheet data type
     */
    DIETARY_MANGANESE(32058),
    /**
     * Dietary Chromium flowsheet data type
     */
    DIETARY_CHROMIUM(32059),
    /**
     * Dietary Molybdenum flowsheet data type
     */
    DIETARY_MOLYBDENUM(32060),
    /**
     * Dietary Chloride flowsheet data type
     */
    DIETARY_CHLORIDE(32061),
    /**
     * Dietary Potassium flowsheet data type
     */
    DIETARY_POTASSIUM(32062),
    /**
     * Dietary Caffeine flowsheet data type
     */
    DIETARY_CAFFEINE(32063),
    /**
     * Insulin Delivery Basal flowsheet data type
     */
    INSULIN_DELIVERY_BASAL(32064),
    /**
     * Insulin Delivery Bolus flowsheet data type
     */
    INSULIN_DELIVERY_BOLUS(32065),
    /**
     * Waist Circumference flowsheet data type
     */
    WAIST_CIRCUMFERENCE(32066),
    /**
     * Resting Heart Rate flowsheet data type
     */
    RESTING_HEART_RATE(32067),
    /**
     * Heart Rate Variability flowsheet data type
     */
    HEART_RATE_VARIABILITY(32068),
    /**
     * VO2 Max flowsheet data type
     */
    VO2_MAX(32069),
    /**
     * Push Count flowsheet data type
     */
    PUSH_COUNT(32070),
    /**
     * Distance Wheelchair flowsheet data type
     */
    DISTANCE_WHEELCHAIR(32071),
    /**
     * Swimming Stroke Count flowsheet data type
     */
    SWIMMING_STROKE_COUNT(32072),
    /**
     * Distance Swimming flowsheet data type
     */
    DISTANCE_SWIMMING(32073),
    /**
     * Distance Downhill Snow Sports flowsheet data type
     */
    DISTANCE_DOWNHILL_SNOW_SPORTS(32074),
    /**
     * Basal Body Temperature flowsheet data type
     */
    BASAL_BODY_TEMPERATURE(32075),
    /**
     * UV Exposure flowsheet data type
     */
    UV_EXPOSURE(32076),
    /**
     * Headphone Audio Exposure flowsheet data type
     */
    HEADPHONE_AUDIO_EXPOSURE(32077),
    /**
     * Environmental Audio Exposure flowsheet data type
     */
    ENVIRONMENTAL_AUDIO_EXPOSURE(32078),
    /**
     * Dietary Water flowsheet data type
     */
    DIETARY_WATER(32079),
    /**
     * Mindful Session flowsheet data type
     */
    MINDFUL_SESSION(32080),
    /**
     * Toothbrushing Event flowsheet data type
     */
    TOOTHBRUSHING_EVENT(32087),
    /**
     * Exercise Time flowsheet data type
     */
    EXERCISE_TIME(32088),
    /**
     * Stand Time flowsheet data type
     */
    STAND_TIME(32089),
    /**
     * Walking Heart Rate Average flowsheet data type
     */
    WALKING_HEART_RATE_AVERAGE(32091),
    /**
     * Irregular Heart Rhythm Event flowsheet data type
     */
    IRREGULAR_HEART_RHYTHM_EVENT(32092),
    /**
     * Low Heart Rate Event flowsheet data type
     */
    LOW_HEART_RATE_EVENT(32093),
    /**
     * High Heart Rate Event flowsheet data type
     */
    HIGH_HEART_RATE_EVENT(32094),
    /**
     * Unknown flowsheet data type.
     */
    UNKNOWN(-1);

    /**
     * Returns the FlowsheetDataType for a given integer value.
     * @param value the int value to get the data type of.
     * @return the FlowsheetDataType matching the given value, or UNKNOWN if none matches.
     */
    public static FlowsheetDataType toDataType(int value) {
        // This is a linear scan over all constants that returns the first match. Codes must stay
        // unique, or later duplicates can never be returned.
        for (FlowsheetDataType currentDataType : FlowsheetDataType.values()) {
            if (currentDataType.getValue() == value) {
                return currentDataType;
            }
        }
        // An unmatched code, including -1, maps to UNKNOWN rather than null.
        return UNKNOWN;
    }

    /**
     * Gets the Google Fit REST request URL for getting the data corresponding to the current
     * FlowsheetDataType between two dates. This URL does not include authorization information.
     * @param fromDate The start date for the request
     * @param toDate The end date for the request.
     * @param nextPageToken The nextPageToken from the previous request, or null/empty to request
     *                      the dataset between the two dates.
     * @return The REST request URL for getting the given data.
     */
    public String getGoogleFitRestRequestUrl(Date fromDate, Date toDate, String nextPageToken) {
        String requestContent = getGoogleFitRestRequestContent();
        // Types without a Google Fit data source get an empty URL, not an exception, so callers
        // must check for "".
        if (StringUtils.isNullOrEmpty(requestContent)) {
            return "";
        }

        String additionalParams = "";
        if (StringUtils.isNullOrEmpty(nextPageToken)) {
            // Appending "000000" turns epoch milliseconds into nanoseconds for the dataset id,
            // e.g. 1500 ms becomes "1500000000". A null fromDate or toDate throws here.
            additionalParams = "/datasets/" + fromDate.getTime() + "000000-" + toDate.getTime() + "000000";
        }

        // additionalParams is empty only when a page token was supplied, so this branch is the
        // paging request.
        if (StringUtils.isNullOrEmpty(additionalParams)) {
            // The token is URI-encoded so characters such as '+' or '/' survive as a query value.
            additionalParams = "/dataPointChanges?pageToken=" + Uri.encode(nextPageToken);
        }

        return "https://www.googleapis.com/fitness/v1/users/me/dataSources/" + requestContent + additionalParams;
    }

    /**
     * Gets the sign that this FlowsheetDataType should be relegated to.
     * @return the FlowsheetDataSign that this FlowsheetDataType should be relegated to.
     */
    public FlowsheetDataSign getSign() {
        // Every type currently reports POSITIVE_ONLY; no constant overrides this.
        return FlowsheetDataSign.POSITIVE_ONLY;
    }

    /**
     * Gets the integer value the current flowsheet data type corresponds to.
     * @return The integer value the current FlowsheetDataType corresponds to.
     */
    public int getValue() {
        return _value;
    }

    /**
     * Gets the drawable image resource id for the expanded view of this FlowsheetDataType.
     * @return the drawable image resource id for the expanded view of this FlowsheetDataType.
     */
    public int getImageResourceId() {
        // 0 means no image; only constants that override this supply a drawable.
        return 0;
    }

    /**
     * The integer value of this FlowsheetDataType.
     */
    private int _value;

    /**
     * Initializes a new FlowsheetDataType.
     *
     * @param value The integer value for the FlowsheetDataType
     */
    FlowsheetDataType(int value) {
        _value = value;
    }

    /**
     * Gets the Google Fit data type string for this row.
     * @return The Google Fit data type string for this row.
     */
    public String getGoogleFitRestRequestContent() {
        // An empty string is the default and marks the type as not synced from Google Fit.
        return "";
    }

    /**
     * Gets the value type in Google Fit for this row.
     * @return The Google Fit value type this row expects.
     */
    public GoogleFitValueType getGoogleFitValueType()  {
        // Null unless overridden. Callers must not assume a value type exists for types without a
        // data source.
        return null;
    }

    boolean isGoogleFitRow() {
        // This is the single test for Google Fit support, driven entirely by whether the data
        // source string is non-empty.
        return !StringUtils.isNullOrEmpty(getGoogleFitRestRequestContent());
    }

    public double googleFitToCache(double measurement, String units) {
        // By default the measurement is stored unchanged whatever the unit; only height, weight,
        // glucose and walking distance convert.
        return measurement;
    }
};
