package epic.mychart.android.library.trackmyhealth;

import android.content.Context;

import epic.mychart.android.library.R;
import epic.mychart.android.library.graphics.GraphLegend;

import java.util.ArrayList;
import java.util.List;

/**
 * A FlowsheetRow that serves the purpose of drawing metadata controls in the details view.
 * (Ex: a glucose measurement has an extra control for {before meal, after meal})
 */
public class FlowsheetFakeMetadataRow extends FlowsheetRow {
    /**
     * A metadata type other than BLOOD_GLUCOSE or VO2_MAX leaves the row with no id, subtitle or
     * options.
     */
    private final GraphLegend.MetadataType metadataType;
    private final FlowsheetRow row;

    /**
     * Constructor for the row.
     * @param context The context to retrieve resources from.
     * @param metadataType The type of metadata this row represents.
     * @param row The row this metadata row is derived from.
     */
    public FlowsheetFakeMetadataRow(Context context, GraphLegend.MetadataType metadataType, FlowsheetRow row) {
        this.metadataType = metadataType;
        this.row = row;
        initRow(context, metadataType);
    }

    /**
     * Gets the Custom List Option represented by the given id from the api for the given metadata
     * type.
     * @param context The context to retrieve resources from
     * @param id The id from the api representing the option to retrieve.
     * @param metadataType The type of metadata we're currently working with.
     * @return The Custom List Option represented by the given id.
     */
    static CustomListOption getListOption(Context context, String id, GraphLegend.MetadataType metadataType) {
        // The ids "1", "2" and "3" must match the values set by the create methods below. An
        // unmatched id or type returns null, and a null id throws.
        if (metadataType == GraphLegend.MetadataType.BLOOD_GLUCOSE) {
            if (id.equals("1")) {
                return createBeforeMealOption(context);
            } else if (id.equals("2")) {
                return createAfterMealOption(context);
            }
        } else if (metadataType == GraphLegend.MetadataType.VO2_MAX) {
            // The same id means different options per metadata type, e.g. "1" is before meal for
            // glucose but a maximal exercise test for VO2 max.
            if (id.equals("1")) {
                return createMaxExerciseTestOption(context);
            } else if (id.equals("2")) {
                return createSubmaxExercisePredictionOption(context);
            } else if (id.equals("3")) {
                return createNonExercisePredictionOption(context);
            }
        }
        return null;
    }

    /**
     * Creates the id/Display Value pair for Before meal in blood glucose measurements.
     * @param context The context to pull resources from.
     * @return The custom list option for before meal.
     */
    private static CustomListOption createBeforeMealOption(Context context) {
        CustomListOption option = new CustomListOption();
        option.setValue("1");
        option.setPatientFriendlyName(context.getString(R.string.wp_trackmyhealth_before_meal));
        return option;
    }

    /**
     * Creates the id/Display Value pair for After meal in blood glucose measurements.
     * @param context The context to pull resources from.
     * @return The custom list option for after meal.
     */
    private static CustomListOption createAfterMealOption(Context context) {
        CustomListOption option = new CustomListOption();
        option.setValue("2");
        option.setPatientFriendlyName(context.getString(R.string.wp_trackmyhealth_after_meal));
        return option;
    }

    /**
     * Creates the id/Display Value pair for max exercise test in VO2 max readings.
     * @param context The context to pull resources from.
     * @return The custom list option for max exercise test.
     */
    private static CustomListOption createMaxExerciseTestOption(Context context) {
        CustomListOption option = new CustomListOption();
        option.setValue("1");
        option.setPatientFriendlyName(context.getString(R.string.wp_trackmyhealth_max_exercise_test));
        return option;
    }

    /**
     * Creates the id/Display Value pair for submax exercise prediction in VO2 max readings.
     * @param context The context to pull resources from.
     * @return The custom list option for submax exercise prediction.
     */
    private static CustomListOption createSubmaxExercisePredictionOption(Context context) {
        CustomListOption option = new CustomListOption();
        option.setValue("2");
        option.setPatientFriendlyName(context.getString(R.string.wp_trackmyhealth_submax_exercise_prediction));
        return option;
    }

    /**
     * Creates the id/Display Value pair for non-exercise prediction in VO2 max readings.
     * @param context The context to pull resources from.
     * @return The custom list option for non-exercise prediction.
     */
    private static CustomListOption createNonExercisePredictionOption(Context context) {
        CustomListOption option = new CustomListOption();
        option.setValue("3");
        option.setPatientFriendlyName(context.getString(R.string.wp_trackmyhealth_non_exercise_prediction));
        return option;
    }

    /**
     * Initializes the current row for the given metadata type.
     * @param context The context to pull resources from.
     * @param metadataType The type of metadata this row acts as a proxy for.
     */
    private void initRow(Context context, GraphLegend.MetadataType metadataType) {
        // The row is always a custom list, so the detail view shows these options as a choice
        // control.
        setValueType(FlowsheetRowValueType.CUSTOM_LIST);
        if (metadataType == GraphLegend.MetadataType.BLOOD_GLUCOSE) {
            // The fixed ids "bloodGlucose" and "VO2MaxTestType" identify which metadata the row
            // stands for.
            setId("bloodGlucose");
            setSubtitle(context.getString(R.string.wp_trackmyhealth_glucose_meal_time));

            ArrayList<CustomListOption> options = new ArrayList<>();
            options.add(createBeforeMealOption(context));
            options.add(createAfterMealOption(context));
            setCustomLists(options);
        } else if (metadataType == GraphLegend.MetadataType.VO2_MAX) {
            setId("VO2MaxTestType");
            setSubtitle(context.getString(R.string.wp_trackmyhealth_vo2_max_test_type_name));
            List<CustomListOption> options = new ArrayList<>();
            options.add(createMaxExerciseTestOption(context));
            options.add(createSubmaxExercisePredictionOption(context));
            options.add(createNonExercisePredictionOption(context));
            setCustomLists(options);
        }
    }

    public FlowsheetRow getRow() {
        return row;
    }
}
