package epic.mychart.android.library.customviews;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * A field that shows the chosen one of a list of items in a text view, and lets the user choose
 * another from a single-choice dialog. Subclasses say how many items there are and how each is
 * shown; they may build their own dialog.
 *
 * @param <T> the type of the items
 */
public abstract class SingleChoiceDialog<T> {

    protected final List<T> items = new ArrayList<>();
    protected final TextView textView;
    protected final int titleResId;
    /**
     * -1 means no choice; with -1 the dialog checks no row.
     */
    protected int selectedIndex = -1;
    protected AlertDialog dialog;

    protected SingleChoiceDialog(TextView textView, int titleResId) {
        this.textView = textView;
        this.titleResId = titleResId;
    }

    protected abstract int getItemCount();

    protected abstract String getItemText(int index);

    /**
     * Replaces the items; the choice is cleared and the dialog rebuilt on the next show.
     */
    public void setItems(List<T> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        selectedIndex = -1;
        // Dropped because its texts and checked row were built from the old items.
        dialog = null;
        textView.setText("");
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public T getSelectedItem() {
        return selectedIndex >= 0 && selectedIndex < items.size() ? items.get(selectedIndex) : null;
    }

    /**
     * Chooses the item at the index and shows it in the text view; an index out of range clears
     * the choice.
     */
    public void selectItem(int selectedIndex) {
        // The range is getItemCount(), while getSelectedItem bounds by items.size().
        if (selectedIndex >= 0 && selectedIndex < getItemCount()) {
            this.selectedIndex = selectedIndex;
            textView.setText(getItemText(selectedIndex));
        } else {
            this.selectedIndex = -1;
            textView.setText("");
        }
    }

    /**
     * Shows the choices; choosing one selects it and closes the dialog.
     */
    public void show(Activity activity, View parentView) {
        // Built once and reused until setItems drops it. Its texts and first checked row come from
        // the state at build time.
        if (dialog == null) {
            String[] texts = new String[getItemCount()];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = getItemText(i);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(titleResId));
            builder.setSingleChoiceItems(texts, selectedIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    selectItem(which);
                    // Here dialog is the click's DialogInterface, which shadows the field.
                    dialog.dismiss();
                }
            });
            dialog = builder.create();
            dialog.setOwnerActivity(activity);
        }
        dialog.show();
    }
}
