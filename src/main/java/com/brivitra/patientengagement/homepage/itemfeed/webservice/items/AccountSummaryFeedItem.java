/*
 * Holds the account-summary card of the home feed. Gson fills the eight string fields from the
 * JSON keys named in their SerializedName annotations, and the getters return them unchanged. The
 * layout override tells the feed which view to inflate for this card. A key that is absent from
 * the JSON leaves its field null, so a caller of any getter here must handle null.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

public class AccountSummaryFeedItem extends FeedItem {
    @SerializedName("BillingSystemDisplayText")
    private String _billingSystemDisplayText;

    @SerializedName("AmountDueDisplayText")
    private String _amountDueDisplayText;

    @SerializedName("GuarantorDisplayText")
    private String _guarantorDisplayText;

    @SerializedName("RecentPaymentDisplayText")
    private String _recentPaymentDisplayText;

    @SerializedName("AccountStatusDisplayText")
    private String _accountStatusDisplayText;

    @SerializedName("ServiceAreaDisplayText")
    private String _serviceAreaDisplayText;

    /**
     * Both an icon key and a URL are kept for the service-area logo, and nothing in this class
     * picks between them.
     */
    @SerializedName("ServiceAreaLogoIconKey")
    private String _serviceAreaLogoIconKey;

    @SerializedName("ServiceAreaLogoUrl")
    private String _serviceAreaLogoUrl;

    public String getBillingSystemDisplayText() {
        return _billingSystemDisplayText;
    }

    public String getAmountDueDisplayText() {
        return _amountDueDisplayText;
    }

    public String getGuarantorDisplayText() {
        return _guarantorDisplayText;
    }

    public String getRecentPaymentDisplayText() {
        return _recentPaymentDisplayText;
    }

    public String getAccountStatusDisplayText() {
        return _accountStatusDisplayText;
    }

    public String getServiceAreaDisplayText() {
        return _serviceAreaDisplayText;
    }

    public String getServiceAreaLogoIconKey() {
        return _serviceAreaLogoIconKey;
    }

    public String getServiceAreaLogoUrl() {
        return _serviceAreaLogoUrl;
    }

    @Override
    public int getViewHolderLayoutId() {
        // Replaces FeedItem's base layout so this card is shown with its own view.
        return R.layout.wp_hmp_feed_account_summary;
    }
}
