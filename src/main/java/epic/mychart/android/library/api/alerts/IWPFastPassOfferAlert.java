package epic.mychart.android.library.api.alerts;

/**
 * The alert of fast pass offer.
 */
public interface IWPFastPassOfferAlert extends IWPAlert {
    /**
     * The appointment type of the offer, as text.
     */
    String getAppointmentType();
}
