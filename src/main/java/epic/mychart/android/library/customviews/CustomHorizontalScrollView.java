/*
 * Extends a horizontal scroll view so that one optional listener receives every scroll offset
 * change. The listener is called before the superclass handles the change.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import epic.mychart.android.library.custominterfaces.ScrollChangedListener;

/**
 * Custom HorizontalScrollView implementation that simply adds a scrollListener interface.
 *
 */
public class CustomHorizontalScrollView extends HorizontalScrollView {

    private ScrollChangedListener scrollChangedListener;

    public CustomHorizontalScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomHorizontalScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Notifies the listener when the scrollview is scrolled.
     */
    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        // Null is allowed and simply means no one is notified.
        if (scrollChangedListener != null) {
            scrollChangedListener.onScrollChanged(x, y, oldX, oldY);
        }
        super.onScrollChanged(x, y, oldX, oldY);
    }

    public void setOnScrollChangedListener(ScrollChangedListener listener) {
        // Only one listener is kept; setting another replaces it, and passing null stops
        // notifications.
        scrollChangedListener = listener;
    }
}
