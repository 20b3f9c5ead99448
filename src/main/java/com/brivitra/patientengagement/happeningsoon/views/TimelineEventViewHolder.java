/*
 * Binds one column of a horizontal timeline: an icon, a title, a time, an optional section header
 * and separator, and a dotted connector line. bind sizes the row from getColumnWidth, which grows
 * with the system font scale. It then applies theme colors and switches between a faded look and a
 * normal look. The normal look resets every property the faded look changes, so a recycled holder
 * does not carry over the previous row's appearance.
 */
package com.brivitra.patientengagement.happeningsoon.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.interfaces.ITimelineEvent;

public class TimelineEventViewHolder extends RecyclerView.ViewHolder {

    private View rootView;
    private ImageView iconView;
    private TextView nameLabel;
    private TextView timeLabel;
    private TextView sectionHeaderLabel;
    private ImageView dottedLine;
    private View timelineSeparator;

    public TimelineEventViewHolder(View rootView) {
        super(rootView);
        this.rootView = rootView;

        initViews();
    }

    private void initViews() {
        iconView = rootView.findViewById(R.id.event_icon);
        nameLabel = rootView.findViewById(R.id.name_label);
        timeLabel = rootView.findViewById(R.id.time_label);
        sectionHeaderLabel = rootView.findViewById(R.id.section_header_label);
        dottedLine = rootView.findViewById(R.id.dotted_line);
        timelineSeparator = rootView.findViewById(R.id.timeline_separator);
    }

    public void bind(ITimelineEvent eventItem, Boolean fade, IPETheme theme, Boolean showSectionHeader, Boolean showSeparator, String sectionTitle, int rowHeight) {
        Context ctx = rootView.getContext();

        // Adjust row width for font size
        float rowWidthPx = getColumnWidth(ctx);
        // The width in dp is converted to pixels for the layout width; at fontScale 1.5 the
        // base 120 becomes 180.
        int rowWidth = (int) UiUtil.dpToPx(ctx, rowWidthPx);
        // rowHeight is used as given, as a pixel height, while the width comes from the dp
        // conversion above.
        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(rowWidth, rowHeight);
        rootView.setLayoutParams(viewParams);

        // Adjust separator
        if (showSeparator) {
            timelineSeparator.setVisibility(View.VISIBLE);
            // theme is used here and below without a null check, so callers must pass a theme.
            timelineSeparator.setBackgroundColor(theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            timelineSeparator.getBackground().setAlpha(51); // 20% (out of 255)
        } else {
            timelineSeparator.setVisibility(View.GONE);
        }

        sectionHeaderLabel.setText(sectionTitle);
        sectionHeaderLabel.setTextColor(theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        if (showSectionHeader) {
            sectionHeaderLabel.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the header's space, so columns with and without a
            // header keep their contents at the same height.
            sectionHeaderLabel.setVisibility(View.INVISIBLE);
        }

        iconView.setImageDrawable(eventItem.getIcon(ctx));
        nameLabel.setText(eventItem.getTitle(ctx));
        timeLabel.setText(eventItem.getTimeLabel(ctx));
        dottedLine.setColorFilter(theme.getBrandedColor(ctx, IPETheme.BrandedColor.TINT_COLOR));

        // A faded row gets a light grey wash, a solid half-transparent tint line in place of the
        // dashed drawable, and grey text.
        if (fade) {
            int grey69 = rootView.getResources().getColor(R.color.wp_Grey69);
            rootView.setBackgroundColor(grey69);
            rootView.getBackground().setAlpha(25); // 10%
            dottedLine.setImageDrawable(null);
            dottedLine.setBackgroundColor(theme.getBrandedColor(ctx, IPETheme.BrandedColor.TINT_COLOR));
            dottedLine.setAlpha(0.5f);
            nameLabel.setTextColor(grey69);
            timeLabel.setTextColor(grey69);
        } else {
            int clear = rootView.getResources().getColor(R.color.wp_Clear);
            rootView.setBackgroundColor(clear);
            dottedLine.setImageDrawable(rootView.getResources().getDrawable(R.drawable.dashed_line));
            dottedLine.setBackgroundColor(clear);
            dottedLine.setAlpha(1.0f);
            nameLabel.setTextColor(rootView.getResources().getColor(R.color.wp_Black));
            timeLabel.setTextColor(rootView.getResources().getColor(R.color.wp_Black));
        }
    }

    /**
     * Returns a width in dp, not pixels. It is 120 by default and is multiplied by fontScale only
     * when fontScale is above 1, so a scale of 0.85 keeps 120 and 1.3 gives 156. A null context or
     * configuration also gives 120.
     */
    public static float getColumnWidth(Context context) {
        float width = 120;
        if (context != null && context.getResources() != null && context.getResources().getConfiguration() != null && context.getResources().getConfiguration().fontScale > 1) {
            width *= context.getResources().getConfiguration().fontScale;
        }
        return width;
    }
}
