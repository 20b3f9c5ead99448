package epic.mychart.android.library.utilities;

/**
 * The string helpers of {@link StringUtilities}, under the name some callers use.
 */
public final class StringUtil extends StringUtilities {

    /**
     * The private constructor keeps callers from creating instances.
     */
    private StringUtil() {
    }
}
