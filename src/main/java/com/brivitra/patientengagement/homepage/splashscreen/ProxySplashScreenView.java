/*
 * Shows a full-screen patient picker and animates the chosen patient into the header. setup stores
 * the user and callback and calls refreshUi, which binds child views on first use, applies theme
 * colours, and hands the user to the embedded selection view with this view as its listener. When
 * the selection view reports a pick, onPersonSelected saves the person if the remember switch is
 * on. It then places a copy of the tapped item over the original and animates it into the header's
 * patient image. When that animation ends, the callback gets onPersonRemembered and then
 * onSplashComplete. setup must run after the layout's children exist, because binding uses
 * findViewById.
 */
package com.brivitra.patientengagement.homepage.splashscreen;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.homepage.HomePageDimens;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.SelectedPersonUtil;
import com.brivitra.patientengagement.homepage.header.HeaderView;

/**
 * Displays a splash screen that allows a user to select a patient
 */
public class ProxySplashScreenView extends FrameLayout implements ProxySplashScreenSelectionView.SelectionListener {

    /**
     * Handles events of the splash screen
     */
    public interface SplashCallback{
        /**
         * Called with the person selected on the splash screen
         * @param person The selected person
         */
        void onPersonRemembered(IPEPerson person);

        /**
         * Called once the splash screen has been completed
         * This method is called after onPersonRemembered is called
         */
        void onSplashComplete();
    }

    /**
     * Linear blend that truncates toward zero, so t 0 gives start and t 1 gives end; for example t
     * 0.5, start 100, end 200 gives 150.
     */
    protected static int interpolate(float t, int start, int end){
        return (int)(start + (end - start) * t);
    }

    private HeaderView headerView;
    private Switch rememberSwitch;
    private TextView rememberDescription;
    private ProxySplashScreenSelectionView selectionView;
    private View rememberContainer;

    private SplashCallback callback;

    /**
     * Null until setup; refreshUi does nothing while it is null.
     */
    private UserContext userContext;

    /**
     * Neither constructor binds views; binding waits for refreshUi, which setup triggers.
     */
    public ProxySplashScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public ProxySplashScreenView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    /**
     * Animates the selected person from its position into the header image
     * @param selectedPerson The selected patient
     * @param personView The patient view being selected
     * @param selectionContainer The container that should be animated
     * @param selectionChild The image view resized during the animation
     */
    private void animateSelection(final IPEPerson selectedPerson, View personView, final View selectionContainer, final View selectionChild) {
        // Offsets are measured against this view because the animated copy is a direct child, so
        // the offsets can be used as its margins.
        final int[] startOffset = computeOffset(ProxySplashScreenView.this, personView);
        final int[] endOffset = computeOffset(ProxySplashScreenView.this, headerView.getPatientImage());
        final int startSize = personView.getWidth();
        final int endSize = headerView.getPatientImage().getMeasuredWidth();

        // The first 30 percent of interpolated time moves the copy sideways in three equal steps,
        // while its top moves only a quarter of the way; the last 70 percent holds x at the end,
        // finishes the vertical move and resizes.
        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)selectionContainer.getLayoutParams();

