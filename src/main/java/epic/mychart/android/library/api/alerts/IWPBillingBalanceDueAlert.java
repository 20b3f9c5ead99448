package epic.mychart.android.library.api.alerts;

/**
 * The alert of billing balance due.
 */
public interface IWPBillingBalanceDueAlert extends IWPAlert {
    String getAccountId();

    /**
     * The balance due is handed out as text, not as a number.
     */
    String getBalanceDue();

    boolean getIsOverdue();
}
