package epic.mychart.android.library.general;

/**
 * The status of a patient access (proxy access): active, or about to expire.
 */
public enum AccessStatus {
    ACTIVE("active"),
    EXPIRING_SOON("expiringsoon");

    private final String value;

    AccessStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The status of the server's text (case and underscores ignored).
     *
     * @throws IllegalArgumentException if the text names no status.
     */
    public static AccessStatus fromValue(String text) {
        // Underscores are removed and spaces trimmed, e.g. "EXPIRING_SOON" becomes "EXPIRINGSOON",
        // which matches expiringsoon. Null becomes "" and throws.
        String key = text == null ? "" : text.replace("_", "").trim();
        for (AccessStatus status : values()) {
            if (status.value.equalsIgnoreCase(key)) {
                return status;
            }
        }
        throw new IllegalArgumentException("Unknown access status: " + text);
    }
}
