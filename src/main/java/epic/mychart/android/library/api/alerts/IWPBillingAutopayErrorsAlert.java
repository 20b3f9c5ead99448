package epic.mychart.android.library.api.alerts;

/**
 * The alert of billing autopay errors.
 */
public interface IWPBillingAutopayErrorsAlert extends IWPAlert {
    /**
     * A boxed Integer, so callers should allow a null guarantor count.
     */
    String getAccountId();

    Integer getGuarantorCount();
}
