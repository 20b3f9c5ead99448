/*
 * Scrollable block that shows an onboarding page's title above its description. The constructors
 * inflate the content layout and keep its two text views, setContent fills both, and applyTheme
 * recolors only the title with the theme's header text color.
 */
package com.brivitra.patientengagement.core.onboarding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.IPETheme;

public class OnboardingTextContentView extends ScrollView {
    private ScrollView container;

    private TextView titleView;
    private TextView descriptionView;

    public OnboardingTextContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public OnboardingTextContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // The inflated root is itself a ScrollView nested inside this one; because inflation had
        // no parent, it is added with explicit match-parent frame params.
        container = (ScrollView) layoutInflater.inflate(R.layout.wp_core_onboarding_text_content, null);
        addView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        titleView = container.findViewById(R.id.wp_title_text_view);
        descriptionView = container.findViewById(R.id.wp_description_text_view);
    }

    /**
     * Applies theme to the header text color.
     *
     * @param theme theme object
     */
    public void applyTheme(IPETheme theme) {
        // The theme must be non-null; OnboardingPageFragment returns before calling this when no
        // theme exists.
        titleView.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
    }

    public void setContent(String title, String description) {
        titleView.setText(title);
        descriptionView.setText(description);
    }
}
