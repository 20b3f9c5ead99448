package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * A Spinner that reports dropdown open/close events and re-selection of the same item.
 *
 */
public class CustomSpinner extends androidx.appcompat.widget.AppCompatSpinner {

    public interface SpinnerEventsListener {
        void onDropdownOpened();
        void onDropdownClosed();
    }

    /**
     * Package-private so other classes in this package can read or replace it directly.
     */
    SpinnerEventsListener spinnerEventsListener;

    private boolean clicked = false;

    AdapterView.OnItemSelectedListener itemSelectedListener;

    public CustomSpinner(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        // The flag stays true until dismissDropdown is called; nothing here resets it when the
        // popup closes by other means.
        clicked = true;

        if (spinnerEventsListener != null) {
            spinnerEventsListener.onDropdownOpened();
        }
        
        // The open callback fires before the dropdown is actually shown by the superclass.
        return super.performClick();
    }

    /**
     * Marks the spinner dropdown as closed and notifies the events listener
     */
    public void dismissDropdown() {
        // Callers must invoke this themselves when the dropdown closes; the spinner does not
        // detect dismissal on its own.
        this.clicked = false;

        if (spinnerEventsListener != null) {
            spinnerEventsListener.onDropdownClosed();
        }
    }

    /**
     * Use this listener instead of android.widget.AdapterView.OnItemSelectedListener if you want your listener
     * to be notified even when the newly-selected item is the same as the previously-selected one.
     */
    public void setOnItemSelectedEvenIfUnchangedListener(final AdapterView.OnItemSelectedListener listener) {
        this.itemSelectedListener = listener;
    }

    /**
     * Returns whether the spinner dropdown was opened by a click and not dismissed since
     */
    public boolean isClicked() {
        return this.clicked;
    }

    public void setSpinnerEventsListener(SpinnerEventsListener spinnerEventsListener) {
        this.spinnerEventsListener = spinnerEventsListener;
    }

    /**
     * Overrides Spinner's setSelection to notify the OnItemSelectedEvenIfUnchangedListener (if set).
     */
    @Override
    public void setSelection(final int position) {
        // The listener runs after the base selection, on every call, even when the position is
        // unchanged.
        super.setSelection(position);

        if (this.itemSelectedListener != null) {
            // Parent and view are passed as null and id as 0, so listeners must not rely on them.
            this.itemSelectedListener.onItemSelected(null, null, position, 0);
        }
    }
}
