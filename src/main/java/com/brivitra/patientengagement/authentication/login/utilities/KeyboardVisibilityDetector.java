package com.brivitra.patientengagement.authentication.login.utilities;

import android.graphics.Rect;
import android.view.View;

public class KeyboardVisibilityDetector {

    /**
     * Receives  keyboard visibility events.
     */
    public interface OnKeyboardVisibilityListener {
        void onKeyboardVisibilityChanged(boolean isVisible);
    }

    private OnKeyboardVisibilityListener listener;
    private boolean keyboardVisible = false;

    /**
     * Constructor that initializes the layout change listener on the provided root view.
     *
     * @param rootView The root view of the activity or fragment to monitor.
     * @param listener The callback to receive keyboard visibility changes.
     */
    public KeyboardVisibilityDetector(final View rootView, OnKeyboardVisibilityListener listener) {
        this.listener = listener;
        // Runs on every global layout pass. The visible flag makes the listener fire only when the
        // state actually changes.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect rect = new Rect();
            rootView.getWindowVisibleDisplayFrame(rect);
            int screenHeight = rootView.getRootView().getHeight();
            int keypadHeight = screenHeight - rect.bottom;
            // The keyboard counts as shown when the hidden strip below the visible frame exceeds
            // 15% of the root height. For example, 2000 px high with rect.bottom 1200 gives 800 >
            // 300.
            if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                // Keyboard is opened
                if (!keyboardVisible) {
                    keyboardVisible = true;
                    if (listener != null) {
                        listener.onKeyboardVisibilityChanged(true);
                    }
                }
            } else {
                // Keyboard is closed
                if (keyboardVisible) {
                    keyboardVisible = false;
                    if (listener != null) {
                        listener.onKeyboardVisibilityChanged(false);
                    }
                }
            }
        });
    }

}
