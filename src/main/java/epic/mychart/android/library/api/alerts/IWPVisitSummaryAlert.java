package epic.mychart.android.library.api.alerts;

/**
 * The alert of visit summary.
 */
public interface IWPVisitSummaryAlert extends IWPAlert {
    String getVisitType();
}
