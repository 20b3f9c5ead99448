package epic.mychart.android.library.api.alerts;

/**
 * The alert of new feature.
 */
public interface IWPNewFeatureAlert extends IWPAlert {
    /** The features a new-feature alert can announce. */
    enum WPAPINewFeatureKey {
        HappyTogether,
        FamilyAccess
    }

    /**
     * Only HappyTogether or FamilyAccess, the two keys of the enum.
     */
    WPAPINewFeatureKey getNewFeatureKey();
}
