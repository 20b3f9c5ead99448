/*
 * Renders a fast-pass feed item as two stacked sections, a newly offered appointment and an
 * existing one, each with its own header, visit details and buttons. These sit on top of the base
 * feed cell's text and buttons. bindItem first undoes any collapse left from a recycled item, then
 * fills both sections and styles the headline from the post-response status. It wires the buttons
 * last. Taps that post a response come back through onMenuItemClick, which either shows the
 * loading overlay or marks the item hidden and animates the cell shut. Later binds restore that
 * state from the item's hidden and in-flight flags.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.ActionButton;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedDisplayTextControl;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedVisitDetailsControl;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.Action;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FastPassFeedItem;
import com.brivitra.patientengagement.homepage.menu.MenuFeature;

/**
 * Display for {@link FastPassFeedItem}s.
 */
public class FastPassFeedCell extends FeedCell {
    /**
     * Views of the new-offer section, looked up in initViews inside the new-offer container; the
     * current section below uses the same child ids inside its own container.
     */
    private TextView newOfferHeader;
    private FeedActionButtonsControl newOfferButtons;
    private FeedVisitDetailsControl newOfferVisitDetails;
    /**
     * Views of the existing-appointment section, found the same way inside the current container.
     */
    private TextView currentHeader;
    private FeedActionButtonsControl currentButtons;
    private FeedVisitDetailsControl currentVisitDetails;
    /**
     * Overlay shown while an offer response is being posted; showLoading and hideLoading only
     * toggle its visibility.
     */
    private View loadingContainer;
    private View fastPassDivider;

    /**
     * Item from the last bindItem; onMenuItemClick posts responses through it, so a bind must
     * happen before any tap reaches this cell.
     */
    private FastPassFeedItem fastPassItem;
    /**
     * Height animation from collapseCell, kept so that a rebind can cancel it; bindItem resets it
     * to null.
     */
    private ValueAnimator collapseAnimator;


    public FastPassFeedCell(Context context,
                            AttributeSet attrs) {
        super(context, attrs);
    }

