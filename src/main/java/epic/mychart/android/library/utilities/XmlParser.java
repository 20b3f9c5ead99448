package epic.mychart.android.library.utilities;

/**
 * The XML readers and writers of {@link XmlUtils}, under the name some callers use.
 */
public final class XmlParser extends XmlUtils {

    /**
     * The private constructor keeps callers from creating instances.
     */
    private XmlParser() {
    }
}
