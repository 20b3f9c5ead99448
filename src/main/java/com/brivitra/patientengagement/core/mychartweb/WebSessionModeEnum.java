package com.brivitra.patientengagement.core.mychartweb;

/**
 * The pages WebSessionManager loads in its hidden web view to start, keep alive and end the
 * MyChart web session. Each mode is the mode name sent to the server (GetMyChartUrl and
 * GetLoginToken), the last path segments of the page that tells the mode succeeded, and the last
 * path segments of intermediate (redirect) pages to wait past. The direct url the server returns
 * for a mode is cached until clearCachedDirectUrls.
 */
public enum WebSessionModeEnum {
    /**
     * INIT_MODE alone waits past login and authentication pages; the other modes have no pages to
     * wait past and pass null.
     */
    INIT_MODE("home", new String[]{"home", "inside.asp"}, new String[]{"login", "authentication"}),
    KEEP_ALIVE("keepalive", new String[]{"keepalive"}, null),
    KEEP_ALIVE_ASP("keepaliveasp", new String[]{"keepalive.asp", "inside.asp"}, null),
    /**
     * LOGOUT also counts landing on the login page as success.
     */
    LOGOUT("logout", new String[]{"logout", "logout.asp", "login"}, null);

    private final String mode;
    private final String[] lastPathSegments;
    private final String[] ignorePathSegments;
    /**
     * State on an enum constant is shared by the whole app, so every access to it is synchronized.
     */
    private String cachedDirectUrl;

    WebSessionModeEnum(String mode, String[] lastPathSegments, String[] ignorePathSegments) {
        this.mode = mode;
        this.lastPathSegments = lastPathSegments;
        this.ignorePathSegments = ignorePathSegments;
    }

    public String getMode() {
        return mode;
    }

    public String[] getLastPathSegments() {
        return lastPathSegments;
    }

    public String[] getIgnorePathSegments() {
        return ignorePathSegments;
    }

    public synchronized boolean hasCachedDirectUrl() {
        // A blank or whitespace-only url counts as no cached url.
        return cachedDirectUrl != null && !cachedDirectUrl.trim().isEmpty();
    }

    public synchronized String getCachedRedirectURL() {
        return cachedDirectUrl;
    }

    public synchronized void cacheDirectUrl(String directUrl) {
        this.cachedDirectUrl = directUrl;
    }

    /**
     * Each constant is cleared under its own lock in turn, not all at once.
     */
    public static void clearCachedDirectUrls() {
        for (WebSessionModeEnum mode : values()) {
            mode.cacheDirectUrl(null);
        }
    }
}
