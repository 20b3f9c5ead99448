package com.brivitra.patientengagement.core.component;

/**
 * How a component host should present a fragment it is asked to navigate to.
 */
public enum NavigationType {
    /**
     * Pushed on top of the current fragment, with back navigation to it.
     */
    DRILLDOWN,
    /**
     * Starts a new workflow (for example in its own activity).
     */
    NEW_WORKFLOW,
    /**
     * Replaces the current fragment without adding to the back stack.
     */
    REPLACEMENT,
    /**
     * Shown as an alert dialog over the current content.
     */
    ALERT,
    /**
     * Shown as an informational popover over the current content.
     */
    INFORMATION_POPOVER
}
