/*
 * Turns raw touches on a RecyclerView into item callbacks. onInterceptTouchEvent feeds each event
 * to a GestureDetector and reports a click when the detector recognizes a tap, while the
 * detector's own callbacks report long presses and show presses. Each callback gets the child view
 * under the touch and its adapter position. Interception always returns false, so the RecyclerView
 * keeps its normal handling.
 */
package epic.mychart.android.library.customobjects;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.custominterfaces.ViewClickListener;

// Touch detection for recycler view items.
// Single taps, long presses and show presses on a child view are reported to the ViewClickListener
// together with the child's position.

public class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {
    private ViewClickListener itemListener;
    private GestureDetector gestureDetector;

    public RecyclerItemTouchListener(Context context, final RecyclerView recyclerView, final ViewClickListener listener) {

        itemListener = listener;

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                // Returning true makes gestureDetector.onTouchEvent return true for the up event
                // of a tap, which is what triggers onItemClick in onInterceptTouchEvent.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {
                // A press on empty space between items finds no child, so no callback fires.
                View presentChild = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
                ViewClickListener localListener;
                if (presentChild != null && (localListener = listener) != null) {
                    localListener.onItemLongClick(presentChild, recyclerView.getChildAdapterPosition(presentChild));
                }
            }

            @Override
            public void onShowPress(MotionEvent motionEvent) {

                View view = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
                ViewClickListener localListener;
                if (view != null && (localListener = listener) != null) {
                    // A show press is reported through onItemSwipe with the same view and position
                    // arguments as the other callbacks.
                    localListener.onItemSwipe(view, recyclerView.getChildAdapterPosition(view));
                }

            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent motionEvent) {
        View child = view.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
        // the primary use of this class is for simple taps; other gestures are handled by the gesture detector
        if (child != null && itemListener != null && gestureDetector.onTouchEvent(motionEvent))
            itemListener.onItemClick(child, view.getChildAdapterPosition(child));

        // Returning false never claims the gesture, so this class's onTouchEvent is not called and
        // the RecyclerView scrolls as usual.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {

    }
}
