package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

/**
 * Contains methods which invoke various accessibility related functionality within the app. Note
 * that this class will have no effect unless TalkBack or a similar accessibility service is
 * enabled.
 */
public final class AccessibilityUtil {

    private AccessibilityUtil() {}

    /**
     * Announces the content description of the provided resource.
     * @param context The context to use for the announcement.
     * @param resourceId The id of the string resource.
     */
    public static void announceResource(Context context, int resourceId) {
        announce(context, context.getString(resourceId));
    }

    /**
     * Announces the content description of the provided message.
     * @param context The context to use for the announcement.
     * @param msg The content description.
     */
    public static void announce(Context context, String msg) {
        // A null message is dropped rather than added to the event text, and nothing is sent when
        // no accessibility service is enabled.
        if(isAccessibilityEnabled(context) && msg != null) {
            AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            e.getText().add(msg);
            ((AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE)).sendAccessibilityEvent(e);
        }
    }

    /**
     * @param context The context for which accessibility is to be determined.
     * @return true if accessibility is enabled, false otherwise.
     */
    public static boolean isAccessibilityEnabled(Context context) {
        // A null context counts as accessibility being off, so the announce methods do nothing.
        if(context == null) {
            return false;
        }

        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // getSystemService may return null, which is also treated as disabled.
        return accessibilityManager != null && accessibilityManager.isEnabled();
    }
}
