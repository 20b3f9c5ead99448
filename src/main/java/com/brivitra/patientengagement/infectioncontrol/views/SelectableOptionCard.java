/*
 * A selectable card with an icon, title, subtext and a checkbox that holds the selection state.
 * The constructors inflate the layout and cache the child views. bind fills in content, and
 * applyTheme builds the card's bordered background. toggleSelection flips the checkbox, widens or
 * removes the border, and rebuilds the accessibility description. applyTheme has to run before
 * toggleSelection, because select and deselect read the stored theme and cast the card background
 * that applyTheme installs to GradientDrawable.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.infectioncontrol.R;

public class SelectableOptionCard extends LinearLayout {
    private CardView card;
    private ImageView icon;
    private TextView titleView, subtextView;
    private CheckBox checkmark;

    private String titleText, subtextText;
    private IPETheme theme;

    public SelectableOptionCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SelectableOptionCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Inflating with this as the root attaches the layout's children to this LinearLayout. The
        // returned view is this, so the lookups below search the inflated hierarchy.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.selectable_option_card, this);
        card = view.findViewById(R.id.selectable_option_card_root);
        icon = view.findViewById(R.id.selectable_option_card_icon);
        titleView = view.findViewById(R.id.selectable_option_card_title);
        subtextView = view.findViewById(R.id.selectable_option_card_subtext);
        checkmark = view.findViewById(R.id.selectable_option_card_checkmark);
    }

    public void applyTheme(IPETheme theme) {
        this.theme = theme;
        Resources resources = getResources();

        // mutate() gives this card its own drawable state, so later stroke and color changes do
        // not spread to other users of the same resource. A zero-width stroke is the unselected
        // look.
        GradientDrawable gradientDrawable = (GradientDrawable) ResourcesCompat.getDrawable(resources, R.drawable.covid_selectable_card_border, null).mutate();
        gradientDrawable.setStroke(0, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        gradientDrawable.setColor(resources.getColor(R.color.wp_White));
        card.setBackground(gradientDrawable);

        icon.setColorFilter(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        titleView.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
    }

    /**
     * Title and subtext are stored as well as displayed, because every toggleSelection rebuilds
     * the content description from them.
     */
    public void bind(String title, String subtext, Drawable drawable) {
        titleView.setText(title);
        subtextView.setText(subtext);
        icon.setImageDrawable(drawable);

        titleText = title;
        subtextText = subtext;
        setContentDescription();
    }

    public void hideCheckmark() {
        checkmark.setVisibility(View.GONE);
    }

    /**
     * The checkbox is the only selection state. The description is refreshed after the flip so it
     * announces the new state.
     */
    public void toggleSelection() {
        if (checkmark.isChecked()) {
            deselect();
        } else {
            select();
        }
        setContentDescription();
    }

    /**
     * Overridden to report the checkbox state rather than the View's own selected flag.
     */
    @Override
    public boolean isSelected() {
        return checkmark.isChecked();
    }

    private void select() {
        checkmark.setChecked(true);

        // A 2dp border is converted to pixels and rounded to a whole pixel width, because
        // setStroke takes an int.
        int borderSize = Math.round(UiUtil.dpToPx(getContext(), 2.0f));
        GradientDrawable gradientDrawable = (GradientDrawable) card.getBackground();
        gradientDrawable.setStroke(borderSize, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
    }

    private void deselect() {
        checkmark.setChecked(false);

        // The width drops to 0 while the tint color is kept, so a later select only has to widen
        // the stroke.
        int borderSize = 0;
        GradientDrawable gradientDrawable = (GradientDrawable) card.getBackground();
        gradientDrawable.setStroke(borderSize, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
    }

    /**
     * Both strings are formatted with the stored title and subtext and differ only in the selected
     * or unselected wording. Before bind runs, both fields are null.
     */
    private void setContentDescription() {
        if (checkmark.isChecked()) {
            card.setContentDescription(getContext().getString(R.string.wp_infection_control_wallet_export_selection_selected_card_accessibility, titleText, subtextText));
        } else {
            card.setContentDescription(getContext().getString(R.string.wp_infection_control_wallet_export_selection_unselected_card_accessibility, titleText, subtextText));
        }
    }
}
