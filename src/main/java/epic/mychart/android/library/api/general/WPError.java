package epic.mychart.android.library.api.general;

import androidx.annotation.NonNull;

/**
 * An error handed to the listeners of the public API: a message and its kind.
 */
public class WPError {

    /** The kind of an error. */
    public enum WPErrorType {
        GENERIC_FAILURE,
        NOT_AUTHENTICATED,
        MISSING_SECURITY,
        MISSING_SERVER_UPDATE
    }

    private final String message;
    private final WPErrorType errorType;

    /**
     * Neither argument is checked, so the message or the type may be null.
     */
    public WPError(String message, WPErrorType errorType) {
        this.message = message;
        this.errorType = errorType;
    }

    public String getMessage() {
        return message;
    }

    public WPErrorType getErrorType() {
        return errorType;
    }

    @NonNull
    @Override
    public String toString() {
        // Reads as, for example, "NOT_AUTHENTICATED: Session expired". A null message prints as
        // "null".
        return errorType + ": " + message;
    }
}
