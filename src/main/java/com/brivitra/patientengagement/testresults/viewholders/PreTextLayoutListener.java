/*
 * Runs after each layout pass of the header text. When the text is ellipsized, it shows the
 * show-more button and makes both the text and the button open the full text. Otherwise it hides
 * the button and clears both click handlers. It keeps the holder, the list listener and the text
 * so that the click handler can reach them.
 */
package com.brivitra.patientengagement.testresults.viewholders;

import android.view.View;
import android.view.ViewTreeObserver;

import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.testresults.listeners.TestResultListener;

class PreTextLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final PreTextViewHolder holder;
    final TestResultListener listener;
    final String text;

    PreTextLayoutListener(PreTextViewHolder holder, TestResultListener listener, String text) {
        this.holder = holder;
        this.listener = listener;
        this.text = text;
    }

    @Override
    public void onGlobalLayout() {
        if (UiUtil.isEllipsized(holder.preText)) {
            holder.showMoreButton.setVisibility(View.VISIBLE);
            // A new click handler is made on each pass and shares this object's listener and text.
            PreTextShowMoreClickListener listener = new PreTextShowMoreClickListener(this);
            holder.preText.setOnClickListener(listener);
            holder.showMoreButton.setOnClickListener(listener);
        } else {
            holder.showMoreButton.setVisibility(View.GONE);
            holder.preText.setOnClickListener(null);
            holder.showMoreButton.setOnClickListener(null);
        }

    }
}
