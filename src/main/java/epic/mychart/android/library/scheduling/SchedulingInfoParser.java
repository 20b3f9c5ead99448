/*
 * Reads a scheduling-info XML block into three lists of centers, departments and providers, each
 * parsed by XmlUtils.parseList from its wrapper element. readFromXml steps through the child start
 * tags of topLevelTag and dispatches on the tag name. CanSchedule and Error text is consumed, and
 * other tags are passed over. When the loop ends, any list not found in the XML is set to an empty
 * result, so after readFromXml has run the getters do not return null.
 */
package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.custominterfaces.XmlReadable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class for parsing scheduling info from XML.
 */
public class SchedulingInfoParser implements XmlReadable {
    /**
     * These three lists are null until readFromXml runs. If a wrapper element appears twice, the
     * later parse replaces the earlier list instead of adding to it.
     */
    private ServerListResult<Category> centers;
    private ServerListResult<Department> departments;
    private ServerListResult<Provider> providers;

    public ServerListResult<Category> getCenters() {
        return centers;
    }

    public ServerListResult<Department> getDepartments() {
        return departments;
    }

    public ServerListResult<Provider> getProviders() {
        return providers;
    }

    @Override
    public void readFromXml(XmlPullParser parser, String topLevelTag) throws XmlPullParserException, IOException {
        int next = parser.next();

        while (XmlUtils.isWithinTag(parser, next, topLevelTag)) {
            // Skip nodes that are not start tags
            if (next != XmlPullParser.START_TAG) {
                next = parser.next();
                continue;
            }

            String currentTag = XmlUtils.getTagName(parser);
            if (currentTag.equals("CanSchedule")) {
                // nextText consumes the element's text and leaves the parser on its end tag before
                // the next() at the bottom of the loop.
                parseCanSchedule(parser.nextText());

            } else if (currentTag.equals("Centers")) {
                centers = XmlUtils.parseList(parser, "Center", "Centers", Category.class);

            } else if (currentTag.equals("Error")) {
                parseError(parser.nextText());

            } else if (currentTag.equals("SchedulingDepartments")) {
                departments = XmlUtils.parseList(parser, "SchedulingDepartment", "SchedulingDepartments", Department.class);

            } else if (currentTag.equals("SchedulingProviders")) {
                providers = XmlUtils.parseList(parser, "SchedulingProvider", "SchedulingProviders", Provider.class);
            }

            next = parser.next();
        }
        // Absent lists are filled with an empty ServerListResult(0) so callers can iterate the
        // getters' results without a null check. For example, XML holding only Centers still
        // yields empty departments and providers.
        if (centers == null) {
            centers = new ServerListResult<>(0);
        }
        if (departments == null) {
            departments = new ServerListResult<>(0);
        }
        if (providers == null) {
            providers = new ServerListResult<>(0);
        }
    }

    private void parseCanSchedule(String value) {
        // no-op
        Boolean.parseBoolean(value);
    }

    private void parseError(String value) {
        // no-op
        try {
            Long.parseLong(value);
        } catch (Exception e) {
            // no-op
        }
    }

}
