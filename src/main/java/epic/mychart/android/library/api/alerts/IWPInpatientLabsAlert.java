/*
 * Data of an inpatient lab alert: the encounter's alert count and CSN, and the lab's date, ID and
 * name.
 */
package epic.mychart.android.library.api.alerts;

/**
 * The alert of inpatient labs.
 */
public interface IWPInpatientLabsAlert extends IWPAlert {
    int getEncounterAlertCount();

    String getEncounterCSN();

    IWPFormattedDate getLabDate();

    String getLabId();

    String getLabName();
}
