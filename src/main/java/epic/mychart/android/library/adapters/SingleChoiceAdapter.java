/*
 * List adapter whose rows show each item's name in a CheckedTextView. It keeps BaseListAdapter's
 * default createHolder, which returns null, so getView binds every row through bindView. The
 * constructor without a layout uses the library's single-choice row layout.
 */
package epic.mychart.android.library.adapters;

import android.content.Context;
import android.view.View;
import android.widget.CheckedTextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.Named;

import java.util.List;

public class SingleChoiceAdapter<T extends Named> extends BaseListAdapter<T> {
    public SingleChoiceAdapter(Context context, List<T> objects) {
        this(context, R.layout.wp_single_choice_list_item, objects);
    }

    public SingleChoiceAdapter(final Context context, final int layoutResId, final List<T> items) {
        super(context, layoutResId, items);
    }

    /**
     * The cast requires the layout's root view to be a CheckedTextView; a custom layoutResId with
     * any other root fails here with ClassCastException.
     */
    @Override
    protected void bindView(final int position, final T item, final View row) {
        ((CheckedTextView) row).setText(item.getName());
    }
}
