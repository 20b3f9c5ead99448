/*
 * Maps the Premium Billing fields of one feed entry from JSON through Gson and returns them as
 * text for the view holder. All five values are preformatted display strings, and nothing here
 * parses them, so amounts and dates are never computed from this class.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

/**
 * Defines the view holder to use for a feed item that has information related to bills associated with Premium Billing.
 */
public class PremiumBillingFeedItem extends FeedItem {
    @SerializedName("AccountStatusDisplayText")
    private String _accountStatusDisplayText;

    /**
     * Already formatted text, not a number, so it cannot be summed or compared without parsing it
     * first.
     */
    @SerializedName("AmountDueDisplayText")
    private String _amountDueDisplayText;

    @SerializedName("CoverageDisplayText")
    private String _coverageDisplayText;

    @SerializedName("DueDateDisplayText")
    private String _dueDateDisplayText;

    @SerializedName("InvoiceDisplayText")
    private String _invoiceDisplayText;

    public String getAccountStatusDisplayText() {
        return _accountStatusDisplayText;
    }

    public String getAmountDueDisplayText() {
        return _amountDueDisplayText;
    }

    public String getCoverageDisplayText() {
        return _coverageDisplayText;
    }

    public String getDueDateDisplayText() {
        return _dueDateDisplayText;
    }

    public String getInvoiceDisplayText() {
        return _invoiceDisplayText;
    }

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_premium_billing;
    }
}
