/*
 * Contract for objects that fill themselves from an XmlPullParser; as Category shows, the
 * identifier names the enclosing element whose children are read.
 */
package epic.mychart.android.library.custominterfaces;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public interface XmlReadable {

    public void readFromXml(XmlPullParser parser, String identifier) throws XmlPullParserException, IOException;

}
