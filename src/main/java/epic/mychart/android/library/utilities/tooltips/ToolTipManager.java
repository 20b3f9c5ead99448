package epic.mychart.android.library.utilities.tooltips;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import java.util.HashMap;

/**
 * Process-wide singleton holding the tool tip checked states and the last dragged position of each
 * tool tip class, so positions survive the view being recreated.
 */
public class ToolTipManager {
    private static ToolTipManager instance = new ToolTipManager();

    /**
     * One flag per entry of getItemNames; the two arrays must stay the same length, since
     * setItemChecked indexes this array directly.
     */
    private boolean[] checkedItems = {false};
    private HashMap<Class<? extends ToolTipView>, Point> viewPositions = new HashMap<>();

    private ToolTipManager() {
    }

    /**
     * Returns the live array, not a copy, so the dialog's multi-choice list reads and reflects the
     * current state.
     */
    public static boolean[] getCheckedItems() {
        return instance.checkedItems;
    }

    /**
     * Sets the checked state of an item in the ToolTip popup list
     */
    /*package*/ static void setItemChecked(int index, boolean isChecked) {
        // An index outside the array throws ArrayIndexOutOfBoundsException; valid indexes run from
        // 0 to getItemNames().length - 1.
        instance.checkedItems[index] = isChecked;
    }

    public static void initialize(Activity activity) {
    }

    /*package*/ static CharSequence[] getItemNames() {
        // Order here must match checkedItems: entry 0 of this array is controlled by flag 0.
        return new CharSequence[]{"Web Session Manager"};
    }

    /**
     * A tool tip represents a piece of UI that contains actionable content associated with some portion
     * of an activity. It can be dragged around the screen, and its position is remembered per tool tip class.
     */
    public static abstract class ToolTipView extends FrameLayout implements LifecycleObserver {

        /**
         * Difference between the view's position and the finger's raw screen position at
         * ACTION_DOWN, kept so the view does not jump to the finger on move.
         */
        float dragOffsetX;
        float dragOffsetY;

        protected ToolTipView() {
            super(null);
        }

        /**
         * Moves the tool tip to the given position on the screen.
         *
         * @param x The x position to move the tool tip to.
         * @param y The y position to move the tool tip to.
         */
        private void moveTo(float x, float y) {
            // A zero-duration animation places the view immediately through the animation
            // framework rather than setting x and y directly.
            animate().x(x).y(y).setDuration(0).start();
        }

        /**
         * Moves the tooltip to its saved position, if one exists.
         */
        private void restorePosition() {
            // Positions are keyed by runtime class, so every instance of the same tool tip
            // subclass shares one saved position.
            Point savedPosition = instance.viewPositions.get(getClass());
            if (savedPosition != null) {
                moveTo(savedPosition.x, savedPosition.y);
            }
        }

        /**
         * Handles drag events to move the tooltip wherever the user would like it. Keeps track of
         * the tooltips offset by adding the difference in the original x/y coordinate position and
         * the raw (x, y) pixel position. Then updates the drags so that an MotionEvents.ACTION_MOVE
         * will keep the ToolTip in the same place as the finger/mouse that is interacting with it.
         *
         * @param event The touch event on the tool tip view.
         * @return A boolean value representing whether or not the event was consumed.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Example: view at x=100 touched at rawX=140 gives offset -40; a move to
                    // rawX=200 then places the view at 160.
                    dragOffsetX = getX() - event.getRawX();
                    dragOffsetY = getY() - event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float x = event.getRawX() + dragOffsetX;
                    float y = event.getRawY() + dragOffsetY;
                    moveTo(x, y);

                    // Remember where we are
                    instance.viewPositions.remove(getClass());
                    // Coordinates are truncated to int when saved, so a restored position can
                    // differ from the dragged one by under one pixel.
                    instance.viewPositions.put(getClass(), new Point((int)x, (int)y));
                    break;
                default:
                    // Only down and move are consumed; up, cancel and other actions go back to the
                    // caller.
                    return false; // we did not consume the event
            }

            return true;
        }

        /**
         * Inflates and adds the layout to th tool-tip view, and prepares the layouts positioning for
         * initial display.
         *
         * @param layoutResource The layout resource ID for the custom view you would like to add.
         */
        protected void setLayout(int layoutResource) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the layout's own root layout params are dropped and
            // replaced by the wrap-content params below.
            View child = inflater.inflate(layoutResource, null, false);

            /**
             * Create the original view. The view will be the size of its wrapped content.
             */
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // add the child view to the frame
            addView(child, params);

            // restore the position if possible
            restorePosition();
        }

        /**
         * Restores the saved position of the {@link ToolTipView} when its lifecycle resumes.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public void startCamera() {
            // Reapplies the shared saved position on resume, picking up drags made by another
            // instance of the same class meanwhile.
            restorePosition();
        }

        /**
         * Called when the lifecycle the {@link ToolTipView} observes is destroyed.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestory() {
        }
    }
}