                // At 0.05, localized is 0.05 / 0.1 * 1/3 = 1/6, so x is one sixth of the way and
                // the top stays put.
                if(interpolatedTime < 0.1f){
                    float localized = interpolatedTime / 0.1f * 1/3f;
                    params.setMarginStart(interpolate(localized, startOffset[0], endOffset[0]));
                    params.topMargin = startOffset[1];
                }
                else if(interpolatedTime < 0.2f){
                    // At 0.15, localized is 0.5, so x is at 1/3 + 1/6 = one half and the top is at
                    // 1/16.
                    float localized = ((interpolatedTime - 0.1f) / 0.1f) * 1;
                    params.setMarginStart(interpolate(1/3f + localized/3f, startOffset[0], endOffset[0]));
                    params.topMargin = interpolate(localized/8f, startOffset[1], endOffset[1]);
                }
                else if(interpolatedTime < 0.3f){
                    float localized = ((interpolatedTime - 0.2f) / 0.1f) * 1;
                    params.setMarginStart(interpolate(2/3f + localized/3f, startOffset[0], endOffset[0]));
                    params.topMargin = interpolate(1/8f + localized/8f, startOffset[1], endOffset[1]);
                }
                else{
                    // At 0.65, localized is 0.5, so the top is at 2/8 + 3/8 = 5/8 and the size is
                    // midway between start and end.
                    float localized = (interpolatedTime - 0.3f) / 0.7f;
                    params.setMarginStart(endOffset[0]);
                    params.topMargin = interpolate(2/8f + localized * 6/8f, startOffset[1], endOffset[1]);
                    params.width = interpolate(localized, startSize, endSize);
                    RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams)selectionChild.getLayoutParams();
                    imageParams.width = interpolate(localized, startSize, endSize);
                    imageParams.height = interpolate(localized, startSize, endSize);
                    selectionChild.setLayoutParams(imageParams);

                }
                // Reassigning the params each frame requests a new layout, so the margin and size
                // changes take effect.
                selectionContainer.setLayoutParams(params);
            }
        };

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The remembered person is reported before completion, as the interface documents,
                // whether or not the switch stored it.
                if(callback != null){
                    callback.onPersonRemembered(selectedPerson);
                    callback.onSplashComplete();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The interpolator reshapes interpolatedTime, so the phase boundaries above are in eased
        // time; AccelerateInterpolator makes the early sideways steps take more real time.
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setDuration(300);
        // The 250 ms delay matches the 250 ms fades in both views, so the move starts once the
        // other items have faded.
        anim.setStartOffset(250);

        selectionContainer.startAnimation(anim);
    }

    /**
     * Gets the header height, used as the top margin of the selection labels
     * @return The header height
     */
    private int getColumnWidth(){
        // Returns the header height, not a column width.
        return HomePageDimens.getHeaderHeight(getContext());
    }

    /**
     * Computes the offset between two views
     * @param container The container containing both views
     * @param child The child view to base an offset from
     * @return The offset of the child view within the container
     */
    private int[] computeOffset(View container, View child){
        int[] containerLoc = new int[2];
        container.getLocationOnScreen(containerLoc);

        int[] childLoc = new int[2];
        child.getLocationOnScreen(childLoc);

        // In right-to-left layouts the start margin is measured from the right edge; for example,
        // a container 1000 wide with a child at x 100 and 80 wide gives 1000 - 180 = 820.
        if(getContext().getResources().getBoolean(R.bool.wp_is_right_to_left)){
            return new int[]{container.getWidth() - ((childLoc[0] - containerLoc[0]) + child.getWidth()), childLoc[1] - containerLoc[1]};
        }
        else{
            return new int[]{childLoc[0] - containerLoc[0], childLoc[1] - containerLoc[1]};
        }
    }

    /**
     * Binds views for the layout
     */
    private void bindViews(){
        headerView = findViewById(R.id.wp_plain_header);
        selectionView = findViewById(R.id.wp_splash_screen_selection);
        rememberContainer = findViewById(R.id.wp_remember_container);
        rememberSwitch = findViewById(R.id.wp_remember_switch);
        rememberDescription = findViewById(R.id.wp_remember_description);

        // Consuming every touch that reaches this view keeps taps from passing to whatever lies
        // beneath the splash.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Updates the user interface based on the current user
     */
    private void refreshUi(){
        if(userContext == null){
            return;
        }

        if(headerView == null){
            bindViews();
        }

        IPETheme theme = userContext.getOrganization().getTheme();

        setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));

        // The header's content is hidden, but its patient image is still used as the animation
        // target in animateSelection.
        headerView.bind(userContext, null);
        headerView.setContentHidden(true);

        // Passing this as the listener routes taps to onPersonSelected; setup also binds the
        // selection view's labels, which updateSelectionMargin needs next.
        selectionView.setup(userContext, this);

        updateSelectionMargin();

        final int stripedColor =  theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);

        // Alpha 37 of 255, about 15 percent, gives a faint tint of the brand colour.
        rememberContainer.setBackgroundColor(android.graphics.Color.argb(37, android.graphics.Color.red(stripedColor), android.graphics.Color.green(stripedColor), android.graphics.Color.blue(stripedColor)));
        rememberContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                rememberSwitch.setChecked(!rememberSwitch.isChecked());
            }
        });

        // A ColorStateList uses the first entry whose states match, so the checked entry must come
        // first; the empty state set matches everything else.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_checked },
                new int[] { }
        };

        int[] thumbColors = new int[] {
                stripedColor,
                getContext().getResources().getColor(R.color.wp_Grey),
        };

        // The checked track uses alpha 204 of 255, about 80 percent, of the tint colour.
        int[] trackColors = new int[] {
            android.graphics.Color.argb(204, android.graphics.Color.red(stripedColor), android.graphics.Color.green(stripedColor), android.graphics.Color.blue(stripedColor)),
            getContext().getResources().getColor(R.color.wp_Grey),
        };

        DrawableCompat.setTintList(rememberSwitch.getThumbDrawable(), new ColorStateList(states, thumbColors));
        DrawableCompat.setTintList(rememberSwitch.getTrackDrawable(), new ColorStateList(states, trackColors));

        if(AccessibilityUtil.isAccessibilityEnabled(getContext())){
            ViewCompat.setAccessibilityDelegate(rememberSwitch, new AccessibilityDelegateCompat(){
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    // Screen readers reach the switch after the selection view's subheader.
                    info.setTraversalAfter(selectionView.getLastTitleLabel());
                }
            });

            // Joining the switch's description and the explanatory text with a comma lets one
            // focus announce both.
            String descText = rememberSwitch.getContentDescription().toString() + "," + rememberDescription.getText().toString();
            rememberSwitch.setContentDescription(descText);
        }
    }

    @Override
    public void onPersonSelected(final IPEPerson person, View personView) {
        // Only a checked switch stores the choice; the animation and callbacks run either way.
        if(rememberSwitch.isChecked()){
            SelectedPersonUtil.setSelectedPerson(userContext, person);
        }

        // A fresh copy is animated because the tapped item is fading out inside the selection
        // view; hiding its name leaves only the image moving.
        View selectionContainer = LayoutInflater.from(getContext()).inflate(R.layout.wp_hmp_proxy_splash_screen_selection_item_view, null, false);
        ProxySplashScreenSelectionView.PersonItemHolder holder = new ProxySplashScreenSelectionView.PersonItemHolder(selectionContainer);
        holder.bindPerson(person);
        holder.hideNameLabel();

        // -2 is WRAP_CONTENT; animateSelection later overrides the width.
        LayoutParams params = new LayoutParams(-2, -2);
        // The copy starts exactly over the tapped view.
        int[] offset = computeOffset(this, personView);
        params.setMarginStart(offset[0]);
        params.topMargin = offset[1];

        addView(selectionContainer, params);
        animateSelection(person, personView, selectionContainer, holder.getPersonImage());

        final AlphaAnimation fadeSelectionOut = new AlphaAnimation(1, 0);
        // Disabling the switch stops the remember choice from changing after it has already been
        // applied.
        rememberSwitch.setEnabled(false);
        fadeSelectionOut.setDuration(250);
        fadeSelectionOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                rememberContainer.setVisibility(View.INVISIBLE);
            }
        });
        rememberContainer.startAnimation(fadeSelectionOut);
    }

    /**
     * Binds view for the current user
     * @param user The user to use as a base
     * @param callback The splash screen callback to use
     */
    public void setup(UserContext user, SplashCallback callback){
        userContext = user;
        this.callback = callback;

        refreshUi();
    }

    /**
     * Updates the current top margin to display the user patient selection
     */
    public void updateSelectionMargin(){
        // A top margin equal to the header height places the selection labels below the header.
        selectionView.setLabelTopMargin(getColumnWidth());
    }
}
