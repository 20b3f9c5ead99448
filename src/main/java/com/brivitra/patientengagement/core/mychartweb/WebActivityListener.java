package com.brivitra.patientengagement.core.mychartweb;

/**
 * Implemented by screens that host a MyChart web activity: told when the user asks to close it.
 */
public interface WebActivityListener {
    /**
     * Only a request; the host decides how to close the web activity.
     */
    void onCloseRequested();
}
