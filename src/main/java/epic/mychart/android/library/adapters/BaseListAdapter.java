package epic.mychart.android.library.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * A generic ArrayAdapter template.
 */
public abstract class BaseListAdapter<T> extends ArrayAdapter<T> {
    protected List<T> items;
    protected Context context;
    private int layoutResId;
    private Object holder;

    public BaseListAdapter(Context context, int layoutResId, List<T> items) {
        super(context, layoutResId, items);
        this.items = items;
        this.context = context;
        this.layoutResId = layoutResId;
    }

    /**
     * Create a holder to store views in order to avoid looking them up again.
     * @param row The row that we want to store views in.
     * @return A holder to store views in. Can just return the row if no views need to be stored.
     */
    protected Object createHolder(View row) {
        // No holder needed.
        return null;
    }

    /**
     * Populates the holder with the data for the ith row in this.items, using the inflated layout
     * and conventional Android view binding.
     * @param position The index of the item.
     * @param item     The item stored at index position
     * @param holder   A holder that contains the inflated views in row.
     * @param context  Context
     */
    protected void bindHolder(final int position, final T item, final Object holder, final Context context) {
    }

    /**
     * Populates the row with data of the ith item in this.items.
     * @param position The index of the item.
     * @param item     The item stored at index position
     * @param row      The view that we want to populate.
     */
    @Deprecated
    protected void bindView(final int position, final T item, final View row) {
        // no-op
    }

    /**
     * Populates a row of an adapter that inflates its own rows; binds through bindView by
     * default.
     */
    protected void bindItemView(final int position, final T item, final View row) {
        bindView(position, item, row);
    }

    /**
     * Reuses convertView when one is given. Otherwise it inflates layoutResId with attachToRoot
     * false, since the list attaches the row itself.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View row;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutResId, parent, false);
            // The holder is stored as the row's tag, so a recycled row returns it through getTag
            // without new view lookups.
            holder = createHolder(row);

            // A null holder leaves the tag unset. Recycled rows then also give null and keep using
            // bindView.
            if (holder != null) {
                row.setTag(holder);
            }
        } else {
            row = convertView;
            holder = row.getTag();
        }

        // Subclasses that return a holder get bindHolder. All others fall back to the deprecated
        // bindView.
        if (holder != null) {
            // bindHolder receives the row's own context, not the context stored on the adapter.
            bindHolder(position, items.get(position), holder, row.getContext());
        } else {
            bindView(position, items.get(position), row);
        }

        return row;
    }
}
