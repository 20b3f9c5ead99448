/*
 * Shows up to three actions taken from a FeedActionSource: a primary button, a secondary button,
 * and a tertiary tappable row with tinted text, an optional icon and a divider. bind looks up the
 * child views on its first call. It shows each action only when the action exists and has a
 * non-blank URI, and hides and unwires the others. Every click goes through handleAction, which
 * tells the HomePageMenuListener about the action and then sends it on by type as a post, a link,
 * or a reload request. PostActionItem and ReloadActionItem are the MenuFeature objects used to
 * carry those requests.
 */
package com.brivitra.patientengagement.homepage.itemfeed.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.ActionButton;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.HomeImageLoader;
import com.brivitra.patientengagement.homepage.HomePageMenuListener;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.Action;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;
import com.brivitra.patientengagement.homepage.menu.MenuFeature;

/**
 * Control used to show the primary, secondary, and tertiary action buttons in {@link FeedItem}s.
 */
public class FeedActionButtonsControl extends LinearLayout {

    /**
     * Provides access to the actions shown in the buttons control.
     */
    public interface FeedActionSource {
        /**
         * @return the {@link Action} of the item's primary action, or null if none.
         */
        Action getPrimaryAction();
        /**
         * @return the {@link Action} of the item's secondary action, or null if none.
         */
        Action getSecondaryAction();
        /**
         * @return the {@link Action} of the item's tertiary action, or null if none.
         */
        Action getTertiaryAction();
    }

    private LinearLayout mainButtonContainer;
    private ActionButton primaryButton;
    private ActionButton secondaryButton;
    private LinearLayout tertiaryContainer;
    private TextView tertiaryText;
    private ImageLoaderImageView tertiaryIcon;
    private View divider;
    /**
     * Replaced on every bind, and read only by click listeners that bind sets up, so it is always
     * set by the time handleAction runs.
     */
    private HomePageMenuListener actionHandler;


    /**
     * Only the inflation constructors exist. Child views are not looked up here; bind looks them
     * up later.
     */
    public FeedActionButtonsControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedActionButtonsControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Handle an action in the buttons control.
     *
     * @param source The action source of the action.
     * @param action The action being handled.
     * @param currentPerson The current person associated with the action.
     * @param linkSource The link source of the action.
     */
    private void handleAction(FeedActionSource source, Action action, IPEPerson currentPerson, String linkSource) {
        // Every action is reported first, whatever its type. A type with no case below gets only
        // this call.
        actionHandler.onFeedAction(source, action);

        switch (action.getType()) {
            case HARD_POST:
            case SOFT_POST:
            case INVISIBLE_POST:
                // All three post kinds share one path. The type travels inside the PostActionItem
                // so the receiver can tell them apart.
                actionHandler.onMenuItemClick(getContext(), currentPerson, new PostActionItem(source, action.getUri(), action.getType()));
                break;
            case REDIRECT:
            case FDI:
                // linkSource is passed through unchanged and may be null, as it is from
                // ExploreMoreViewHolder.
                actionHandler.onMenuLinkOpen(getContext(), currentPerson, action.getUri(), linkSource);
                break;
            case RELOAD:
                actionHandler.onMenuItemClick(getContext(), currentPerson, new ReloadActionItem());
                break;
        }
    }

    private void findViews(){
        primaryButton = findViewById(R.id.wp_feed_primary_button);
        primaryButton.setStyle(ActionButton.ButtonStyle.PRIMARY);
        secondaryButton = findViewById(R.id.wp_feed_secondary_button);
        secondaryButton.setStyle(ActionButton.ButtonStyle.SECONDARY);
        mainButtonContainer = findViewById(R.id.wp_main_button_container);
        tertiaryContainer = findViewById(R.id.wp_feed_tertiary_button);
        tertiaryText = findViewById(R.id.wp_tertiary_text);
        tertiaryIcon = findViewById(R.id.wp_tertiary_icon);
        divider = findViewById(R.id.wp_divider);
    }

