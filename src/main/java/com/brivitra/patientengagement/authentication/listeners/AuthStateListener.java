/*
 * Callback reporting login status and whether the login button shows.
 */
package com.brivitra.patientengagement.authentication.listeners;

public interface AuthStateListener {
    void onStateChanged(boolean isLoggedIn,boolean isLoginButtonVisible);
}
