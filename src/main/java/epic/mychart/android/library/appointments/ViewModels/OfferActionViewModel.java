package epic.mychart.android.library.appointments.ViewModels;

/**
 * A view model to represent an action clicked for an offer item
 */
public class OfferActionViewModel implements DetailItemViewModel {
    /**
     * Receives the view model itself so one listener can serve several offers.
     */
    public interface OfferActionListener {
        /**
         * Notifies when an action is taken for an offer in the offer section
         * @param offerActionViewModel The offer that the action was taken on.
         */
        void onAction(OfferActionViewModel offerActionViewModel);
    }

    private OfferActionListener listener;

    /**
     * The constructor that sets the listener
     * @param listener the listener to set
     */
    public OfferActionViewModel(OfferActionListener listener) {
        this.listener = listener;
    }

    /**
     * An action has been taken for the offer. Notify the listener
     */
    public void notifyAction() {
        // The listener is required; a null one given to the constructor fails here.
        listener.onAction(this);
    }
}
