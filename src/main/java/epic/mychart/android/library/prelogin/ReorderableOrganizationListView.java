package epic.mychart.android.library.prelogin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.ItemRangeListener;
import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * A custom ListView replacement that allows for reordering.
 */
public class ReorderableOrganizationListView extends ListView
{
    private ItemRangeListener dragListener;
    private boolean editMode;
    private int draggedPosition;
    private int dragOffsetY;
    private int screenOffsetY;
    private boolean scrollingUp = false;
    private boolean scrollingDown = false;
    private int hoverPosition = 0;
    private ImageView dragImageView;
    /**
     * The id of the pointer that owns the drag. A value of 0 or more means a drag is in progress,
     * and a second touch-down is then ignored.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private final Handler handler = new Handler();
    private MotionEvent lastMotionEvent;
    private int dragPointerIndex;

    public ReorderableOrganizationListView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        draggedPosition = -1;
    }

    public ReorderableOrganizationListView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        draggedPosition = -1;
    }

    /**
     * Update the drag view wherever the touch moves.
     * @param touchPointerIndex The touch pointer index.
     * @param selectedEvent The selected motion event.
     * @param allowAutoScroll Whether this event is allowed to start the autoscroll.
     */
    private void updateDragView(int touchPointerIndex, MotionEvent selectedEvent, boolean allowAutoScroll)
    {
        if (dragImageView == null || activePointerId < 0 || selectedEvent == null || touchPointerIndex < 0)
        {
            return;
        }

        // Align the drag image with the touch event.
        WindowManager.LayoutParams mWindowParams = (WindowManager.LayoutParams) dragImageView.getLayoutParams();
        mWindowParams.x = 0;
        // Turns the list-local touch Y into a screen Y for the overlay window, keeping the grab
        // offset. Example: touch 300, offset 20, screen offset 150 gives 430.
        mWindowParams.y = Math.round(selectedEvent.getY(touchPointerIndex)) - dragOffsetY + screenOffsetY;
        WindowManager mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.updateViewLayout(dragImageView, mWindowParams);

        // See where the item is positioned among the other items.
        int targetPosition = computeTargetPosition(touchPointerIndex, selectedEvent);
        if (targetPosition != INVALID_POSITION)
        {
            dragListener.onPositionChanged(targetPosition);
        }

        // Auto-scroll calls pass true, so they do not restart or stop scrolling themselves. Only
        // real touch moves change the scroll state, with the top and bottom fifths acting as
        // edges.
        if (!allowAutoScroll){
            // Handles scrolling when an event is encountered.
            if (selectedEvent.getY(touchPointerIndex) < (getHeight() / 5))
            {
                startScrollUp();
            }
            else if (selectedEvent.getY(touchPointerIndex) > (4 * getHeight() / 5))
            {
                startScrollDown();
            }
            else
            {
                stopAutoScroll();
            }
        }
    }

    /**
     * Returns the drop target based on the position that the view was dropped at.
     * @param touchPointerIndex The touch pointer index.
     * @param selectedEvent The selected motion event.
     * @return The target at which the pointer index has dropped the view at, or else returns an invalid position if no such target is found.
     */
    private int computeTargetPosition(int touchPointerIndex, MotionEvent selectedEvent)
    {
        int x = Math.round(selectedEvent.getX(touchPointerIndex));
        int y = Math.round(selectedEvent.getY(touchPointerIndex));
        int newPosition = pointToPosition(x, y);

        // Fix the position if it gives us INVALID_POSITION.
        // This is a hack to work around the edges of items not being considered part of any item.
        if (newPosition == INVALID_POSITION)
        {
            if (y <= 0)
            {
                newPosition = getFirstVisiblePosition();
            }
            else if (y >= getHeight())
            {
                newPosition = getLastVisiblePosition();
            }
            else
            {
                // A touch on the gap between rows maps to no item. Trying 2 pixels higher catches
                // the row above the divider.
                newPosition = pointToPosition(x, y - 2);

                if (newPosition == INVALID_POSITION && hoverPosition >= 0)
                {
                    // Use the last available hover position if we still can't compute a target view.
                    newPosition = hoverPosition;
                }
            }
        }

        // In a branded app the first position cannot be a drop target
        if (MyChartManager.isBrandedApp() && newPosition == 0)
        {
            newPosition++;
        }

        int footerCount = getFooterViewsCount();
        // The last hover position should never be the footer hover spot for Add organization
        if (newPosition == getCount() - footerCount)
        {
            newPosition -= footerCount;
        }

        hoverPosition = newPosition;
        return newPosition;
    }

