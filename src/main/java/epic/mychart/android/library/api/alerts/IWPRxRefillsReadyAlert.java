package epic.mychart.android.library.api.alerts;

/**
 * The alert of rx refills ready.
 */
public interface IWPRxRefillsReadyAlert extends IWPAlert {
}
