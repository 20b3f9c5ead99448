package epic.mychart.android.library.utilities;

/**
 * The XML readers and writers of {@link XmlUtils}, under the name some callers use.
 */
public final class XmlUtil extends XmlUtils {

    /**
     * The private constructor keeps callers from creating instances.
     */
    private XmlUtil() {
    }
}
