/*
 * Holds process-wide push notification state in a lazily created singleton: a string map of deep
 * link parameters, plus a pending notification id and a pending source. NotificationActivity and
 * PushNotificationState write the pending id and source when a notification launch arrives.
 * PushNotificationHelper compares the source with the logged-in server, and the deep link url is
 * kept in the same map under "url". Setters send empty values to the matching clear or remove
 * method instead of storing them.
 */
package epic.mychart.android.library.pushnotifications;

import epic.mychart.android.library.utilities.StringUtilities;

import java.util.HashMap;
import java.util.Map;

public class NotificationSession {

    private final Map<String, String> params;
    /**
     * Checked in this order by getIdKey, so when several are present the earliest listed wins;
     * e.g. a map holding both "csn" and "mid" yields "mid".
     */
    private final String[] idKeys = {"mid", "orderid", "csn", "dat", "ltkid", "ltkinst", "tktid"};

    private String pendingId = "";
    private String pendingSource = "";

    private static NotificationSession instance;

    public static NotificationSession getInstance() {
        if (instance == null) {
            instance = new NotificationSession();
        }
        return instance;
    }

    private NotificationSession() {
        this.params = new HashMap<>();
    }

    public void clearParams() {
        params.clear();
    }

    /**
     * Returns the live map, not a copy, so any change a caller makes alters the session state
     * directly.
     */
    public Map<String, String> getParams() {
        return params;
    }

    public String getUrl() {
        return params.get("url");
    }

    public String getFeature() {
        return params.get("feature");
    }

    public String getIdValue() {
        return params.get(getIdKey());
    }

    public String getParam(String key) {
        return params.get(key);
    }

    /**
     * Returns "" when the map holds none of the id keys.
     */
    public String getIdKey() {
        for (String k : idKeys) {
            if (params.containsKey(k)) {
                return k;
            }
        }
        return "";
    }

    public String getPendingSource() {
        return pendingSource;
    }

    public String getPendingId() {
        return pendingId;
    }

    public String getWprid() {
        return params.get("wprid");
    }

    public void removeUrl() {
        params.remove("url");
    }

    public void clearPendingSource() {
        pendingSource = "";
    }

    public void clearPendingId() {
        pendingId = "";
    }

    /**
     * A null or empty map is ignored rather than clearing, so existing params survive; otherwise
     * the contents are replaced wholesale.
     */
    public void setParams(Map<String, String> params) {
        if (params != null && !params.isEmpty()) {
            this.params.clear();
            this.params.putAll(params);
        }
    }

    /**
     * An empty url removes the entry instead of storing it, so getUrl then returns null rather
     * than an empty string.
     */
    public void setUrl(String url) {
        if (StringUtilities.isEmpty(url)) {
            removeUrl();
        }
        else {
            params.put("url", url);
        }
    }

    public void setPendingSource(String pendingSource) {
        if (StringUtilities.isEmpty(pendingSource)) {
            clearPendingSource();
        }
        else {
            this.pendingSource = pendingSource;
        }
    }

    public void setPendingId(String pendingId) {
        if (StringUtilities.isEmpty(pendingId)) {
            clearPendingId();
        }
        else {
            this.pendingId = pendingId;
        }
    }
}
