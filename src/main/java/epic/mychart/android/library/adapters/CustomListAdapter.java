/*
 * Shows a list of Named items as single-choice rows using the platform's
 * simple_list_item_single_choice layout, and replaces each row's default toString() text with the
 * item's getName().
 */
package epic.mychart.android.library.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import epic.mychart.android.library.custominterfaces.Named;

/**
 * A single-choice list of named options (e.g. the options of a custom list flowsheet row).
 */
public class CustomListAdapter<T extends Named> extends ArrayAdapter<T> {

    public CustomListAdapter(Context context, List<T> items) {
        super(context, android.R.layout.simple_list_item_single_choice, items);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // The superclass inflates or reuses the row and first sets toString() text. The check
        // below then overwrites it, and it leaves that text in place when the row isn't a TextView
        // or the item is null.
        View view = super.getView(position, convertView, parent);
        T item = getItem(position);
        if (view instanceof TextView && item != null) {
            ((TextView) view).setText(item.getName());
        }
        return view;
    }
}
