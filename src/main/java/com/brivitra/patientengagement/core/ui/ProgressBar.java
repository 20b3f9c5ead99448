/*
 * Shows a horizontal bar whose filled part is sized by layout weights and animates between
 * fractions from 0 to 1. The constructor inflates a layout and pairs the progress view with a
 * filler view in a wrapper whose setWeight keeps their weights summing to 1. An ObjectAnimator
 * drives that setter by name. Colors go onto mutated GradientDrawable backgrounds, and the
 * background shows a half-transparent empty color when the fraction is 0.
 */
package com.brivitra.patientengagement.core.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Keep;
import androidx.core.content.res.ResourcesCompat;

import com.brivitra.patientengagement.core.R;

public class ProgressBar extends FrameLayout {

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.wp_progress_bar_layout, this);

        completionView = findViewById(R.id.wp_progress_bar_progress_view);
        // Throws IllegalArgumentException if either view is not laid out by a LinearLayout.
        weightWrapper = new ViewWeightAnimationWrapper(completionView,findViewById(R.id.wp_progress_bar_filler_view));
        backgroundView = findViewById(R.id.wp_progress_bar_background_view);

        backgroundView.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.wp_progress_bar, null ));
        completionView.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.wp_progress_bar, null ));

        percentage = 0;
    }

    private class ViewWeightAnimationWrapper {
        private View progressView;
        private View fillerView;

        public ViewWeightAnimationWrapper(View progressView, View fillerView) {
            if (!(progressView.getLayoutParams() instanceof LinearLayout.LayoutParams) || !(fillerView.getLayoutParams() instanceof LinearLayout.LayoutParams)) {
                throw new IllegalArgumentException("The view should have LinearLayout as a parent");
            }

            this.progressView = progressView;
            this.fillerView = fillerView;
        }

        public float getWeight() {
            return ((LinearLayout.LayoutParams) progressView.getLayoutParams()).weight;
        }

        @Keep
        public void setWeight(float weight) {
            LinearLayout.LayoutParams progressViewLp = (LinearLayout.LayoutParams) progressView.getLayoutParams();
            LinearLayout.LayoutParams fillerViewLp = (LinearLayout.LayoutParams) fillerView.getLayoutParams();

            // An unchanged weight returns early so that no layout pass is requested.
            if (progressViewLp.weight == weight) {
                return;
            }

            progressViewLp.weight = weight;
            // For example, 0.3 gives the progress view weight 0.3 and the filler 0.7, so 30% of
            // the row is filled.
            fillerViewLp.weight = 1.0f - weight;

            // New weights take effect only after the parent LinearLayout lays out again.
            progressView.getParent().requestLayout();
        }
    }

    private View backgroundView;
    private View completionView;
    private ViewWeightAnimationWrapper weightWrapper;

    private float percentage;

    private int backgroundBarColor = Color.rgb(0, 128, 255);
    private int completionBarColor = Color.rgb(0, 128, 255);
    private int emptyBarColor = Color.rgb(196, 196, 196);

    private void updateColors() {
        // mutate gives this view its own drawable state, so recoloring leaves other drawables from
        // the same resource unchanged; the casts require the resource to be a GradientDrawable.
        GradientDrawable completionDrawable = (GradientDrawable)completionView.getBackground().mutate();
        GradientDrawable backgroundDrawable = (GradientDrawable)backgroundView.getBackground().mutate();

        completionDrawable.setColor(completionBarColor);
        // At 0 the background uses the empty color at alpha 128 of 255; any other fraction uses
        // the background color fully opaque.
        if (percentage == 0) {
            backgroundDrawable.setColor(emptyBarColor);
            backgroundDrawable.setAlpha(128);
        } else {
            backgroundDrawable.setColor(backgroundBarColor);
            backgroundDrawable.setAlpha(255);
        }
    }

    public void animateToPercentage() {
        AnimatorSet animatorSet = new AnimatorSet();
        // Starts from the weight the bar has at the moment of the call.
        ObjectAnimator objectAnimator =  ObjectAnimator.ofFloat(weightWrapper, "weight", weightWrapper.getWeight(), percentage);

        // A full bar animates in 300 ms, and any other target in 500 ms.
        if(percentage == 1) {
            objectAnimator.setDuration(300);
            animatorSet.play(objectAnimator);
            animatorSet.start();
            Log.e("AnimationStarted", String.valueOf(percentage));
        }
        else {
            objectAnimator.setDuration(500);
            objectAnimator.start();
            Log.e("AnimationStarted", String.valueOf(percentage));
        }

        // Colors switch as soon as this is called, not when the animation ends.
        updateColors();
    }

    /**
     * Sets the color the background is dislayed when the completion bar does not reach to it.
     * @param backgroundBarColor the color of the background
     */
    public void setBackgroundBarColor(int backgroundBarColor) {
        this.backgroundBarColor = backgroundBarColor;
        updateColors();
    }

    /**
     * Sets the color of the completion bar.  This is what represents the percentage completed.
     * @param completionBarColor the color of the completion bar
     */
    public void setCompletionBarColor(int completionBarColor) {
        this.completionBarColor = completionBarColor;
        updateColors();
    }

    /**
     * Sets the percentage of completion of the bar on a scale of 0 to 1.
     * @param percentage the percentage
     */
    public void setCompletionPercentage(float percentage) {
        // Clamps to 0..1, so NaN and negatives become 0 and, for example, 1.4 becomes 1; every
        // call then starts an animation.
        if (Double.isNaN(percentage) || percentage < 0.0f) {
            this.percentage = 0.0f;
        } else if (percentage > 1.0f) {
            this.percentage = 1.0f;
        } else {
            this.percentage = percentage;
        }
        animateToPercentage();
    }

    /**
     * Sets the color of the background when the completion bar is 0
     * @param emptyBarColor the color of the background at 0
     */
    public void setEmptyBarColor(int emptyBarColor){
        this.emptyBarColor = emptyBarColor;
        updateColors();
    }
}
