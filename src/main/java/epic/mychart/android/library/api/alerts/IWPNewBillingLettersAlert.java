package epic.mychart.android.library.api.alerts;

/**
 * The alert of new billing letters.
 */
public interface IWPNewBillingLettersAlert extends IWPAlert {
    String getAccountId();

    /**
     * A boxed Integer, so callers should allow a null guarantor count.
     */
    Integer getGuarantorCount();
}
