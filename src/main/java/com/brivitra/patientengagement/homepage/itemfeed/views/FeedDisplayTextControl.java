/*
 * Header area for a feed item: main text, optional subtext, an icon with an optional sub-icon, and
 * a tappable top-right icon. Child views are looked up on the first bind, so bind must run before
 * the public setters, which use those views. bind sets the item's text in the original typeface,
 * clears the subtext, and loads the icon and then the sub-icon. When getCareEverywhereInformation
 * is non-null, it shows a top-right icon that opens an organization dialog. setStyle changes only
 * the background and padding.
 */
package com.brivitra.patientengagement.homepage.itemfeed.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.H2GDataSourceFragment;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;

import java.util.ArrayList;
import java.util.List;

public class FeedDisplayTextControl extends LinearLayout {
    private View iconContainer;
    private ImageLoaderImageView iconView;
    private ImageLoaderImageView subIconView;
    private TextView displayTextView;
    private TextView subtextView;
    private ImageView topRightView;
    /**
     * The main text view's typeface as inflated. It is captured once and used as the default, and
     * it is restored whenever the text is blank.
     */
    private Typeface typeface;

    public FeedDisplayTextControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public FeedDisplayTextControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void hideTopRight() {
        topRightView.setVisibility(GONE);
        topRightView.setOnClickListener(null);
    }

    private void findViews() {
        displayTextView = this.findViewById(R.id.wp_feed_display_string);
        subtextView = this.findViewById(R.id.wp_feed_sub_display_string);
        typeface = displayTextView.getTypeface();
        iconView = this.findViewById(R.id.wp_feed_icon);
        topRightView = this.findViewById(R.id.wp_feed_top_right);
        subIconView = this.findViewById(R.id.wp_feed_sub_icon);
        iconContainer = findViewById(R.id.wp_feed_icon_container);
    }

    /**
     * A null typeface means the original one. Blank text hides the view and resets the typeface,
     * so a later plain setDisplayText does not keep the semi-bold style.
     */
    private void applyDisplayText(String displayText, Typeface scopedTypeface) {
        if (scopedTypeface == null){
            scopedTypeface = typeface;
        }
        if (StringUtils.isBlank(displayText)) {
            displayTextView.setText("");
            displayTextView.setVisibility(View.GONE);
            displayTextView.setTypeface(typeface);
        } else {
            displayTextView.setText(displayText);
            displayTextView.setVisibility(View.VISIBLE);
            displayTextView.setTypeface(scopedTypeface);
        }
    }

    private void setSubDisplayText(String subDisplayString) {
        if (StringUtils.isBlank(subDisplayString)) {
            subtextView.setText("");
            subtextView.setVisibility(View.GONE);
        } else {
            subtextView.setText(subDisplayString);
            subtextView.setVisibility(View.VISIBLE);
        }
    }

    private void setSubIconImageView(IImageDataSource iconDataSource){
        if (iconDataSource != null) {
            if (iconContainer.getVisibility() == View.GONE){ //If button's icon not already showing, set the placeholder to clear, so the sub-icon
                //is on top of a transparent icon.
                iconView.setVisibility(VISIBLE);
                iconContainer.setVisibility(VISIBLE); /* show the icon container so that the sub-icon appears in the correct
                                                           location */
                iconView.setImage(new ColorDrawable(getContext().getResources().getColor(R.color.wp_Clear)));
            }
            subIconView.setVisibility(VISIBLE);
            subIconView.loadImage(iconDataSource, null, null, null, null);
        } else {
            subIconView.setVisibility(GONE);
        }
    }

    public void bind(final FeedItem item) {
        if (displayTextView == null) {
            findViews();
        }
        setDisplayText(item.getDisplayText());
        // Clears any subtext left by setDisplayTextWithSubtext on a reused control.
        setSubDisplayText(null);

        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setFeedIconImageView(item.getIcon(getContext()));

        // Must come after setFeedIconImageView. The sub-icon check reads the icon container's
        // visibility, which that call has just set.
        setSubIconImageView(item.getSubicon(getContext()));
        if (item.getCareEverywhereInformation() != null) {
            // The organization info is built at click time from the item captured by the listener.
            this.setTopRightIcon(R.drawable.care_everywhere_gray, new OnClickListener(){
                @Override
                public void onClick(View v){
                    showCareEverywhereInfo(v.getContext(), new PEOrganizationInfo(item.getCareEverywhereInformation()));
                }
            });
        } else {
            // Also drops the click listener, so a reused control cannot open the previous item's
            // dialog.
            hideTopRight();
        }
    }
    public void setDisplayText(String text){
        applyDisplayText(text, null);
    }
    public void setFeedIconImageView(IImageDataSource iconDataSource) {
        if (iconDataSource == null) {
            // Clears the old image so it does not come back if the view is shown again.
            iconView.setImage(null);
            iconView.setVisibility(GONE);
            iconContainer.setVisibility(View.GONE); //hide the icon container to close up the spacing.
        } else {
            iconView.loadImage(iconDataSource, null, null, null, null);
            iconView.setVisibility(VISIBLE);
            iconContainer.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Uses the medium sans-serif face with no subtext, because a null subtext hides the subtext
     * view.
     */
    public void setSemiBoldText(String text){
        setDisplayTextWithSubtext(text, null);
    }
    public void setDisplayTextWithSubtext(String text, String subtext){
        applyDisplayText(text, Typeface.create("sans-serif-medium", Typeface.NORMAL));
        setSubDisplayText(subtext);
    }
    public void setTopRightIcon(int icon, OnClickListener listener) {
        topRightView.setVisibility(VISIBLE);
        topRightView.setImageResource(icon);
        topRightView.setOnClickListener(listener);
    }



    /**
     * Shows the dialog for a one-organization list under the tag "h2g2_pop_up". Nothing happens
     * when the context is not a FragmentActivity.
     */
    public void showCareEverywhereInfo(Context context, PEOrganizationInfo organizationInfo) {
        List<PEOrganizationInfo> orgs = new ArrayList<>();
        orgs.add(organizationInfo);
        DialogFragment answer = H2GDataSourceFragment.newInstanceShowingUpToDate(
                orgs,
                context.getResources().getString(R.string.wp_home_information_from),
                true,
                false);
        FragmentManager fragmentManager = null;
        if (context instanceof FragmentActivity) {
            fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
        }
        if(fragmentManager != null) {
            answer.show(fragmentManager, "h2g2_pop_up");
        }
    }


    public TextView getDisplayStringTextView() {
        return displayTextView;
    }
    public TextView getSubtextTextView(){
        return subtextView;
    }

    public Drawable getTopRightDrawable() {
        return topRightView.getDrawable();
    }

    /**
     * SUCCESS and WARNING use theme background colors, and NEUTRAL falls to the default and
     * removes the background. Every style applies the general margin as padding on all four sides.
     */
    public void setStyle(HeaderStyle style){
        IPETheme theme = ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme();
        switch (style)
        {
            case SUCCESS:
                setBackgroundColor(theme.getBrandedColor(this.getContext(), IPETheme.BrandedColor.POSITIVE_BACKGROUND_COLOR));
                break;
            case WARNING:
                setBackgroundColor(theme.getBrandedColor(this.getContext(), IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
                break;
            default:
                setBackground(null);
                break;
        }
        int padding = this.getContext().getResources().getDimensionPixelSize(R.dimen.wp_general_margin);
        setPadding(padding,padding,padding,padding);
    }

    public enum HeaderStyle{
        NEUTRAL,
        SUCCESS,
        WARNING
    }
}