    // Scrolls the list by the specified number of pixels immediately.
    private boolean scrollListByPixels(int scrollPixelCount)
    {
        // Attempt to scroll the view below the top if possible.
        // This is scrolling accomplished by selecting the view below the top as the selected one.
        View topView = getChildAt(1);
        if (topView != null)
        {
            setSelectionFromTop(getFirstVisiblePosition() + 1, topView.getTop() - scrollPixelCount);
            return true;
        }
        return false;
    }

    private final Runnable autoScrollRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (scrollingUp)
            {
                if(!scrollListByPixels(-20))
                {
                    return;
                }
                updateDragView(dragPointerIndex, lastMotionEvent, true);
                // Repeats every 50 ms while scrolling, and moves the drag overlay so hovering
                // follows the new rows under the finger.
                handler.postDelayed(this, 50);
            }
            else if (scrollingDown)
            {
                if(!scrollListByPixels(20))
                {
                    return;
                }

                updateDragView(dragPointerIndex, lastMotionEvent, true);
                handler.postDelayed(this, 50);
            }
        }
    };

    /**
     * Begins the animation of the drag.
     * @param pointerIndex The relevant pointer index.
     * @param selectedEvent The selected motion event.
     * @param draggedView The dragged view that we are starting this action with.
     */
    private void startDrag(int pointerIndex, MotionEvent selectedEvent, View draggedView)
    {
        if (draggedView == null || !dragListener.isItemEnabled(draggedPosition))
        {
            return;
        }

        // First, calculate the difference between the user's touch and the view's top. This is used to keep the drag view consistently offset from the touch event.
        dragOffsetY = Math.round(selectedEvent.getY(pointerIndex)) - draggedView.getTop();

        // Calculate the offset between the raw screen Y and the Y within this view.
        screenOffsetY = Math.round(selectedEvent.getRawY() - selectedEvent.getY(pointerIndex));

        // Set the active pointer to the touch pointer.
        activePointerId = selectedEvent.getPointerId(0);

        // Set up the relevant parameters in order to start the drag.
        draggedView.setDrawingCacheEnabled(true);
        // The real row is hidden while its snapshot floats in a separate overlay window. stopDrag
        // makes it visible again.
        draggedView.setVisibility(View.INVISIBLE);
        Bitmap bitmap = draggedView.getDrawingCache();

        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        windowParams.gravity = Gravity.TOP;
        windowParams.x = 0;
        windowParams.y = Math.round(selectedEvent.getY()) - dragOffsetY + screenOffsetY;
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.format = PixelFormat.TRANSLUCENT;
        // The overlay must not take focus or touches, so events keep reaching this list.
        // FLAG_LAYOUT_NO_LIMITS lets it follow the finger past the window edges.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        Context context = getContext();
        dragImageView = new ImageView(context);
        dragImageView.setImageBitmap(bitmap);
        dragImageView.setImageAlpha(192);

        WindowManager mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.addView(dragImageView, windowParams);

        // Update the position.
        updateDragView(0, selectedEvent, false);
    }

    private void startScrollDown()
    {
        if (scrollingUp)
        {
            stopAutoScroll();
        }
        if (!scrollingDown)
        {
            scrollingDown = true;
            scrollingUp = false;
            handler.removeCallbacks(autoScrollRunnable);
            // One immediate jump of 30 pixels, then the repeating runnable takes over after 500
            // ms.
            handler.postDelayed(autoScrollRunnable, 500);
            scrollListByPixels(30);
        }
    }

    private void startScrollUp()
    {
        if (scrollingDown)
        {
            stopAutoScroll();
        }
        if (!scrollingUp)
        {
            scrollingUp = true;
            scrollingDown = false;
            handler.removeCallbacks(autoScrollRunnable);
            handler.postDelayed(autoScrollRunnable, 500);
            scrollListByPixels(-30);
        }
    }

    /**
     * Ends the drag of the view.
     * @param pointerIndex The pointer index.
     * @param selectedEvent The selected motion event.
     */
    private void stopDrag(int pointerIndex, MotionEvent selectedEvent)
    {
        stopAutoScroll();
        if (dragImageView != null)
        {
            // Switch back to the child view. If the first child is already visible, use the next one.
            int childIndex = hoverPosition - getFirstVisiblePosition();
            View draggedView = getChildAt(childIndex);
            // If the hovered slot is child 0 and that child is already visible, the hidden row is
            // taken to be the next child.
            if (childIndex == 0 && draggedView.getVisibility() == View.VISIBLE)
            {
                draggedView = getChildAt(1);
            }

            if (draggedView != null)
            {
                draggedView.setVisibility((View.VISIBLE));
            }

            int targetPosition = computeTargetPosition(pointerIndex, selectedEvent);
            // The drop target is worked out before hoverPosition is reset, because
            // computeTargetPosition may fall back on it.
            hoverPosition = 0;

            if (targetPosition != INVALID_POSITION)
            {
                dragListener.onRangeChanged(draggedPosition, targetPosition);
            }

            dragImageView.setVisibility(View.GONE);
            dragImageView.setImageBitmap(null);
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            // The overlay window must be removed. Otherwise the snapshot stays on screen after the
            // drag ends.
            windowManager.removeView(dragImageView);
            dragImageView = null;
        }
        // Resetting here allows the next ACTION_DOWN to start a new drag.
        activePointerId = MotionEvent.INVALID_POINTER_ID;
    }

    private void stopAutoScroll()
    {
        scrollingUp = false;
        scrollingDown = false;
        handler.removeCallbacks(autoScrollRunnable);
    }

    private void setLastMotionEvent(MotionEvent event)
    {
        if (lastMotionEvent != null)
        {
            lastMotionEvent.recycle();
        }
        lastMotionEvent = event == null ? null : MotionEvent.obtain(event);
    }

    /**
     * Handles the touch event.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent selectedEvent)
    {
        // Outside edit mode, or with no listener set, the view acts as a plain ListView.
        if (!editMode || dragListener == null)
        {
            return super.onTouchEvent(selectedEvent);
        }

        int action = selectedEvent.getActionMasked();
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
            {
                // A drag is already active, so a new press cannot start a second one.
                if (activePointerId >= 0)
                {
                    break;
                }
                final int touchCount = selectedEvent.getPointerCount();
                for (int index = 0; index < touchCount; index++)
                {
                    int touchX = Math.round(selectedEvent.getX(index));
                    int touchY = Math.round(selectedEvent.getY(index));

                    // Take the order of the organization.
                    draggedPosition = pointToPosition(touchX, touchY);
                    hoverPosition = draggedPosition;
                    if (draggedPosition != INVALID_POSITION)
                    {
                        View itemView = getChildAt(draggedPosition - getFirstVisiblePosition());
                        // Get the dragging view from the child view so we don't drag the whole item.
                        View draggableView = itemView.findViewById(R.id.ListItem_Draggable);
                        // Only a touch within the drag handle, or up to 5 pixels to its right,
                        // starts a drag. Other touches fall through to normal list handling.
                        if (draggableView != null && touchX < (draggableView.getRight() + 5))
                        {
                            // Kept so auto-scroll can replay the last touch position between real
                            // move events.
                            setLastMotionEvent(selectedEvent);
                            dragPointerIndex = index;
                            startDrag(index, selectedEvent, itemView);
                            return true;
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                int touchCount = selectedEvent.getPointerCount();
                for (int index = 0; index < touchCount; index++)
                {
                    if (selectedEvent.getPointerId(index) == activePointerId)
                    {
                        setLastMotionEvent(null);
                        dragPointerIndex = -1;
                        stopDrag(index, selectedEvent);
                        return true;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
            {
                int upIndex = selectedEvent.getActionIndex();
                if (selectedEvent.getPointerId(upIndex) == activePointerId)
                {
                    setLastMotionEvent(null);
                    dragPointerIndex = -1;
                    stopDrag(upIndex, selectedEvent);
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                int touchCount = selectedEvent.getPointerCount();
                for (int index = 0; index < touchCount; index++)
                {
                    if (selectedEvent.getPointerId(index) == activePointerId)
                    {
                        setLastMotionEvent(selectedEvent);
                        dragPointerIndex = index;
                        updateDragView(index, selectedEvent, false);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onTouchEvent(selectedEvent);
        }
        return super.onTouchEvent(selectedEvent);
    }

    // region Getters/Setters

    /**
     * Indicate whether edit mode is available.
     * @param editMode Whether edit mode is available.
     */
    public void setEditMode(boolean editMode)
    {
        this.editMode = editMode;
    }

    /**
     * Set the listener for the dragging
     * @param listener listener to notify
     */
    public void setOnDragListener(ItemRangeListener listener)
    {
        this.dragListener = listener;
    }

    //endregion
}
