package epic.mychart.android.library.testresults.listeners;

import android.view.View;

import epic.mychart.android.library.testresults.TestScan;

/**
 * Callbacks from the sections and views of a test result detail to the screen that shows them.
 * The sections and views hold it weakly.
 */
public interface TestResultListener {

    /**
     * A section header (normal or sticky) was tapped; the screen scrolls to that section.
     */
    void onSectionHeaderTapped(View headerView);

    /**
     * A scan image row was tapped; the screen keeps the scan for the file download that may follow.
     */
    void onTestScanSelected(TestScan testScan);

    /**
     * The message action of the detail was tapped.
     */
    void composeMessage();

    /**
     * Shows the given text in full in an alert (the organization's pre-text, when it was cut short).
     */
    void showMessageAlert(String s);
}
