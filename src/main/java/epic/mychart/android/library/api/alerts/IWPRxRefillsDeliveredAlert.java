package epic.mychart.android.library.api.alerts;

/**
 * The alert of rx refills delivered.
 */
public interface IWPRxRefillsDeliveredAlert extends IWPAlert {
}
