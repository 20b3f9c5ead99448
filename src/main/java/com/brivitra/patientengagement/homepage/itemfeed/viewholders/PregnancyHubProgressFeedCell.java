/*
 * Shows pregnancy progress in a feed card and requires confirmation before unenrolling. bindItem
 * fills in the gestation age, the due date, a size comparison text and icon, and records whether
 * the person self-enrolled in a care plan. onMenuItemClick checks the menu item's launch URI. For
 * an unenroll link it shows a dialog whose message depends on that recorded flag, and only the
 * confirm button passes the click on to the superclass.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.homepage.HomeImageLoader;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.PregnancyHubProgressFeedItem;
import com.brivitra.patientengagement.homepage.menu.MenuFeature;

public class PregnancyHubProgressFeedCell extends FeedCell {

    private TextView gestationAgeView;
    private TextView dueDateView;
    private ImageLoaderImageView sizeIconView;
    /**
     * Set from the last bound item and read when the unenroll dialog is built. It is false until
     * an item of this type has been bound.
     */
    private boolean hasSelfEnrolledInCarePlan;

    public PregnancyHubProgressFeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PregnancyHubProgressFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Calls the superclass directly and skips this class's override, so confirming does not open
     * the dialog a second time.
     */
    private void handleUnenrollConfirmed(Context context, IPEPerson person, MenuFeature menuFeature) {
        super.onMenuItemClick(context, person, menuFeature);
    }

    @Override
    public void onMenuItemClick(final Context context, final IPEPerson person, final MenuFeature menuFeature) {
        // A substring test on the launch URI, which must not be null. Any URI that contains this
        // text counts as an unenroll link; all other links go straight to the superclass.
        if (menuFeature.getLaunchUri().contains("UnenrollFromPregnancyHub")) {
            // Ask for confirmation before unenrolling
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // True selects the stopalert_msg string and false selects its nocareplan variant.
            int msgId = hasSelfEnrolledInCarePlan ? R.string.wp_home_feed_pregnancyhub_stopalert_msg : R.string.wp_home_feed_pregnancyhub_stopalert_msg_nocareplan;
            builder.setMessage(msgId);
            builder.setPositiveButton(R.string.wp_home_feed_pregnancyhub_stopalert_confirm, (di, which) -> handleUnenrollConfirmed(context, person, menuFeature));
            // Cancel has no listener, so it only closes the dialog and the menu item is not acted
            // on.
            builder.setNegativeButton(R.string.wp_home_feed_pregnancyhub_stopalert_cancel, null);
            Dialog dialog = builder.create();
            dialog.show();
        } else {
            super.onMenuItemClick(context, person, menuFeature);
        }
    }

    @Override
    public void bindItem(AbstractFeedItem item) {
        super.bindItem(item);
        if (item instanceof PregnancyHubProgressFeedItem) {

            PregnancyHubProgressFeedItem feedItem = (PregnancyHubProgressFeedItem)item;

            // Pregnancy Progress
            gestationAgeView.setText(feedItem.getGestationAgeDisplayText());
            // Without an organization or a theme, the gestation text keeps the color from its
            // layout. The organization context itself is expected to be non-null.
            OrganizationContext organizationContext = ContextProvider.getInstance().getOrganizationContext();
            if (organizationContext.getOrganization() != null && organizationContext.getOrganization().getTheme() != null) {
                gestationAgeView.setTextColor(organizationContext.getOrganization().getTheme().getBrandedColor(getContext(),
                    IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            }
            dueDateView.setText(feedItem.getDueDateFormattedDisplayText());
            // displayText comes from FeedCell; here it carries the size comparison text.
            displayText.setDisplayText(feedItem.getSizeComparisonDisplayText());

            IImageDataSource dataSource = HomeImageLoader.createImageDataSource(getContext(), feedItem.getSizeComparisonIconKey());
            // Only the data source built from the item's icon key is given; every other argument
            // is null.
            sizeIconView.loadImage(dataSource, null, null, null, null);

            hasSelfEnrolledInCarePlan = feedItem.getHasSelfEnrolledInCarePlan();
        }
    }

    @Override
    public void initViews() {
        // The superclass runs first so its views, including displayText, are found before bindItem
        // uses them.
        super.initViews();
        // Pregnancy Progress
        sizeIconView = findViewById(R.id.wp_pregnancy_hub_progress_size_icon);
        gestationAgeView = findViewById(R.id.wp_pregnancy_hub_progress_gestation_age);
        dueDateView = findViewById(R.id.wp_pregnancy_hub_progress_due_date_formatted);
    }
}
