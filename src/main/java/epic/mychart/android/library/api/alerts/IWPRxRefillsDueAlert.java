package epic.mychart.android.library.api.alerts;

/**
 * The alert of rx refills due.
 */
public interface IWPRxRefillsDueAlert extends IWPAlert {
    String getRxName();

    /**
     * A boxed Integer, so callers should allow a null number of days.
     */
    Integer getNumberOfDays();
}
