package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.custominterfaces.XmlReadable;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class for parsing a department and a provider from XML.
 */
public class DepartmentProviderParser implements XmlReadable {
    private final Department department = new Department();
    private final Provider provider = new Provider();

    public Department getDepartment() {
        return department;
    }

    public Provider getProvider() {
        return provider;
    }

    @Override
    public void readFromXml(XmlPullParser parser, String topLevelTag) throws XmlPullParserException, IOException {
        int next = parser.next();

        // Reads child elements until the end tag named topLevelTag. Each child is read by its own parser,
        // and if a tag repeats, the later one overwrites the same object.
        while (XmlUtils.isWithinTag(parser, next, topLevelTag)) {
            // Skip nodes that are not start tags
            if (next != XmlPullParser.START_TAG) {
                next = parser.next();
                continue;
            }

            String currentTag = XmlUtils.getTagName(parser);
            if(currentTag.equals("Department")) {
                // Read in information for the department
                department.readFromXml(parser, "Department");

            } else if(currentTag.equals("Provider")) {
                // Read in information for the provider
                provider.readFromXml(parser, "Provider");
            }

            // Moves past the end tag of the child that was just read, or past text and other
            // nodes.
            next = parser.next();
        }
    }
}
