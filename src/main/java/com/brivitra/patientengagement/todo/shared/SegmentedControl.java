/*
 * Draws a row of text segments with exactly one highlighted, and reports a change of selection to
 * a SegmentListener. setSegments builds the segments once, using the tint, off colour and text
 * size set beforehand. enableTouch must be called after setSegments so that touches on each
 * segment reach onTouch, which calls setSelection; that recolours every segment and calls the
 * handler when the index changes. The handler must be set before the selection first changes.
 */
package com.brivitra.patientengagement.todo.shared;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.brivitra.patientengagement.todo.R;

import java.util.ArrayList;
import java.util.List;

public class SegmentedControl extends LinearLayout implements View.OnTouchListener {
    private List<SegmentTextView> segments;
    /**
     * Passed to setTextSize(float), so it is in scaled pixels.
     */
    private int textSize = 14;
    /**
     * Used as the border, the selected background and the unselected text colour.
     */
    private int tintColor = Color.rgb(0, 128, 255);
    private int offColor = Color.rgb(233, 233, 233);
    private int selection = 0;
    private SegmentListener handler;

    public SegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        segments = new ArrayList<>();
    }

    /**
     * Resets every segment to the unselected look, then inverts the colours of the chosen one. An
     * index outside the list throws.
     */
    private void updateSegmentColors(int selected) {
        for (TextView segment : segments) {
            GradientDrawable backgroundShape = (GradientDrawable) segment.getBackground();
            backgroundShape.setColor(offColor);
            segment.setTextColor(tintColor);
        }
        TextView selectedView = segments.get(selected);
        GradientDrawable backgroundShape = (GradientDrawable) selectedView.getBackground();
        backgroundShape.setColor(tintColor);
        selectedView.setTextColor(offColor);
    }

    /**
     * Creates a segment for each label
     *
     * @param labels
     */
    public void setSegments(List<String> labels) {
        // Later calls are ignored once segments exist, so changes to colours or text size
        // afterwards do not affect the borders.
        if (segments.size() != 0) {
            // Segments can only be set once.
            return;
        }

        // Fewer than two labels creates nothing, leaving the control empty.
        if (labels.size() < 2) {
            return;
        }

        int index = 0;
        for (String label : labels) {
            // Create textview
            TextView tv = new SegmentTextView(getContext());
            Configuration config = getContext().getResources().getConfiguration();
            LayoutParams params;

            // Layout parameters
            params = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
            // Negative side margins overlap each segment's border with its neighbours, so adjacent
            // borders are not drawn double.
            params.setMargins(-2, 0, -2, 0);

            // Text view properties
            tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            // Padding is in raw pixels, not dp.
            tv.setPadding(0, 15, 0, 15);
            tv.setTextSize(textSize);
            tv.setText(label);
            tv.setTextColor(tintColor);

            // Background
            Drawable drawable;
            if (index == 0) { // First segment
                // In right-to-left layouts the first segment sits on the right, so the end-shaped
                // drawables are swapped to keep the rounded ends on the outer edges.
                if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.wp_segmented_control_right_segment, null);
                } else {
                    drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.wp_segmented_control_left_segment, null);
                }
            } else if (index == labels.size() - 1) { // Last segment
                if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.wp_segmented_control_left_segment, null);
                } else {
                    drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.wp_segmented_control_right_segment, null);
                }
            } else { // Middle segment
                drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.wp_segmented_control_mid_segment, null);
            }

            // Set up textview
            tv.setLayoutParams(params);
            tv.setBackground(drawable);

            // Set up drawable
            GradientDrawable backgroundShape = (GradientDrawable) tv.getBackground();
            // Border width is 4 px.
            backgroundShape.setStroke(4, tintColor);
            // Only the segment at the current selection, index 0 by default, starts highlighted.
            if (index == selection) { // Check selection status
                backgroundShape.setColor(tintColor);
                tv.setTextColor(offColor);
            }

            // Add to layout
            addView(tv);
            tv.setFocusable(true);
            segments.add((SegmentTextView) tv);

            index++;
        }
    }

    // Disable touch interactions with the view
    public void disableTouch() {
        // Removes the listener from the container and from every segment.
        setOnTouchListener(null);
        for (SegmentTextView tv : segments) {
            tv.setOnTouchListener(null);
        }
    }

    // Enable touch interactions with the view
    public void enableTouch() {
        setOnTouchListener(this);
        for (SegmentTextView tv : segments) {
            tv.setOnTouchListener(this);
        }
    }

    /**
     * Retrieves the current selection
     *
     * @return the currently selected segment
     */
    public int getSelection() {
        return selection;
    }

    // region OnTouchListener
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Any touch event on a segment, not only a release, selects it and consumes the event;
        // touches on the container itself return false.
        performClick();
        int index = 0;
        for (View v : segments) {
            if (v == view) {
                setSelection(index);
                v.performClick();
                return true;
            }
            index++;
        }
        return false;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
    // endregion

    public interface SegmentListener {
        void onSegmentSelected(int newSelection);
    }

    /**
     * Assigns a handler
     *
     * @param handler
     */
    public void setHandler(SegmentListener handler) {
        this.handler = handler;
    }

    /**
     * Sets the NOT selected color
     *
     * @param color color
     */
    public void setOffColor(int color) {
        offColor = color;
    }

    /**
     * Updates the selected segment
     *
     * @param segment
     */
    public void setSelection(int segment) {
        // Recolours even when the index is unchanged, but the handler is called only on a real
        // change.
        updateSegmentColors(segment);
        if (selection != segment) {
            handler.onSegmentSelected(segment);
        }
        selection = segment;
    }

    /**
     * Sets the textsize
     *
     * @param size
     */
    public void setTextSize(int size) {
        textSize = size;
    }

    /**
     * Sets the tint color
     *
     * @param color color
     */
    public void setTintColor(int color) {
        tintColor = color;
    }

    /**
     * Segment view that runs its click listener on every touch event and returns whether one ran.
     */
    private class SegmentTextView extends AppCompatTextView {
        public SegmentTextView(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
            return callOnClick();
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }
}
