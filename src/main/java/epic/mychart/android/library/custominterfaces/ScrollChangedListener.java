package epic.mychart.android.library.custominterfaces;

/**
 * Told when a scroll view scrolls, with the new and old scroll positions.
 */
public interface ScrollChangedListener {

    /**
     * The new position comes first (x, y), then the old one (oldX, oldY).
     */
    void onScrollChanged(int x, int y, int oldX, int oldY);
}
