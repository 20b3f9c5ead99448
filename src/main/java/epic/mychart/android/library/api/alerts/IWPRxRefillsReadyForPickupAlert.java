package epic.mychart.android.library.api.alerts;

/**
 * The alert of rx refills ready for pickup.
 */
public interface IWPRxRefillsReadyForPickupAlert extends IWPAlert {
}
