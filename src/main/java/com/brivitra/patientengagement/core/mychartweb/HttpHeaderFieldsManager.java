package com.brivitra.patientengagement.core.mychartweb;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Manages the http header fields that should be applied to all requests in MyChart Web.
 */
public class HttpHeaderFieldsManager {
    private static final HttpHeaderFieldsManager instance = new HttpHeaderFieldsManager();
    private final Map<String, String> headers = new HashMap<>();

    /**
     * @return The singleton instance of HttpHeaderFieldsManager
     */
    public static HttpHeaderFieldsManager getInstance() {
        return HttpHeaderFieldsManager.instance;
    }

    private HttpHeaderFieldsManager() { }

    public Map<String, String> getHeaders() {
        // Returns a copy, so callers cannot change the stored headers through the returned map.
        return new HashMap<>(headers);
    }

    public boolean isAllowedHeader(String headerName) {
        if(StringUtils.isBlank(headerName)) {
            return false;
        }
        // The check is case-insensitive and ignores surrounding spaces. For example, " X-Epic-Foo"
        // is rejected.
        String name = headerName.toLowerCase(Locale.US).trim();
        // Names starting with "x-epic" or "epic", and "User-Agent", are reserved because the app
        // sets those itself.
        return !name.startsWith("x-epic") && !name.startsWith("epic") && !name.equals("user-agent");
    }

    /**
     * Clears all headers that have been added to the manager.
     */
    public void clearHeaders() {
        headers.clear();
    }

    /**
     * Removes the header that matches the supplied name.  If it is not present, this will do nothing.
     * @param headerName The name of the header to remove.
     */
    public void removeHeader(String headerName) {
        if(StringUtils.isBlank(headerName)) {
            return;
        }
        // Removal matches the exact key, with case and spaces kept as given, unlike the allow
        // check.
        headers.remove(headerName);
    }

    /**
     * Adds the header with the supplied name and value.  If the same header name exists already, then its value
     * will be updated with the supplied value.
     * @param headerName The name of the header to add.
     * @param value The value of the header to add.
     * @return Whether or not the header is added.  This method only returns false when headerName or value is blank,
     * or if headerName exists in a reserved internal list and cannot be overwritten.
     */
    public boolean addHeader(String headerName, String value){
        if(StringUtils.isBlank(headerName) || StringUtils.isBlank(value)) {
            return false;
        }

        if(isAllowedHeader(headerName)) {
            // Keys are stored as given, so "Foo" and "foo" are kept as two separate headers.
            headers.put(headerName, value);
            return true;
        }

        return false;
    }

    /**
     * @return true if a header with this name is set.
     */
    public boolean hasHeader(String headerName) {
        return headerName != null && getHeaders() != null && getHeaders().containsKey(headerName);
    }
}
