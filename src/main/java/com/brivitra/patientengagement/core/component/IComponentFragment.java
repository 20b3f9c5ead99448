package com.brivitra.patientengagement.core.component;

/**
 * Implemented by fragments hosted in a component host so that tab reselect and back presses can be
 * delegated to them.
 */
public interface IComponentFragment{

    /**
     * Notifies the fragment that its tab has been re-selected
     */
    void refreshContent();
    
    /**
     * Notifies the contents to take over handling of the backPressed event from the host.
     */
    boolean handleBackPressed();

    /**
     * Marker interface with no methods.
     */
    interface OnBeforeUnloadCallback {
    }
}
