package com.brivitra.patientengagement.core.onboarding;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * OnboardingHeaderView contains the logo and the skip button used in OnboardingView.
 * Clicking the skip button notifies the listener.
 */

public class OnboardingHeaderView extends LinearLayout {

    /**
     * Interface listener that handle events for OnboardingHeaderView.
     */
    private IOnboardingHeaderListener listener;

    /**
     * Linear layout of Onboarding header view that will hold other views.
     */
    private LinearLayout headerLayout;

    /**
     * Skip button.
     */
    private TextView skipButton;

    /**
     * Image view that shows the organization's logo.
     */
    private ImageView logoView;

    /**
     * User context of the current user.
     */
    private UserContext userContext;

    public OnboardingHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public OnboardingHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Styles the skip button and loads the logo for the organization.
     */
    private void loadLogo() {
        // The skip button is restyled on every bind, even when no organization is present to
        // supply a logo.
        skipButton.setTextColor(getResources().getColor(R.color.wp_White));
        skipButton.setBackgroundColor(Color.TRANSPARENT);
        // Without an organization there is no logo source, so the logo view keeps whatever the
        // layout gave it.
        if (userContext == null || userContext.getOrganization() == null) {
            return;
        }

        userContext.getOrganization().loadLogo(getContext(), new IImageLoaderListener() {
            @Override
            public void onLoadFailed(IImageDataSource dataSource) {
                // INVISIBLE rather than GONE keeps the logo's space, so the header layout does not
                // shift on a failed load.
                logoView.setVisibility(INVISIBLE);

            }

            @Override
            public void onImageLoaded(BitmapDrawable drawable, IImageDataSource dataSource) {
                logoView.setImageDrawable(drawable);
            }
        }, false);
    }

    /**
     * Calls onSkip() from listener when skip button is clicked.
     */
    private void notifySkip() {
        // Bind may not have run yet, so a tap before it is ignored.
        if (listener == null) {
            return;
        }

        listener.onSkip();

    }

    /**
     * Sets the text of the skip button.
     */
    private void setSkipButtonText() {
        skipButton.setText(R.string.wp_core_onboarding_skip);
    }

    /**
     * Inflates the layout; sets onClickListener for skip button, gets the reference to skip
     * button and logo.
     */
    private void initViews() {
        final LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Inflated without a parent and then added with explicit params, so the width always
        // matches the parent.
        headerLayout = (LinearLayout) layoutInflater.inflate(R.layout.wp_core_onboarding_header, null);
        this.addView(headerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        skipButton = headerLayout.findViewById(R.id.wp_skip_button);
        logoView = headerLayout.findViewById(R.id.wp_logo_view);

        skipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notifySkip();
            }
        });
    }

    /**
     * Show the skip button.
     *
     * @param contentDescription The accessibility context for this skip button
     */
    public void showSkipButton(String contentDescription) {
        skipButton.setVisibility(VISIBLE);
        // A blank description leaves any earlier content description in place.
        if (!StringUtils.isBlank(contentDescription)) {
            skipButton.setContentDescription(contentDescription);

        }
    }

    /**
     * Send focus on skip button.
     */
    public void sendFocusEvent() {
        // Lets accessibility services announce the skip button, for instance when onboarding first
        // appears.
        skipButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    /**
     * Sets the padding of the headerLayout.
     */
    public void setContentPadding(int left, int top, int right, int bottom) {
        headerLayout.setPadding(left, top, right, bottom);
    }

    /**
     * Set UserContext and IOnboardingHeaderListener and then loads the logo and set the text
     * accordingly.
     *
     * @param userContext user context
     * @param listener interface that handle events for OnboardingHeaderView.
     */
    public void bind(UserContext userContext, IOnboardingHeaderListener listener) {
        this.userContext = userContext;
        this.listener = listener;

        // The listener must be stored before the views are styled so that taps right after binding
        // reach it.
        loadLogo();
        setSkipButtonText();

    }
}
