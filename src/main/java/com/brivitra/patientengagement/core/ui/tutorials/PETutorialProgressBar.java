package com.brivitra.patientengagement.core.ui.tutorials;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.utilities.UiUtil;

/**
 * Custom view for the little circles of progress in the tutorials
 */
public class PETutorialProgressBar extends LinearLayout {

    /**
     * -1 until the first setSelection, so any first index is applied.
     */
    private int selectedIndex = -1;

    public PETutorialProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void updateContentDescription() {
        Context context = getContext();
        if(context != null) {
            setContentDescription(context.getString(
                    R.string.wp_core_tutorials_progress_accessibility_label,
                    selectedIndex + 1, getChildCount()));
        }
    }

    public int getSelection() {
        return selectedIndex;
    }

    /**
     * Selects one element at the given index, and disables all others.
     * @param index the index of the element to select
     */
    public void setSelection(int index) {
        // Re-selecting the current index skips the loop and the accessibility update.
        if(index == selectedIndex) {
            return;
        }

        // Negative indices clamp to 0; with no children, nothing is selected.
        if (index < 0) {
            setSelection(0);
            return;
        }
        if (index >= getChildCount()) {
            if (getChildCount() == 0) {
                return;
            }
            setSelection(getChildCount()-1); // If for some reason we're being asked to move past the end
            return;
        }
        selectedIndex = index;

        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
        }

        updateContentDescription();
    }

    /**
     * Resizes the progress bar to the given size
     * @param size the new number of elements
     */
    public void setSize(int size) {
        // Old dots are removed even if no inflater is available, leaving the bar empty.
        removeAllViews();
        selectedIndex = -1;

        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }
        for (int i = 0; i < size; i++) {
            RelativeLayout container = new RelativeLayout(getContext());
            // Each dot sits centered in a 24 dp square cell.
            ViewGroup.LayoutParams layoutParams = new LayoutParams((int) UiUtil.dpToPx(getContext(), 24.f), (int) UiUtil.dpToPx(getContext(), 24.f));
            container.setLayoutParams(layoutParams);
            container.setTag(i);
            container.setGravity(Gravity.CENTER);
            View v = inflater.inflate(R.layout.wp_tutorial_progress_dot, container, false);
            container.addView(v);
            addView(container);
        }
    }

    public PETutorialProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(HORIZONTAL);
        setFocusable(true);
    }
}
