package epic.mychart.android.library.springboard;

/**
 * One item of the context dictionary sent when a feature link is opened (e.g. type "1",
 * name "CSN", value the encounter's CSN).
 */
public class FeatureItem {

    private final String type;
    private final String name;
    private final String value;

    /**
     * The fields are set once here and never change. Nulls are kept as given.
     */
    public FeatureItem(String type, String name, String value) {
        this.type = type;
        this.name = name;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
