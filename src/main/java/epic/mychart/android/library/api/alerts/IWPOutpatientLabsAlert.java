package epic.mychart.android.library.api.alerts;

/**
 * The alert of outpatient labs.
 */
public interface IWPOutpatientLabsAlert extends IWPAlert {
    IWPFormattedDate getLabDate();

    /**
     * WPAPIActivity.TestResultDetails takes this ID, sending it as "orderid".
     */
    String getLabId();

    String getLabName();
}
