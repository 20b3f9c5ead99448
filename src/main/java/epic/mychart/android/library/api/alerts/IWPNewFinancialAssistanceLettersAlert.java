package epic.mychart.android.library.api.alerts;

/**
 * The alert of new financial assistance letters.
 */
public interface IWPNewFinancialAssistanceLettersAlert extends IWPAlert {
    /**
     * A primitive int, so a letter count is always present.
     */
    int getLettersCount();
}
