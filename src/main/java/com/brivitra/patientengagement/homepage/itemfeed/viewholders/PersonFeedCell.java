/*
 * Fills a header row for one person in the feed: the name, the picture, and a badge with the count
 * of feed items tinted in that person's color. The same count selects the plural form of the
 * accessibility description announced for the row.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.brivitra.patientengagement.core.ui.PersonImageView;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.HomePageDimens;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.PersonFeedItem;

/**
 * View holder which displays a person name and notifications icon
 */

public class PersonFeedCell extends AbstractFeedCell {

    private TextView nameView;
    private TextView totalView;
    private PersonImageView personImageView;

    @Override
    public void initViews() {
        // Does not call super.initViews(); only these three views are looked up here, and bindItem
        // needs all three.
        nameView = findViewById(R.id.wp_person_name);
        personImageView = findViewById(R.id.wp_person_icon);
        totalView = findViewById(R.id.wp_feed_item_total);
    }

    @Override
    public void bindItem(AbstractFeedItem item) {
        super.bindItem(item);
        if (item instanceof PersonFeedItem) {
            PersonFeedItem personFeedItem = (PersonFeedItem)item;
            // The name, its color and the picture all come from the item's person. The picture is
            // sized by the home page's patient image width.
            nameView.setText(personFeedItem.getPerson().getNickname(nameView.getContext(), true));
            nameView.setTextColor(personFeedItem.getPerson().getTextColor(nameView.getContext()));
            nameView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            personImageView.setPerson(
                    personFeedItem.getPerson(),
                    HomePageDimens.getPatientImageWidth(getContext()));
            // A total of zero hides the badge. Otherwise the count is shown as text, so 3 becomes
            // "3", on the notification background tinted with the person's color.
            if (personFeedItem.getFeedTotal() == 0) {
                totalView.setVisibility(View.GONE);
            } else {
                totalView.setVisibility(View.VISIBLE);
                totalView.setText(personFeedItem.getFeedTotal() + "");
                Drawable backgroundDrawable = getContext().getResources().getDrawable(R.drawable.wp_notification_background);
                UiUtil.tintDrawable(backgroundDrawable, personFeedItem.getPerson().getColor(getContext()));
                totalView.setBackground(backgroundDrawable);
            }
            // The total is passed twice: once to choose the plural form and once as the first
            // format argument, with the name text as the second. A total of 1 and a total of 5 can
            // therefore use different forms.
            setContentDescription(getResources().getQuantityString(
                    R.plurals.wp_homepage_accessibility_feed_header_text,
                    personFeedItem.getFeedTotal(),
                    personFeedItem.getFeedTotal(),
                    nameView.getText()));
            // Made focusable so the row itself can take focus and carry the description set above.
            setFocusable(true);
        }
    }

    public PersonFeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PersonFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
