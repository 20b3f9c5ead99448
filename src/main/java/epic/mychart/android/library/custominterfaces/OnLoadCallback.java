package epic.mychart.android.library.custominterfaces;

/**
 * Told when data has been loaded.
 */
public interface OnLoadCallback {

    /**
     * Nothing here restricts the type of data or excludes null.
     */
    void onLoaded(Object data);
}
