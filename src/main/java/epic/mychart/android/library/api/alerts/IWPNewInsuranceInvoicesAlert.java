package epic.mychart.android.library.api.alerts;

/**
 * The alert of new insurance invoices.
 */
public interface IWPNewInsuranceInvoicesAlert extends IWPAlert {
    /**
     * Only the account key; unlike the other billing alerts, there is no guarantor count.
     */
    String getAccountId();
}
