/*
 * Callback with one method for a save and one for a cancel.
 */
package epic.mychart.android.library.trackmyhealth;

public interface ReadingsActionListener {
    void onSaved();

    void onCancelled();
}
