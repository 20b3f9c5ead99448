package com.brivitra.patientengagement.core.ui.stickyheader;

import android.graphics.Canvas;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;

/**
 * Draws the sticky header of the topmost section and reports it for click management.
 */
public class StickyHeaderItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * When this is null every draw pass does nothing.
     */
    private IStickyHeaderDelegate delegate;

    StickyHeaderItemDecoration(IStickyHeaderDelegate delegate) {
        this.delegate = delegate;
    }

    private void drawHeader(Canvas c, View header, int sectionIndex) {
        c.save();
        c.translate(0, 0);
        header.draw(c);
        c.restore();

        // Header is fully visible here.  Update click management logic.
        if (delegate != null) {
            // The whole header height is reported as its touch area.
            delegate.updateHeaderState(sectionIndex, header.getHeight(), header);
        }
    }

    /**
     * Lookup the view and provide a view ready for binding, measuring, and drawing.
     */
    private View createHeader(int sectionIndex, RecyclerView parent) {
        View header;

        if (delegate != null) {
            // Get the header view for the section
            header = delegate.getHeaderView(parent.getContext(), sectionIndex);

            // If the header is invalid, don't even try!
            if (header == null) {
                return null;
            }

            delegate.bindHeaderView(header, sectionIndex);
        } else {
            header = null;
        }

        return header;
    }

    /**
     * Identify the next header that is likely to push this header off.  Checks all child views
     * and returns the topmost one that belongs to a later section.
     */
    private View findNextHeader(RecyclerView parent, int sectionIndex) {
        if (delegate == null) {
            return null;
        }

        View result = null;

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int index = parent.getChildAdapterPosition(child);
            if (index == RecyclerView.NO_POSITION) {
                continue;
            }

            int itemSection = delegate.getHeaderPosition(index);
            // NO_POSITION is excluded, and only strictly later sections can push the current
            // header.
            if (itemSection != RecyclerView.NO_POSITION && itemSection > sectionIndex) {
                // Keep the child that is highest on screen.
                if (result == null || child.getTop() < result.getTop()) {
                    result = child;
                }
            }
        }

        return result;
    }

    /**
     * Determine which view is at the top.  This only captures exact values at the top.  If the
     * header is partially obscured by the overlay, it will not be detected.  All other views are
     * irrelevant because they are below the current view.
     */
    private View findStickyChild(RecyclerView parent) {
        View stickyChild = null;

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // This takes the first child in child order that crosses y=0 or starts exactly there.
            // Example: top -10 and bottom 40 qualify; top -40 and bottom 0 do not.
            if (child.getTop() <= 0 && child.getBottom() > 0) {
                stickyChild = child;

                break;
            }
        }

        return stickyChild;
    }

    private void measureHeader(RecyclerView parent, View header) {
        int recyclerViewWidthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        // An UNSPECIFIED height lets the header take its own wrap_content height whatever the list
        // height is.
        int recyclerViewHeightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        // The header is drawn manually rather than added to the list, so it may have no layout
        // params.
        if (header.getLayoutParams() == null) {
            header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        int childWidth = ViewGroup.getChildMeasureSpec(recyclerViewWidthSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(), header.getLayoutParams().width);
        int childHeight = ViewGroup.getChildMeasureSpec(recyclerViewHeightSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(), header.getLayoutParams().height);

        // The header does not inherit a direction from the list, so the direction is set on every
        // measure.
        header.setLayoutDirection(header.getContext().getResources().getBoolean(R.bool.wp_is_right_to_left) ?
                View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

        header.measure(childWidth, childHeight);
        // Laid out at the origin. The draw position comes only from canvas translation.
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
    }

    private void drawPushedHeader(Canvas c, View header, View next, int sectionIndex) {
        // Example: a header 60 tall with the next header's top at 40 gives -20, drawing the header
        // 20 pixels above the top edge.
        int translateY = next.getTop() - header.getHeight();

        c.save();
        c.translate(0, translateY);

        header.draw(c);

        c.restore();

        // Header is being pushed here.  Update click management logic.
        if (delegate != null) {
            delegate.updateHeaderState(sectionIndex,
                    header.getHeight() + translateY, header);
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);

        if (this.delegate == null) {
            return;
        }

        // Find first child with top <= 0 and bottom > 0. This way,
        // partially visible views that have bottom < 0 are ignored so that we don't skip
        // a header in the transition. bottom == 0 case means that the top view is completely
        // at the top of the canvas.
        View topChild = findStickyChild(parent);

        // If a view was not found, the header is reset.
        if (topChild == null) {
            this.delegate.resetHeader();

            return;
        }

        // Get the adapter position of the referenced child
        int topIndex = parent.getChildAdapterPosition(topChild);
        if (topIndex == RecyclerView.NO_POSITION) {
            this.delegate.resetHeader();

            return;
        }

        // No sticky header below Android O when accessibility is enabled
        if (AccessibilityUtil.isAccessibilityEnabled(parent.getContext()) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            this.delegate.resetHeader();

            return;
        }

        // Get the section in which the item belongs based on the child position in the recyclerview.
        int section = this.delegate.getHeaderPosition(topIndex);
        if (section == RecyclerView.NO_POSITION) {
            this.delegate.resetHeader();

            return;
        }

        // No need to draw a header view if the section has no header
        if (!this.delegate.isStickyPosition(section)) {
            this.delegate.resetHeader();

            return;
        }

        View currentHeader = createHeader(section, parent);
        if (currentHeader == null) {
            this.delegate.resetHeader();

            return;
        }

        measureHeader(parent, currentHeader);

        // Identify the offset of the next header. Use this information to know when to translate
        // the existing header because it is about to be pushed off (view.bottom > otherView.top).
        View nextHeader = findNextHeader(parent, section);

        if (nextHeader == null) {
            drawHeader(canvas, currentHeader, section);
            return;
        }

        // The header is laid out at y=0, so its bottom equals its height. It is pushed once the
        // next section's top child starts higher than that.
        boolean headerIsBeingPushed = currentHeader.getBottom() > nextHeader.getTop();
        if (headerIsBeingPushed) {
            drawPushedHeader(canvas, currentHeader, nextHeader, section);
        } else {
            drawHeader(canvas, currentHeader, section);
        }
    }
}
