/*
 * Drives the dialog that lists the e-check-ins of a composite appointment's component
 * appointments, one row for each component whose e-check-in is available. populate builds the
 * rows, a header and a completed-count footer into a new RowsState and publishes it through the
 * inherited rowsState. Each row calls back into this class, which turns those callbacks into three
 * event observables for the view. The static hasConcurrentEcheckins helper decides whether more
 * than one component e-check-in is in play at once.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEEventInfoObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.appointmentdialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.utilities.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class EcheckinSelectionDialogViewModel extends AppointmentRowsViewModel<EcheckinDetailViewModel> implements EcheckinDetailViewModel.EcheckinActionListener
{
    /**
     * Fired with the component whose e-check-in should be opened.
     */
    public final PEEventInfoObservable<Appointment> detailsEvent = new PEEventInfoObservable<>();
    /**
     * Fired with a component whose e-check-in is already completed.
     */
    public final PEEventInfoObservable<Appointment> joinEvent = new PEEventInfoObservable<>();
    /**
     * Fired when a row reports its response through openEvisitResponse.
     */
    public final PEEventInfoObservable<Appointment> unavailableEvent = new PEEventInfoObservable<>();

    /**
     * Counts only components eligible for e-check-in. Returns true for two or more in progress, or
     * at least one in progress alongside one not started. For example InProgress plus NotStarted
     * gives true, while NotStarted plus NotStarted, or Completed plus InProgress, gives false. A
     * non-composite appointment gives false.
     */
    public static boolean hasConcurrentEcheckins(Appointment appointment)
    {
        if(!appointment.hasComponentAppointments()){
            return false;
        }

        int componentsWithInProgressCheckin = 0;
        int componentsWithNotStartedCheckin = 0;

        for(Appointment componentAppointment : appointment.getComponentAppointments())
        {
            if(!AppointmentDisplayUtil.isEcheckInEligible(componentAppointment)){
                continue;
            }

            switch(componentAppointment.getECheckInStatus())
            {
                case InProgress:
                    componentsWithInProgressCheckin += 1;
                    break;
                case NotStarted:
                    componentsWithNotStartedCheckin += 1;
                    break;
                default:
                    break;
            }
        }

        return (componentsWithInProgressCheckin > 1) || (componentsWithInProgressCheckin > 0 && componentsWithNotStartedCheckin > 0);
    }

    @Override
    public void openCompositeDetails(final Appointment appointment)
    {
        // Rows here are component appointments, so a composite callback is unexpected and is only
        // logged; no event fires.
        AppLogger.getInstance().log("tappedEcheckinButtonWithCompositeAppointment should never get called in EcheckinSelectionDialogViewModel. We may have a panel appointment containing another panel appointment.");
    }

    @Override
    public void populate(final Appointment appointment)
    {
        // Non-composite appointments leave rowsState as it was.
        if(!appointment.hasComponentAppointments()){
            return;
        }

        RowsState<EcheckinDetailViewModel> newState = new RowsState<>();
        newState.setLoading(false);

        int checkinsAvailable = 0;
        int checkinsCompleted = 0;
        List<EcheckinDetailViewModel> newItems = new ArrayList<>();
        for(Appointment subApp : appointment.getComponentAppointments()){
            // Components without an available e-check-in get no row and are left out of both
            // footer counts.
            if(!EcheckinDetailViewModel.isEcheckinAvailable(subApp))
            {
                continue;
            }

            checkinsAvailable += 1;

            if(subApp.getECheckInStatus() == Appointment.ECheckInStatus.Completed)
            {
                checkinsCompleted += 1;
            }

            EcheckinDetailViewModel detail = new EcheckinDetailViewModel();
            // The callback is set before binding so the row reports taps back to this dialog's
            // events.
            detail.setCallback(this);
            detail.bindAppointment(subApp);

            newItems.add(detail);
        }

        newState.setRows(newItems);

        // Header and footer are resolved lazily with whatever Context the view supplies when it
        // renders.
        newState.setHeader(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider()
        {
            @Override
            public String resolve(final Context context)
            {
                return AppointmentDisplayUtil.getEcheckinTitle(context, appointment);
            }
        }));

        // The loop counters are copied to final locals so the anonymous provider can capture them.
        // With three available and one completed, the footer gets the title plus "1" and "3".
        final int finalCheckinsCompleted = checkinsCompleted;
        final int finalCheckinsAvailable = checkinsAvailable;
        newState.setFooter(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider()
        {
            @Override
            public String resolve(final Context context)
            {
                return context.getString(R.string.wp_appointment_echeckin_composite_number_completed_title,
                        AppointmentDisplayUtil.getEcheckinTitle(context, appointment),
                        Integer.toString(finalCheckinsCompleted),
                        Integer.toString(finalCheckinsAvailable));
            }
        }));

        // The state is built in full before this one assignment, so observers never see partial
        // rows.
        rowsState.setValue(newState);
    }

    @Override
    public void openCompletedCheckIn(final Appointment appointment)
    {
        joinEvent.fire(appointment);
    }

    @Override
    public void openCheckIn(final Appointment appointment)
    {
        detailsEvent.fire(appointment);
    }

    @Override
    public void openEvisitResponse(final Appointment appointment)
    {
        unavailableEvent.fire(appointment);
    }
}
