package epic.mychart.android.library.api.alerts;

/**
 * The alert of proxy access expiration.
 */
public interface IWPProxyAccessExpirationAlert extends IWPAlert {
    /**
     * The date proxy access ends, already formatted for display.
     */
    IWPFormattedDate getExpirationDate();
}