    public void bind(final FeedActionSource source, String linkSource, final IPEPerson currentPerson, HomePageMenuListener actionHandler, final FeedActionSource actionSource, boolean allowVerticalButtons) {
        // A null primary button means the child views have not been looked up yet.
        if (primaryButton ==  null){
            findViews();
        }
        primaryButton.setStyle(ActionButton.ButtonStyle.PRIMARY);
        secondaryButton.setStyle(ActionButton.ButtonStyle.SECONDARY);
        // Set by any shown action and used at the end to hide the whole control when nothing is
        // shown.
        boolean anyActionsVisible = false;

        this.actionHandler = actionHandler;
        // An action whose URI is blank is hidden even if it has display text.
        if (source.getPrimaryAction() != null && !StringUtils.isBlank(source.getPrimaryAction().getUri())) {
            setVisibility(VISIBLE);
            anyActionsVisible = true;
            primaryButton.setVisibility(VISIBLE);
            primaryButton.setText(source.getPrimaryAction().getDisplayText());
            // The click handler reads getPrimaryAction() again when clicked. It passes
            // actionSource, not source, to handleAction.
            primaryButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleAction(actionSource, source.getPrimaryAction(), currentPerson, linkSource);
                }
            });
        } else {
            primaryButton.setVisibility(GONE);
            // Clearing the listener stops a reused control from firing the previous item's action.
            primaryButton.setOnClickListener(null);
        }

        if (source.getSecondaryAction() != null && !StringUtils.isBlank(source.getSecondaryAction().getUri())) {
            anyActionsVisible = true;
            secondaryButton.setVisibility(VISIBLE);
            secondaryButton.setText(source.getSecondaryAction().getDisplayText());
            secondaryButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleAction(actionSource, source.getSecondaryAction(), currentPerson, linkSource);
                }
            });
        } else {
            secondaryButton.setVisibility(GONE);
            secondaryButton.setOnClickListener(null);
        }

        if (source.getTertiaryAction() != null && !StringUtils.isBlank(source.getTertiaryAction().getUri())) {
            anyActionsVisible = true;
            // The divider is shown or hidden together with the tertiary row.
            divider.setVisibility(VISIBLE);
            tertiaryContainer.setVisibility(VISIBLE);

            // Made final so the image processor below can use the same color to tint the icon.
            final int tintColor = ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme().
                    getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);

            tertiaryText.setText(source.getTertiaryAction().getDisplayText());
            tertiaryText.setTextColor(tintColor);

            IImageDataSource iconDataSource = HomeImageLoader.createImageDataSource(getContext(), source.getTertiaryAction().getIconKey());
            if (iconDataSource == null) {
                tertiaryIcon.setVisibility(GONE);
            } else {
                tertiaryIcon.setVisibility(VISIBLE);
                // The processor tints the loaded bitmap in place and returns that same drawable.
                tertiaryIcon.loadImage(iconDataSource, null, null, null, new ImageLoaderImageView.IImageProcessor() {
                    @Override
                    public Drawable process(BitmapDrawable bitmapDrawable) {
                        UiUtil.tintDrawable(bitmapDrawable, tintColor);
                        return bitmapDrawable;
                    }
                });
            }

            tertiaryContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleAction(actionSource, source.getTertiaryAction(), currentPerson, linkSource);
                }
            });
        } else {
            divider.setVisibility(GONE);
            tertiaryContainer.setVisibility(GONE);
            tertiaryContainer.setOnClickListener(null);
        }

        // When both buttons are shown, each one gets a listener that runs once at the next
        // pre-draw. If either button's text wraps to more than one line, the container switches to
        // vertical.
        if (primaryButton.getVisibility()==VISIBLE && secondaryButton.getVisibility()==VISIBLE){
            primaryButton.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself first, so the check runs only once per bind.
                    primaryButton.getViewTreeObserver().removeOnPreDrawListener(this);
                    if (primaryButton.getLineCount()>1){
                        mainButtonContainer.setOrientation(VERTICAL);
                    }
                    return true;
                }
            });

            secondaryButton.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    secondaryButton.getViewTreeObserver().removeOnPreDrawListener(this);
                    if (secondaryButton.getLineCount()>1){
                        mainButtonContainer.setOrientation(VERTICAL);
                    }
                    return true;
                }
            });
        }

        // This runs before those pre-draw checks fire. With false, the container starts horizontal
        // and can still become vertical on wrap; with true, it is always vertical.
        mainButtonContainer.setOrientation(allowVerticalButtons ? VERTICAL : HORIZONTAL);

        setVisibility(anyActionsVisible ? VISIBLE : GONE);
    }

    /**
     * Carries a post request to the menu listener. Only the launch URI is given; the id, display
     * text and icon are null and the synonym list is empty.
     */
    public static class PostActionItem implements MenuFeature{
        private Action.ActionUriType uriType;
        private FeedActionSource source;
        private String uri;

        public PostActionItem(FeedActionSource source, String uri, Action.ActionUriType uriType){
            this.source = source;
            this.uri = uri;
            this.uriType = uriType;
        }

        @Override
        public String getId() {
            return null;
        }

        @Override
        public CharSequence getDisplayText() {
            return null;
        }

        @Override
        public String getLaunchUri() {
            return uri;
        }

        @Override
        public IImageDataSource getIcon(Context context) {
            return null;
        }

        @Override
        public String[] getSynonyms() {
            return new String[0];
        }

        /**
         * Returns null when the action source is not a FeedItem, for example an ExploreMoreItem
         * passed in as the source.
         */
        public FeedItem getFeedItem(){
            return source instanceof FeedItem ? (FeedItem)source : null;
        }

        public Action.ActionUriType getUriType(){
            return uriType;
        }
    }

    /**
     * Marker request for a reload action. Every getter returns null, except synonyms, which is an
     * empty array.
     */
    public static class ReloadActionItem implements MenuFeature{

        @Override
        public String getId() {
            return null;
        }

        @Override
        public CharSequence getDisplayText() {
            return null;
        }

        @Override
        public String getLaunchUri() {
            return null;
        }

        @Override
        public IImageDataSource getIcon(Context context) {
            return null;
        }

        @Override
        public String[] getSynonyms() {
            return new String[0];
        }
    }

    /**
     * Returns null until bind has run once.
     */
    public ActionButton getSecondaryButton(){
        return secondaryButton;
    }
}
