package epic.mychart.android.library.springboard;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.StringUtilities;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A factory class to help build Springboard items.
 */
public class SpringboardBuilder {

    private IWPPatient patient;
    /**
     * These sets must be filled by buildFromCustomFeatures before addAllFeatureTypes runs, or
     * duplicate buttons appear.
     */
    private final Set<BaseFeatureType> addedFeatureTypes = EnumSet.noneOf(BaseFeatureType.class);
    private final Set<BaseFeatureType> filteredFeatureTypes = EnumSet.noneOf(BaseFeatureType.class);

    private void addFeature(Context context, List<SpringboardItem> buttons, Map<String, Integer> badgeCounts, Set<BaseFeatureType> enabledFeatureTypes, CustomFeature customFeature) {
        final BaseFeatureType feature = customFeature.getActivity();
        if (feature != null) {
            String buttonText = customFeature.getTitle();
            if (!StringUtilities.isEmpty(buttonText)) {
                // A server title overrides the feature's name on the shared feature object, so
                // later getName calls may return it.
                feature.setName(buttonText);
            } else {
                buttonText = feature.getName(context);
            }

            feature.addToSpringboard(buttonText, buttons, badgeCounts, enabledFeatureTypes);
        }
    }

    private boolean isHandled( final BaseFeatureType feature) {
        return addedFeatureTypes.contains(feature) || filteredFeatureTypes.contains(feature);
    }

    /**
     * Builds and populates a list of springboard items, given the custom features on the server.
     * If any SpringboardItems are ineligible to be shown, they will be filtered.
     *
     * @param context The context
     * @param buttons The list of springboard items to populate.
     * @param badgeCounts The map of all badge counts.
     * @param customFeatures All springboard features currently on the instance
     * @param filteredFeatures The list of filtered feature tags
     */
    void buildFromCustomFeatures(Context context, List<SpringboardItem> buttons,  Map<String, Integer> badgeCounts, List<? extends PatientSpringboardItem> customFeatures, List<String> filteredFeatures) {
        // The sets are cleared so that a rebuild does not carry over state from an earlier patient
        // or server list.
        this.addedFeatureTypes.clear();
        this.filteredFeatureTypes.clear();

        final Set<BaseFeatureType> enabledFeatureTypes = BaseFeatureType.filterEnabledFeatures(patient, BaseFeatureType.getFeatureSet());

        for (PatientSpringboardItem custom : customFeatures) {
            // INTERNAL features are skipped in non-branded apps and never marked handled, so
            // addAllFeatureTypes may still add that feature type.
            if (custom instanceof CustomFeature && ((CustomFeature)custom).getFeatureType() == CustomFeature.WPFeatureType.INTERNAL && !MyChartManager.isBrandedApp()) {
                // Skip any INTERNAL features in non-branded apps (this should only be used for branded apps)
                continue;
            }

            if (custom instanceof CustomFeature && ((CustomFeature)custom).getFeatureType() == CustomFeature.WPFeatureType.STANDARD ) {
                final CustomFeature customFeature = (CustomFeature) custom;
                final BaseFeatureType feature = customFeature.getActivity();

                if (feature != null) {
                    if (StringUtils.isBlank(customFeature.getTitle())) {
                        customFeature.setTitle(feature.getName(context));
                    }

                    boolean isFiltered = BaseFeatureType.isFeatureFiltered(feature, filteredFeatures);
                    if (customFeature.isHidden() || isFiltered) {
                        // Hidden or filtered features are recorded so that addAllFeatureTypes does
                        // not add them back.
                        filteredFeatureTypes.add(customFeature.getActivity());
                    } else {
                        addFeature(context, buttons, badgeCounts, enabledFeatureTypes, customFeature);
                        addedFeatureTypes.add(customFeature.getActivity());
                    }
                }
            } else {
                // Non-standard items are added in server order when the patient is eligible.
                if (custom.isEligible(patient)) {
                    buttons.add(custom);
                }
            }
        }
    }

    /**
     * Adds any features not already added to the list of buttons.
     *
     * @param context The context
     * @param buttons The array to add the buttons to.
     * @param filteredFeatures The list of filtered feature tags
     */
    void addAllFeatureTypes(Context context, List<SpringboardItem> buttons, Map<String, Integer> badgeCounts,List<String> filteredFeatures) {

        final Set<BaseFeatureType> features = BaseFeatureType.getFeatureSet();
        final Set<BaseFeatureType> enabledFeatureTypes = BaseFeatureType.filterEnabledFeatures(patient, features);

        // Only features the server list did not cover are appended, in the default order.
        for (BaseFeatureType feature : BaseFeatureType.getAllTypesInOrder()) {
            if (!isHandled(feature) && !BaseFeatureType.isFeatureFiltered(feature, filteredFeatures)) {
                feature.addToSpringboard(feature.getName(context), buttons, badgeCounts, enabledFeatureTypes);
            }
        }
    }


    /**
     * Adds any placeholder features to the list of buttons.
     *
     * @param context The context
     * @param buttons The array to add the buttons to.
     */
    void addPlaceholders(Context context, List<SpringboardItem> buttons, Map<String, Integer> badgeCounts) {
        //Does nothing by default.
    }

    public void setPatient(IWPPatient patient) {
        this.patient = patient;
    }
}
