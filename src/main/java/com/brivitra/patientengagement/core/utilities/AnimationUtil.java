package com.brivitra.patientengagement.core.utilities;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;

import com.brivitra.patientengagement.core.R;

/**
 * Contains methods which create and execute various animations within the app.
 */
public final class AnimationUtil {


    private AnimationUtil() {}

    /**
     * Colors the supplied solid color background drawable with the supplied color.
     * @param backgroundDrawable The drawable to animate. (ColorDrawable)
     * @param currentAnimator An existing animation. If parameter specified does not reference a null object, it will be cancelled.
     * @param endColor The color to which the background should fade.
     * @param duration The duration of the animation in milliseconds.
     * @return The ObjectAnimator that was executed.
     */
    public static ObjectAnimator animateColor(ColorDrawable backgroundDrawable, ObjectAnimator currentAnimator, int endColor, long duration) {
        // Cancels only the old animator. The new one is returned without being started, so the
        // caller must call start().
        if(currentAnimator != null && currentAnimator.isRunning()) currentAnimator.cancel();

        // The property name "Color" maps to ColorDrawable.setColor. ArgbEvaluator blends each
        // channel, where plain int interpolation would give wrong intermediate colors.
        ObjectAnimator backgroundAnimator = ObjectAnimator.ofInt(backgroundDrawable, "Color", endColor);
        backgroundAnimator.setDuration(duration);
        backgroundAnimator.setEvaluator(new ArgbEvaluator());
        return backgroundAnimator;
    }

    /**
     * Fades in a view from transparency to full opacity.
     * @param context context for lookup of animations.
     * @param view the view to fade.
     * @param startOffset the start time of the animation.
     */
    public static void fadeIn(final Context context, final View view, final long startOffset) {
        // Clickability changes at once, not when the fade finishes.
        view.setClickable(true);
        startAnimation(context, view, startOffset, new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // Clearing the tag once the fade begins allows the next request to be judged by
                // visibility alone.
                view.setVisibility(View.VISIBLE);
                view.setTag(R.id.wp_ViewTagAnimationRes, null);
            }
        }, R.anim.wp_appear, View.VISIBLE);
    }

    /**
     * Fades out a view from full opacity to transparency.
     * @param context context for lookup of animations.
     * @param view the view to fade.
     * @param startOffset the start time of the animation.
     */
    public static void fadeOut(final Context context, final View view, final long startOffset) {
        // Stops taps at once, even though the view stays visible until the fade ends.
        view.setClickable(false);
        startAnimation(context, view, startOffset, new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Hide the view after the fade out animation is complete.
                view.setVisibility(View.INVISIBLE);
                // Clears the tag so that a later fadeIn decides only from visibility.
                view.setTag(R.id.wp_ViewTagAnimationRes, null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        }, R.anim.wp_disappear, View.INVISIBLE);
    }

    /**
     * Starts an animation on a view, if it is not already animating.
     * @param context context for lookup of animations.
     * @param view The view to animate.
     * @param startOffsetTime The start time of the animation in milliseconds.
     * @param listener A listener for callbacks when animation events occur.
     * @param animationResource The resource id of the animation.
     * @param viewVisibility The desired visibility of the view. Animation is only started if
     *                       this value is different to that of the view (unless the view's animation
     *                       is different to the animation that was previously started).
     */
    private static void startAnimation(Context context, View view, long startOffsetTime, AnimationListener listener, int animationResource, int viewVisibility) {
        Animation viewAnimation = view.getAnimation();

        // If an animation has previously been started on this view, get the resource id value.
        Integer animationResTag = (Integer)view.getTag(R.id.wp_ViewTagAnimationRes);

        // The animation runs if the view is not animating and its visibility differs from
        // the specified viewVisibility.
        boolean animationPreviouslyExecuted = ((viewAnimation == null || viewAnimation.hasEnded()) &&
                view.getVisibility() != viewVisibility);

        // A tag holding a different resource means the opposite fade is pending or running, so
        // this one replaces it even mid-animation.
        if(animationPreviouslyExecuted || (animationResTag != null && !animationResTag.equals(animationResource))) {
            Animation animation = AnimationUtils.loadAnimation(context, animationResource);
            animation.setAnimationListener(listener);
            view.clearAnimation();
            view.setTag(R.id.wp_ViewTagAnimationRes, animationResource);
            // startOffsetTime is passed to setStartTime as an absolute animation start time.
            animation.setStartTime(startOffsetTime);
            view.setAnimation(animation);
        }
    }
}
