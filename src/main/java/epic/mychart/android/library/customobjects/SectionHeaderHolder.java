/*
 * Holds the TextView of a RecyclerView section header. It tints the text with the theme's header
 * text color when a theme is available, and it sets the text with an optional top padding.
 */
package epic.mychart.android.library.customobjects;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;

public class SectionHeaderHolder extends RecyclerView.ViewHolder
{
    private TextView headerText;

    public SectionHeaderHolder(View itemView)
    {
        super(itemView);
        headerText = itemView.findViewById(R.id.wp_section_header_view_holder);
        IPETheme theme = ContextProvider.getTheme();
        // With no theme, the text keeps the color from its layout.
        if (theme != null) {
            headerText.setTextColor(theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
    }

    public void setHeaderText(String text)
    {
        setHeaderTextPadded(text, 0);
    }

    public void setHeaderTextPadded(String text, int top)
    {
        headerText.setText(text);
        // Left, right and bottom padding are reset to zero on every call, so a plain setHeaderText
        // also clears padding left by an earlier padded call.
        headerText.setPadding(0, top, 0, 0);
    }

    @SuppressWarnings("unused")
    public void setHeaderTextWithGeneralPadding(String text, Context context)
    {
        // getDimension returns pixels as a float, and rounding gives the int that setPadding
        // needs.
        int topPadding = Math.round(context.getResources().getDimension(R.dimen.wp_general_padding));
        setHeaderTextPadded(text, topPadding);
    }
}
