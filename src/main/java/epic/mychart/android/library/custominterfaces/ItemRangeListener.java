/*
 * Callbacks a list uses to report its visible position range and a changed position, and to ask
 * whether a position is enabled.
 */
package epic.mychart.android.library.custominterfaces;

public interface ItemRangeListener {
    void onRangeChanged(int topMostVisiblePosition, int bottomMostVisiblePosition);
    void onPositionChanged(int viewPosition);
    boolean isItemEnabled(int position);
}
