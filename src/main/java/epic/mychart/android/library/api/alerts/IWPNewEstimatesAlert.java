package epic.mychart.android.library.api.alerts;

/**
 * The alert of new estimates.
 */
public interface IWPNewEstimatesAlert extends IWPAlert {
}
