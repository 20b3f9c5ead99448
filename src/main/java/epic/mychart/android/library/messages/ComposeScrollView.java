/*
 * A NestedScrollView that takes over a touch stream only when it would normally intercept and the
 * movement is mostly vertical, leaving horizontal pans to its children.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

/**
 * Modified NestedScrollView which only intercepts touch events for vertical pans
 */
public class ComposeScrollView extends NestedScrollView {
    private final GestureDetector gestureDetector;

    public ComposeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new ScrollGestureListener());
    }

    public ComposeScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gestureDetector = new GestureDetector(context, new ScrollGestureListener());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean parentStartsInterception = super.onInterceptTouchEvent(ev);

        // Because && stops early, the gesture detector sees an event only when the parent wants
        // it; onTouchEvent then reports the onScroll result.
        return parentStartsInterception && gestureDetector.onTouchEvent(ev);
    }

    class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Vertical wins only when strictly larger: distanceX 10 with distanceY 4 gives false.
            return Math.abs(distanceY) > Math.abs(distanceX);
        }
    }
}
