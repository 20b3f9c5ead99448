package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A <code>ViewPager</code> that can be set to lock.  When set to lock, the user cannot swipe pages.
 *
 */
public class LockingViewPager extends androidx.viewpager.widget.ViewPager {
    private boolean locked = false;

    /**
     * Initializes the view pager
     * @param context The context to use
     * @param attrs the set of attributes
     */
    public LockingViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Gets whether this ViewPager is locked.
     */
    public boolean isLocked() {
        return this.locked;
    }

    @Override
    public boolean canScrollHorizontally(final int direction) {
        // When locked, horizontal scrolling in either direction is reported as impossible.
        if (this.isLocked()) {
            return false;
        } else {
            return super.canScrollHorizontally(direction);
        }
    }

    /**
     * {@inheritDoc}
     *
     * Overrides so that touch interception is disabled when the viewpager is locked.
     */
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        // While locked, touches are not intercepted, so child views still receive them.
        return !this.isLocked() && super.onInterceptTouchEvent(event);
    }

    /**
     * {@inheritDoc}
     *
     * Overrides so that any touch events are ignored when the viewpager is locked.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // While locked, the pager consumes no touches, so swiping cannot change pages.
        return !this.isLocked() && super.onTouchEvent(event);
    }

    /**
     * If true, then this view pager is locked.  If false, then it isn't.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
