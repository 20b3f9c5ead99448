/*
 * Holds the single TextView of a section header row in the advisory list, setting its text from a
 * string resource and, when a theme is available, its colour from the theme's header text colour;
 * a second bind method also sets top padding.
 */
package epic.mychart.android.library.healthadvisories;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;

public class HealthAdvisoryHeaderHolder extends RecyclerView.ViewHolder {
    private TextView headerText;

    public HealthAdvisoryHeaderHolder(View itemView) {
        super(itemView);

        headerText = itemView.findViewById(R.id.wp_HealthAdvisories_Header);
    }

    public void bindHeader(int resourceId) {
        headerText.setText(resourceId);

        IPETheme theme = ContextProvider.getTheme();
        if (theme != null){
            int headerColor = theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR);
            headerText.setTextColor(headerColor);
        }
    }

    public void bindHeaderWithPadding(int resourceId, int paddingTop) {
        bindHeader(resourceId);
        // This replaces all four paddings, so left, right and bottom become 0 and only the top
        // keeps the given pixel value.
        headerText.setPadding(0, paddingTop, 0, 0);
    }
}
