/*
 * Passes taps on the header text or its button to onShowMoreClick with the full header text. It
 * does nothing when no listener was given.
 */
package com.brivitra.patientengagement.testresults.viewholders;

import android.view.View;

class PreTextShowMoreClickListener implements View.OnClickListener {

    PreTextShowMoreClickListener(PreTextLayoutListener listener) {
        this.layoutListener = listener;
    }

    @Override
    public void onClick(View view) {
        if (layoutListener.listener != null) {
            layoutListener.listener.onShowMoreClick(layoutListener.text);
        }
    }

    final PreTextLayoutListener layoutListener;
}
