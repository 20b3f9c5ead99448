package epic.mychart.android.library.custominterfaces;

/**
 * An action to run later (e.g. once a web view's images are loaded). Implementers override one of
 * its names; onImagesLoaded runs execute.
 */
public interface Action2 {

    /**
     * Runs nothing unless overridden; onImagesLoaded calls it, so implementing execute alone is
     * enough.
     */
    default void execute() {
    }

    default void onImagesLoaded() {
        execute();
    }
}
