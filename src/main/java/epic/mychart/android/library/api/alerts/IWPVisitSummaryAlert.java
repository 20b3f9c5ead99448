package epic.mychart.android.library.api.alerts;

/**
 * The alert of visit summary.
 */
public interface IWPVisitSummaryAlert extends IWPAlert {
    /**
     * @return the name of the provider of the visit, or null.
     */
    String getProviderName();

    /**
     * @return the date of the visit, or null.
     */
    IWPFormattedDate getVisitDate();

    /**
     * The visit type as text. The other three getters are documented to return null at times.
     */
    String getVisitType();

    /**
     * @return the DAT key of the visit, or null.
     */
    String getVisitDAT();
}
