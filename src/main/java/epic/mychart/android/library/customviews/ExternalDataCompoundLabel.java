package epic.mychart.android.library.customviews;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CommunityUtil;

/**
 * A label with an external data label. Depending on whether the data is external the {@link #setShowExternalIcon(boolean)}
 * can be used to show the external icon.
 *
 */
public class ExternalDataCompoundLabel extends LinearLayout {
    private TextView label;
    private ImageView icon;

    public ExternalDataCompoundLabel(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ExternalDataCompoundLabel(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Sets the views
     */
    private void initViews() {
        // Inflates into this layout as root, so the label and icon become direct content of this
        // LinearLayout.
        final View rootView = inflate(getContext(), R.layout.wp_external_data_compound_label, this);
        icon = rootView.findViewById(R.id.wp_external_data_icon);
        label = rootView.findViewById(R.id.wp_data_label);

        // Starts with no text and style id 0, with the icon hidden, until callers configure it.
        setLabel(null, 0);
        setShowExternalIcon(false);
    }

    /**
     * Sets the text and style of the label.
     * @param labelText The text to set the label with
     * @param styleId The id of the theme used by the title.
     */
    public void setLabel(final String labelText, final int styleId) {
        label.setText(labelText);

        // The single-argument setTextAppearance exists only from API 23; older versions need the
        // context overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            label.setTextAppearance(styleId);
        } else {
            //noinspection deprecation
            label.setTextAppearance(getContext(), styleId);
        }
    }

    public void setTextWithStyle(final String labelText, final int styleId) {
        setLabel(labelText, styleId);
    }

    /**
     * Sets the icon using the {@link OrganizationInfo}.
     * @param org The org for which an image should be looked up.
     */
    public void setIcon(final OrganizationInfo org) {
        // The icon's visibility is not changed here; setShowExternalIcon controls whether it is
        // shown.
        CommunityUtil.loadOrganizationImage(getContext(), org, icon);
    }

    /**
     * Sets the image size.
     * @param sizeRes The dimen resource file id
     */
    public void setImageSizeResource(final int sizeRes) {
        // The dimension is rounded to whole pixels; for example 23.6px becomes 24.
        final int size = Math.round(getContext().getResources().getDimension(sizeRes));
        icon.getLayoutParams().height = size;
        // Layout params are changed in place without requesting a layout, so the new size appears
        // on the next layout pass.
        icon.getLayoutParams().width = size;
    }

    /**
     * Shows or hides the external icon.
     * @param shouldShow true if the external icon should be shown
     */
    public void setShowExternalIcon(final boolean shouldShow) {
        // GONE rather than INVISIBLE, so a hidden icon takes up no space next to the label.
        icon.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }
}
