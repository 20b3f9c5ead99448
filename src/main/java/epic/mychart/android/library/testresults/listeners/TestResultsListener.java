package epic.mychart.android.library.testresults.listeners;

/**
 * The listener handed to the test result detail builder; every section it builds reports to it.
 */
public interface TestResultsListener extends TestResultListener {
}
