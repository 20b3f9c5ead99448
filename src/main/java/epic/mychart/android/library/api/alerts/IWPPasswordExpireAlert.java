package epic.mychart.android.library.api.alerts;

/**
 * The alert of password expire.
 */
public interface IWPPasswordExpireAlert extends IWPAlert {
    /**
     * The password's expiration date, already formatted for display.
     */
    IWPFormattedDate getExpirationDate();
}
