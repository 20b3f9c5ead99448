/*
 * Fills a billing-account cell from an AccountSummaryFeedItem. It shows status, amount due,
 * service area and guarantor, optional recent payment and billing system lines, a service area
 * icon and an optional watermark. Views are looked up once in initViews, which the base bindItem
 * triggers on first bind. Each bind of an account item sets the visibility of the optional lines
 * both ways, so a recycled cell does not keep the last account's state. The icon comes either from
 * a bundled icon key, tinted with the organization's tint color, or from a logo URL, cropped to a
 * circle.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.HomeImageLoader;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AccountSummaryFeedItem;

/**
 * Cell in the feed that displays data about a billing account
 */
public class AccountSummaryFeedCell extends FeedCell {

    private TextView amountView;
    private TextView recentPaymentView;
    private TextView serviceAreaView;
    private TextView guarantorView;
    private TextView billingSystemView;
    private ImageLoaderImageView serviceAreaIconView;
    private ImageView watermarkView;

    public AccountSummaryFeedCell(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(21)
    public AccountSummaryFeedCell(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initViews() {
        super.initViews();
        amountView = findViewById(R.id.wp_amount);
        recentPaymentView = findViewById(R.id.wp_recent_payment);
        serviceAreaView = findViewById(R.id.wp_service_area_name);
        billingSystemView = findViewById(R.id.wp_billing_system);
        guarantorView = findViewById(R.id.wp_guarantor_number);
        serviceAreaIconView = findViewById(R.id.wp_service_area_icon);
        watermarkView = findViewById(R.id.wp_watermark);
    }

    @Override
    public void bindItem(AbstractFeedItem item) {
        // Has to run first: on the first bind it calls initViews, and without that the view fields
        // below are still null.
        super.bindItem(item);

        // Items of any other type are ignored, so the cell keeps its previous content.
        if (item instanceof AccountSummaryFeedItem) {
            final AccountSummaryFeedItem accountSummaryFeedItem = (AccountSummaryFeedItem) item;

            displayText.setSemiBoldText(accountSummaryFeedItem.getAccountStatusDisplayText());
            amountView.setText(accountSummaryFeedItem.getAmountDueDisplayText());
            // A blank payment text hides the line. Otherwise the line is shown and colored with
            // the organization's positive button color, but only when an organization is loaded;
            // if none is, it keeps whatever color it already had.
            if (StringUtils.isBlank(accountSummaryFeedItem.getRecentPaymentDisplayText())) {
                recentPaymentView.setVisibility(GONE);
            } else {
                recentPaymentView.setVisibility(VISIBLE);
                recentPaymentView.setText(accountSummaryFeedItem.getRecentPaymentDisplayText());

                if(ContextProvider.getInstance().getOrganizationContext() != null && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null) {
                    IPETheme theme = ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme();
                    recentPaymentView.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR));
                }
            }

            serviceAreaView.setText(accountSummaryFeedItem.getServiceAreaDisplayText());

            // The billing system line is hidden when its text is blank and shown otherwise.
            if(StringUtils.isBlank(accountSummaryFeedItem.getBillingSystemDisplayText())) {
                billingSystemView.setVisibility(GONE);
            } else {
                billingSystemView.setVisibility(VISIBLE);
                billingSystemView.setText(accountSummaryFeedItem.getBillingSystemDisplayText());
            }

            guarantorView.setText(accountSummaryFeedItem.getGuarantorDisplayText());

            IImageDataSource serviceAreaIconSource;
            ImageLoaderImageView.IImageProcessor serviceAreaIconProcessor;

            // With no logo URL the icon is built from the item's icon key and tinted. With a URL
            // the image is loaded from that URL and made circular.
            if (StringUtils.isBlank(accountSummaryFeedItem.getServiceAreaLogoUrl())) {
                serviceAreaIconSource = HomeImageLoader.createImageDataSource(getContext(), accountSummaryFeedItem.getServiceAreaLogoIconKey());
                serviceAreaIconProcessor = new ImageLoaderImageView.IImageProcessor() {
                    @Override
                    public Drawable process(BitmapDrawable bitmapDrawable) {
                        // Runs when the image loads; the icon is tinted only when an organization
                        // is loaded at that point.
                        if (ContextProvider.getInstance().getOrganizationContext() != null && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null) {
                            IPETheme theme = ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme();
                            UiUtil.tintDrawable(bitmapDrawable, theme.getBrandedColor(AccountSummaryFeedCell.this.getContext(), IPETheme.BrandedColor.TINT_COLOR));
                        }
                        return bitmapDrawable;
                    }
                };
            } else {
                // The anonymous source reads the URL from the item captured at this bind.
                serviceAreaIconSource = new ICacheableImageDataSource() {
                    @Override
                    public String getImageURL() {
                        return accountSummaryFeedItem.getServiceAreaLogoUrl();
                    }
                };
                serviceAreaIconProcessor = new ImageLoaderImageView.IImageProcessor() {
                    @Override
                    public Drawable process(BitmapDrawable bitmapDrawable) {
                        // Wraps the loaded bitmap in a rounded drawable set to a full circle.
                        RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(AccountSummaryFeedCell.this.getContext().getResources(), bitmapDrawable.getBitmap());
                        roundedDrawable.setCircular(true);
                        return roundedDrawable;
                    }
                };
            }

            serviceAreaIconView.loadImage(serviceAreaIconSource, null, null, null, serviceAreaIconProcessor);

            // Visibility is set both ways so a recycled cell does not keep a watermark it no
            // longer needs.
            if (!accountSummaryFeedItem.shouldShowWatermark()) {
                watermarkView.setVisibility(GONE);
            } else {
                watermarkView.setVisibility(VISIBLE);

            }
        }
    }
}
