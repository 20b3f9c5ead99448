package com.brivitra.patientengagement.homepage.menu.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.homepage.R;

/**
 * This is the view header that's used for organizing the menu.
 */
public class MenuHeaderView extends LinearLayout {
    private TextView m_headerText;
    private View m_contentHeader;

    public MenuHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Views are looked up lazily on the first bind, because the children may not exist yet when
     * the constructor runs.
     */
    private void bindViews() {
        m_headerText = findViewById(R.id.wp_menu_header_text);
        m_contentHeader = findViewById(R.id.wp_content_header);
    }

    /**
     * Basic comparator for items displayed in header views.
     * @param first A header item.
     * @param second Another header item.
     * @return True if the display texts are the same, ignoring case, false otherwise.
     */
    public static boolean isSameDisplayText(HeaderItem first, HeaderItem second) {
        // False when either item or its text is null, so two null items never count as equal.
        return first != null && first.getDisplayText() != null && second != null && second.getDisplayText() != null && second
                .getDisplayText().toString().equalsIgnoreCase(first.getDisplayText().toString());
    }

    /**
     * Binds a header item in the view, tinting the header background with the person's color.
     * @param group The group for which to display content.
     */
    public void bind(MenuHeaderView.HeaderItem group, IPEPerson selectedPerson) {
        if (m_headerText == null) {
            bindViews();
        }
        // selectedPerson must not be null.
        int color = selectedPerson.getColor(getContext());
        // Alpha 76 out of 255 gives the person's colour at about 30% opacity.
        m_contentHeader.setBackgroundColor(Color.argb(76, Color.red(color), Color
                .green(color), Color.blue(color)));
        m_headerText.setText(group.getDisplayText());
        m_headerText.setTextColor(m_headerText.getContext().getResources().getColor(R.color.wp_Black));
        // The spoken description is built from the header text that was just set.
        m_headerText.setContentDescription(m_headerText.getContext().getResources().getString(R.string
                .wp_homepage_accessibility_menu_group, m_headerText.getText()));
    }

    /**
     * Shared basic interaction for header item classes.
     */
    public interface HeaderItem {
        CharSequence getDisplayText();
    }
}
