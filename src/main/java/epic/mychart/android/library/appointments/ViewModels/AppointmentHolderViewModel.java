package epic.mychart.android.library.appointments.ViewModels;

/**
 * A details section view model that is filled from an {@link AppointmentHolder} and reports to a
 * listener. Implementors fill themselves in either {@link #updateFrom} (the banners) or
 * {@link #updateVisitMode} (the visit mode section); each default hands over to the other, so an
 * implementor must override at least one of the two.
 */
public interface AppointmentHolderViewModel extends AppointmentActionHandler
{
    void setListener(Object listener);

    /**
     * The two defaults call each other. An implementor that overrides neither recurses until a
     * StackOverflowError on the first call.
     */
    default void updateFrom(AppointmentHolder holder)
    {
        updateVisitMode(holder);
    }

    default void updateVisitMode(AppointmentHolder holder)
    {
        updateFrom(holder);
    }

    /**
     * populate always enters through updateFrom.
     */
    @Override
    default void populate(AppointmentHolder holder)
    {
        updateFrom(holder);
    }

    @Override
    default void setCallback(Object listener)
    {
        setListener(listener);
    }
}
