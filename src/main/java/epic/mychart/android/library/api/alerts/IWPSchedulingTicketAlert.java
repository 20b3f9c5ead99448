package epic.mychart.android.library.api.alerts;

/**
 * The alert of scheduling ticket.
 */
public interface IWPSchedulingTicketAlert extends IWPAlert {
}
