/*
 * Callbacks reporting a click, a long click or a swipe on a view, together with that view's list
 * position.
 */
package epic.mychart.android.library.custominterfaces;

import android.view.View;

public interface ViewClickListener {
    public void onItemClick(View view, int position);
    public void onItemLongClick(View view, int position);
    public void onItemSwipe(View view, int position);
}
