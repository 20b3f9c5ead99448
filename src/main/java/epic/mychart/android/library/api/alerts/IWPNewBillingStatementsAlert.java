/*
 * Data of a new-statements alert: the account ID, the guarantor count, and the statement date as
 * an AlertFormattedDate.
 */
package epic.mychart.android.library.api.alerts;

import epic.mychart.android.library.alerts.AlertFormattedDate;

/**
 * The alert of new billing statements.
 */
public interface IWPNewBillingStatementsAlert extends IWPAlert {
    String getAccountId();

    Integer getGuarantorCount();

    AlertFormattedDate getStatementDate();
}
