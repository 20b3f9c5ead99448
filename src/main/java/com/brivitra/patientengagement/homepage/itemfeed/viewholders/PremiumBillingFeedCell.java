/*
 * Binds a premium billing feed item. The semi-bold account status, the amount due and the coverage
 * are always set. The due date, the invoice line and the watermark appear only when the item has
 * them. initViews must run before bindItem, because bindItem uses every view field it sets.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.PremiumBillingFeedItem;

/**
 * View holder which displays a PremiumBillingFeedItem to users
 */

public class PremiumBillingFeedCell extends FeedCell {

    private TextView amountView;
    private TextView coverageView;
    private TextView invoiceView;
    private TextView dueDateView;
    private ImageView watermarkView;

    @Override
    public void initViews() {
        super.initViews();
        amountView = findViewById(R.id.wp_premium_amount);
        coverageView = findViewById(R.id.wp_coverage);
        invoiceView = findViewById(R.id.wp_invoice);
        dueDateView = findViewById(R.id.wp_due_date);
        watermarkView = findViewById(R.id.wp_watermark);
    }

    @Override
    public void bindItem(AbstractFeedItem feedItem) {
        super.bindItem(feedItem);

        if (feedItem instanceof PremiumBillingFeedItem) {
            PremiumBillingFeedItem premiumBillingFeedItem = (PremiumBillingFeedItem)feedItem;
            // Set the semi-bold status display text
            displayText.setSemiBoldText(premiumBillingFeedItem.getAccountStatusDisplayText());

            // Display premium amount
            amountView.setText(premiumBillingFeedItem.getAmountDueDisplayText());

            // Display due date
            if (StringUtils.isBlank(premiumBillingFeedItem.getDueDateDisplayText())) {
                // Blank due-date text hides the view instead of leaving an empty line. Each branch
                // sets visibility, so a reused cell never keeps the previous item's choice.
                dueDateView.setVisibility(GONE);
            } else {
                dueDateView.setVisibility(VISIBLE);
                // Text is written only when the view is shown, so a hidden view may still hold an
                // earlier item's text.
                dueDateView.setText(premiumBillingFeedItem.getDueDateDisplayText());
            }

            // Display coverage.
            coverageView.setText(premiumBillingFeedItem.getCoverageDisplayText());

            // Display invoice text.
            if (StringUtils.isBlank(premiumBillingFeedItem.getInvoiceDisplayText())) {
                // Uses the same blank test as the due date, so an item without invoice text shows
                // no invoice line.
                invoiceView.setVisibility(GONE);
            } else {
                invoiceView.setVisibility(VISIBLE);
                invoiceView.setText(premiumBillingFeedItem.getInvoiceDisplayText());
            }

            // Display watermark image if needed.
            if (!premiumBillingFeedItem.shouldShowWatermark()) {
                // Driven by a flag on the item rather than by any text; the watermark image itself
                // comes from the layout.
                watermarkView.setVisibility(GONE);
            } else {
                watermarkView.setVisibility(VISIBLE);
            }
        }
    }

    public PremiumBillingFeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PremiumBillingFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
