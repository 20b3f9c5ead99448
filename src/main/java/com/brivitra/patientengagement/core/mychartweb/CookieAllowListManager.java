package com.brivitra.patientengagement.core.mychartweb;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds the names of the cookies that the MyChart web view may keep (see
 * MyChartWebViewFragment); the host adds and removes names.
 */
public class CookieAllowListManager {
    /**
     * Created eagerly, so getInstance needs no locking.
     */
    private static final CookieAllowListManager instance = new CookieAllowListManager();

    /**
     * Guarded by this object's lock; every access goes through a synchronized method.
     */
    private final Set<String> allowedCookies = new HashSet<>();

    private CookieAllowListManager() {
    }

    public static CookieAllowListManager getInstance() {
        return instance;
    }

    public synchronized void addAllowedCookie(String cookieName) {
        // Null names are ignored; removing null or an absent name changes nothing.
        if (cookieName != null) {
            allowedCookies.add(cookieName);
        }
    }

    public synchronized void removeAllowedCookie(String cookieName) {
        allowedCookies.remove(cookieName);
    }

    public synchronized void clearAllowedCookies() {
        allowedCookies.clear();
    }

    /**
     * @return a copy of the allowed cookie names, which later changes do not affect.
     */
    public synchronized Set<String> getAllowedCookies() {
        // Copying under the lock keeps callers from iterating the live set while another thread
        // changes it.
        return Collections.unmodifiableSet(new HashSet<>(allowedCookies));
    }
}
