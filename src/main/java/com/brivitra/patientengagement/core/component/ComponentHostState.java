package com.brivitra.patientengagement.core.component;

/**
 * Static helpers for the state of a Component Host. These default implementations keep no state.
 */
public final class ComponentHostState {
    /**
     * Sets the ready state of the given Component Host
     * @param componentHost The Component Host for which to set the ready state
     * @param status The new ready status for the Component Host
     */
    public static void setHostReady(IComponentHost componentHost, boolean status) {

    }

    /**
     * Sets the lock state of the given Component host
     * @param componentHost The Component Host for which to set the lock status
     * @param status The new lock status of the Component Host
     */
    public static void setHostLocked(IComponentHost componentHost, boolean status) {

    }

    /**
     * Resets the state of the Component Host
     * @param componentHost The Component Host for which to reset its state
     */
    public static void resetHostState(IComponentHost componentHost) {

    }

    /**
     * Returns the ready status of the component host
     *
     * @param componentHost The Component Host for which to check the ready state
     * @return Always false in this implementation
     */
    public static boolean isHostReady(IComponentHost componentHost) {
        // Ready state is never tracked here, so this always returns false whatever setHostReady
        // was given.
        return false;
    }

    /**
     * Returns the lock status of the component host
     * @param componentHost The Component Host for which to check the locked state
     * @return Always false in this implementation
     */
    public static boolean isHostLocked(IComponentHost componentHost) {
        // Lock state is never tracked here, so this always returns false whatever setHostLocked
        // was given.
        return false;
    }
}
