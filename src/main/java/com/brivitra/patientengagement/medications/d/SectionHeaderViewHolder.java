/*
 * A section header row whose title text is set and, when a theme is present, coloured with the
 * theme's header text colour. bind can also replace the header's top padding with the double
 * general padding dimension, keeping the other three paddings as they are.
 */
package com.brivitra.patientengagement.medications.d;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.medications.R;

public class SectionHeaderViewHolder extends BaseViewHolder<String> {
    private final View headerView;
    private final TextView titleView;
    private final IPETheme theme;
    private final Context context;

    public SectionHeaderViewHolder(View itemView, IPETheme ipeTheme, Context appContext) {
        super(itemView);
        headerView = itemView;
        titleView = itemView.findViewById(R.id.wp_sectionheader_textview);
        theme = ipeTheme;
        context = appContext;
    }

    private void applyTopPadding() {
        // Skipped when the view, context or resources are missing, which leaves the existing top
        // padding in place.
        if (headerView != null && context != null && context.getResources() != null) {
            final int padding = context.getResources().getDimensionPixelSize(R.dimen.wp_general_padding_double);
            headerView.setPadding(headerView.getPaddingLeft(), padding, headerView.getPaddingRight(), headerView.getPaddingBottom());
        }
    }

    public void bindTitle(String data) {
        titleView.setText(data);
        if (theme != null) {
            // The colour is resolved against the item view's own context, not the context passed
            // to the constructor.
            titleView.setTextColor(theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
    }

    public void bind(String data, boolean topPadding) {
        bindTitle(data);
        if (topPadding) {
            applyTopPadding();
        }
    }

}
