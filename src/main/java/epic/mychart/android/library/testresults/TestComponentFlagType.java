package epic.mychart.android.library.testresults;

/**
 * The flag of a test component: normal, abnormal ("A") or panic ("AA").
 */
public enum TestComponentFlagType {
    /**
     * The range bar draws Abnormal and Panic in the same colour. Only Normal differs.
     */
    Normal,
    Abnormal,
    Panic
}
