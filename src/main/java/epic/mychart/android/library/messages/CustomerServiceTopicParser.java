package epic.mychart.android.library.messages;

import epic.mychart.android.library.custominterfaces.XmlReadable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a list of customer service topics from XML.
 */
public class CustomerServiceTopicParser implements XmlReadable
{
    /**
     * Filled by readFromXml; getTopics returns the live list, not a copy.
     */
    private final ArrayList<CustomerServiceTopic> topics;

    /**
     * Creates an instance of the customer service topic list parser.
     */
    public CustomerServiceTopicParser()
    {
        topics = new ArrayList<>();
    }

    /**
     * Returns the list of parsed topics.
     * 
     * @return The list of topics.
     */
    public ArrayList<CustomerServiceTopic> getTopics()
    {
        return topics;
    }

    @Override
    public void readFromXml(XmlPullParser parser, String parentTag) throws XmlPullParserException, IOException
    {
        // Determine our end tag.
        final String endTag = parentTag;
        int eventType = parser.next();

        // Advance to the first topic.
        while (XmlUtils.isNotEndOfTag(parser, eventType, endTag))
        {
            switch (eventType)
            {
                case XmlPullParser.START_TAG: {
                    // Check if it's an opening TopicList tag.
                    String tagName = XmlUtils.getTagName(parser);
                    if (tagName.toLowerCase(Locale.US).equals("topiclist"))
                    {
                        // Clear any old data from the list before parsing it back in.
                        topics.clear();

                        // Parse the new list of topics.
                        XmlUtils.XmlListResults<CustomerServiceTopic> listResults = XmlUtils.readList(parser, "TopicOption", "topiclist", CustomerServiceTopic.class);
                        topics.addAll(listResults.getItems());
                    }
                    break;
                }

                default:
                    break;
            }

            eventType = parser.next();
        }
    }
}
