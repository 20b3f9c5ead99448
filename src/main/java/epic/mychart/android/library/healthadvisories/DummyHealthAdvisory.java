/*
 * Provides four shared header markers, one each for the overdue, due, due soon and pending
 * sections, and each has exactly one flag set. Because the class extends HealthAdvisory, a header
 * can sit in the same List<HealthAdvisory> as the real advisories it introduces. Callers get a
 * header through the of* factories and tell which section it heads from the is* accessors.
 */
package epic.mychart.android.library.healthadvisories;

/**
 * A model class representing a dummy health advisory. These are used as headers for the sections of the
 * advisory list (overdue, due, due soon and pending).
 */
public class DummyHealthAdvisory extends HealthAdvisory {

    private boolean overdue;
    private boolean due;
    private boolean pending;
    private boolean dueSoon;

    /**
     * The constructor is private and is called only by the four constants below, so each kind of
     * header is always the same single instance.
     */
    private DummyHealthAdvisory(boolean overdue, boolean due, boolean dueSoon, boolean pending) {
        this.overdue = overdue;
        this.due = due;
        this.dueSoon = dueSoon;
        this.pending = pending;
    }

    private final static DummyHealthAdvisory OVERDUE = new DummyHealthAdvisory(true, false, false, false);

    private final static DummyHealthAdvisory DUE = new DummyHealthAdvisory(false, true, false, false);

    private final static DummyHealthAdvisory DUE_SOON = new DummyHealthAdvisory(false, false, true, false);

    private final static DummyHealthAdvisory PENDING = new DummyHealthAdvisory(false, false, false, true);

    /**
     * No new object is created here; every call returns the same shared DUE instance.
     */
    public static DummyHealthAdvisory ofDue() { return DUE; }

    public static DummyHealthAdvisory ofDueSoon() { return DUE_SOON; }

    public static DummyHealthAdvisory ofOverdue() { return OVERDUE; }

    public static DummyHealthAdvisory ofPending() { return PENDING; }

    public boolean isOverdue() { return overdue; }

    public boolean isPending() { return pending; }

    public boolean isDue() { return due; }

    public boolean isDueSoon() { return dueSoon; }
}