    public FastPassFeedCell(Context context,
                            AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Binds the action buttons, splitting them across both appointments when an active offer
     * conflicts with an existing appointment.
     */
    private void bindOfferButtons(final FastPassFeedItem item) {
        FeedActionButtonsControl.FeedActionSource offerButtonsSource;
        // True only when the offer is ACTIVE and an existing appointment is present, because the
        // first half of the inner clause is then always false.
        if (item.getOfferStatus() == FastPassFeedItem.OfferStatus.ACTIVE && (item.getOfferStatus() != FastPassFeedItem.OfferStatus.ACTIVE || item.getExistingAppointment() != null)) {
            //The new offer shows only its primary action, the existing appointment only the secondary one
            offerButtonsSource = new FeedActionButtonsControl.FeedActionSource() {
                @Override
                public Action getPrimaryAction() {
                    return item.getPrimaryAction();
                }

                @Override
                public Action getSecondaryAction() {
                    return null;
                }

                @Override
                public Action getTertiaryAction() {
                    return null;
                }
            };
            // The organization id comes from the Care Everywhere information when present and is
            // null otherwise; all three bind calls pass it the same way.
            newOfferButtons.bind(offerButtonsSource,
                    item.getCareEverywhereInformation() != null ? item.getCareEverywhereInformation()._organizationId : null,
                    getContainerViewHolder().getPerson(),
                    this,
                    item,
                    false);

            currentButtons.bind(new FeedActionButtonsControl.FeedActionSource() {
                @Override
                public Action getPrimaryAction() {
                    return null;
                }

                @Override
                public Action getSecondaryAction() {
                    return item.getSecondaryAction();
                }

                @Override
                public Action getTertiaryAction() {
                    return null;
                }
            },
                    item.getCareEverywhereInformation() != null ? item.getCareEverywhereInformation()._organizationId : null,
                    getContainerViewHolder().getPerson(),
                    this,
                    item,
                    false);

            // The secondary action shown under the existing appointment is drawn in tertiary
            // style.
            currentButtons.getSecondaryButton().setStyle(ActionButton.ButtonStyle.TERTIARY);
            // Set explicitly because the else branch hides this control, and a recycled cell may
            // still carry that state.
            currentButtons.setVisibility(View.VISIBLE);
        } else {
            // Otherwise the item supplies all three actions itself, so any non-active offer, or an
            // active one with no existing appointment, shows every action in the new-offer
            // section.
            offerButtonsSource = item;
            newOfferButtons.bind(offerButtonsSource,
                    item.getCareEverywhereInformation() != null ? item.getCareEverywhereInformation()._organizationId : null,
                    getContainerViewHolder().getPerson(),
                    this,
                    item,
                    false);

            currentButtons.setVisibility(View.GONE);
        }
    }

    private void showLoading() {
        loadingContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the content at once, then shrinks the layout height from its current value to 0 over
     * 300 ms and finally marks the cell GONE so it takes no space. For example, a 240 px cell is
     * at 120 px after 150 ms under the default symmetric ease curve.
     */
    private void collapseCell() {
        setVisibility(View.INVISIBLE);
        collapseAnimator = ValueAnimator.ofInt(getHeight(), 0);
        collapseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each frame writes the animated height into the layout params; setLayoutParams is
                // what makes the new height take effect.
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                layoutParams.height = val;
                setLayoutParams(layoutParams);
            }
        });
        collapseAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Android's Animator also calls this after onAnimationCancel, which is why
                // bindItem sets visibility only after it cancels.
                setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        collapseAnimator.setDuration(300L);
        collapseAnimator.start();
    }

    @Override
    public void onMenuItemClick(Context context, IPEPerson person, MenuFeature menuFeature) {
        //Intercepts any post actions and does the following:
        //HARD_POST: Shows loading, makes post
        //SOFT_POST: Makes post, hides FastPassFeedCell
        //INVISIBLE_POST: Passes up to FeedCell, which hands it to the action handler
        if (menuFeature instanceof FeedActionButtonsControl.PostActionItem) {
            FeedActionButtonsControl.PostActionItem postActionItem = (FeedActionButtonsControl.PostActionItem) menuFeature;
            switch (postActionItem.getUriType()) {
                case HARD_POST:
                    showLoading();
                    // The overlay stays until a rebind finds no request in flight or hideLoading
                    // is called.
                    fastPassItem.respondToOffer(context, person, postActionItem.getLaunchUri(), getContainerViewHolder().getResponseListener());
                    break;
                case SOFT_POST:
                    fastPassItem.respondToOffer(context, person, postActionItem.getLaunchUri(), getContainerViewHolder().getResponseListener());
                    // The hidden flag lives on the item, so later binds keep this cell GONE even
                    // after it is recycled.
                    fastPassItem.setHidden(true);
                    collapseCell();
                    break;
                case INVISIBLE_POST:
                    super.onMenuItemClick(context, person, menuFeature);
                    break;
                default:
                    // Menu features that are not PostActionItems fall through and are dropped
                    // here, whereas FeedCell forwards them to the host.
                    break;
            }
        }
    }

    @Override
    public void bindItem(AbstractFeedItem item) {
        // The base class binds the shared text, description and buttons first; several of these
        // are then overwritten below.
        super.bindItem(item);
        if (item instanceof FastPassFeedItem) {
            fastPassItem = (FastPassFeedItem) item;

            //cancel any animation in progress
            if (collapseAnimator != null && collapseAnimator.isRunning()) {
                collapseAnimator.cancel();
            }
            // Cleared so that a later bind does not act on an animator left from a previous item.
            collapseAnimator = null;

            //reset the layout params, in case this item used to be hidden
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            setLayoutParams(layoutParams);
            // A hidden state set by SOFT_POST survives recycling through this check.
            if (fastPassItem.isHidden()) {
                setVisibility(GONE);
            } else {
                setVisibility(VISIBLE);
            }

            newOfferHeader.setText(fastPassItem.getNewHeaderDisplayText());
            newOfferHeader.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

            // A blank existing-appointment header hides the header view; the else branch makes it
            // visible again for recycled cells.
            if (StringUtils.isBlank(fastPassItem.getExistingHeaderDisplayText())) {
                currentHeader.setVisibility(GONE);
            } else {
                currentHeader.setVisibility(View.VISIBLE);
                currentHeader.setText(fastPassItem.getExistingHeaderDisplayText());
                currentHeader.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            }

            displayText.setDisplayTextWithSubtext(fastPassItem.getHeaderDisplayText(), fastPassItem.getDetailsDisplayText());
            // SUCCESS gives the success style. FAILURE gives neutral while the offer is still
            // ACTIVE and warning otherwise. Every other status gives neutral.
            switch (fastPassItem.getPostResponseStatus()) {
                case SUCCESS:
                    displayText.setStyle(FeedDisplayTextControl.HeaderStyle.SUCCESS);
                    break;
                case FAILURE:
                    if (fastPassItem.getOfferStatus() == FastPassFeedItem.OfferStatus.ACTIVE) {
                        displayText.setStyle(FeedDisplayTextControl.HeaderStyle.NEUTRAL);
                    } else {
                        displayText.setStyle(FeedDisplayTextControl.HeaderStyle.WARNING);
                    }
                    break;
                default:
                    displayText.setStyle(FeedDisplayTextControl.HeaderStyle.NEUTRAL);
                    break;
            }

            if (fastPassItem.getOfferedAppointment() != null) {
                newOfferVisitDetails.setVisibility(View.VISIBLE);
                newOfferVisitDetails.setVisitDetails(fastPassItem.getOfferedAppointment());
                // The offered appointment's date and time use the organization's positive-button
                // brand color, while the existing one below uses the tint color.
                int textColor = ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme().getBrandedColor(getContext(), com.brivitra.patientengagement.core.session.IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR);
                newOfferVisitDetails.setVerticalDateStackTextColor(textColor);
                newOfferVisitDetails.setTimeTextColor(textColor);
                // When the item asks to force the year, setDateStackDetails is called again after
                // the standard visit details.
                if (fastPassItem.shouldForceYear()) {
                    newOfferVisitDetails.setDateStackDetails(fastPassItem.getOfferedAppointment());
                }
            } else {
                newOfferVisitDetails.setVisibility(View.GONE);
            }

            if (fastPassItem.getExistingAppointment() != null) {
                currentVisitDetails.setVisibility(View.VISIBLE);
                currentVisitDetails.setVisitDetails(fastPassItem.getExistingAppointment());
                int textColor = ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
                currentVisitDetails.setVerticalDateStackTextColor(textColor);
                currentVisitDetails.setTimeTextColor(textColor);
                if (fastPassItem.shouldForceYear()) {
                    currentVisitDetails.setDateStackDetails(fastPassItem.getExistingAppointment());
                }
            } else {
                currentVisitDetails.setVisibility(View.GONE);
            }

            // The divider appears only when both appointments are present.
            fastPassDivider.setVisibility((fastPassItem.getOfferedAppointment() != null && fastPassItem.getExistingAppointment() != null) ? View.VISIBLE : View.GONE);

            // Replaces the description FeedCell set. It holds the headline text, the subtext, then
            // the accessible text of the new and existing appointments, one per line.
            setContentDescription(displayText.getDisplayStringTextView().getText() + "\n" + displayText.getSubtextTextView().getText() + "\n" + fastPassItem.getNewAccessibleText() + "\n" + fastPassItem.getExistingAccessibleText());
            // Runs after super.bindItem so that the split button wiring is the last to touch these
            // controls.
            bindOfferButtons(fastPassItem);

            // Follows the item's in-flight flag, so a cell rebound during a post keeps the overlay
            // and a finished one loses it.
            if (fastPassItem.isPostRequestInFlight()) {
                showLoading();
            } else {
                hideLoading();
            }
        }
    }


    @Override
    public void initViews() {
        super.initViews();
        LinearLayout newOfferContainer = findViewById(R.id.wp_new_offer_container);
        newOfferHeader = newOfferContainer.findViewById(R.id.wp_new_offer_header);
        newOfferButtons = newOfferContainer.findViewById(R.id.wp_feed_buttons_control);
        newOfferVisitDetails = newOfferContainer.findViewById(R.id.wp_hmp_visit_display);

        LinearLayout currentOfferContainer = findViewById(R.id.wp_current_container);
        currentHeader = currentOfferContainer.findViewById(R.id.wp_current_header);
        currentButtons = currentOfferContainer.findViewById(R.id.wp_feed_buttons_control);
        currentVisitDetails = currentOfferContainer.findViewById(R.id.wp_hmp_visit_display);

        loadingContainer = findViewById(R.id.wp_loading_container);
        fastPassDivider = findViewById(R.id.wp_fast_pass_divider);
    }

    /**
     * Public counterpart to showLoading; bindItem also calls it whenever no post is in flight.
     */
    public void hideLoading() {
        loadingContainer.setVisibility(GONE);
    }

}
