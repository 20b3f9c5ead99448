package epic.mychart.android.library.messages;

import epic.mychart.android.library.custominterfaces.XmlReadable;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An object that parses the result of a request for messages and message metadata.
 */
public class MessageListResponse implements XmlReadable
{
    // The list of messages.
    private List<Message> messages = new ArrayList<>();

    /**
     * This stays null until a LoadMore element is read, so callers must allow for null and not
     * just true or false.
     */
    private Boolean loadMore;

    private List<IncrementalLoadingTracker> nextMessagesMap = new ArrayList<>();

    /**
     * Returns a value indicating whether the user should request more messages from the server.
     * @return True if there are more messages to load; otherwise false.
     */
    public Boolean getLoadMore() {
        return loadMore;
    }

    /**
     * Returns the list of parsed messages.
     * @return The list of parsed messages.
     */
    public List<Message> getMessages() {
        return messages;
    }


    /**
     * Returns the user's map of next message.
     * @return Map of next messages.
     */
    public List<IncrementalLoadingTracker> getNextMessagesMap() {
        return nextMessagesMap;
    }

    /**
     * A method that reads the message list XML response and parses it.
     * @param parser The XML parser.
     * @param endingTag The ending XML tag.
     * @throws XmlPullParserException
     * @throws IOException
     */
    @Override
    public void readFromXml(XmlPullParser parser, String endingTag) throws XmlPullParserException, IOException
    {
        int eventType = parser.next();
        // Every branch, including the skip of non-start events, must advance the parser, or this
        // loop never ends.
        while (XmlUtils.shouldContinueParsing(parser, eventType, endingTag))
        {
            if (eventType != XmlPullParser.START_TAG)
            {
                eventType = parser.next();
                continue;
            }
            switch (StringUtilities.toLowerCase(XmlUtils.getTagName(parser)))
            {
                case "messagelist":
                    // The list is cleared before the add, so a repeated MessageList element
                    // replaces the earlier messages rather than appending to them.
                    messages.clear();
                    messages.addAll(XmlUtils.parseList(parser, "Message", "MessageList", Message.class).getItems());
                    break;
                case "loadmore":
                    // Boolean.valueOf yields true only for "true" in any case; any other text,
                    // including an empty element, gives false.
                    loadMore = Boolean.valueOf(parser.nextText());
                    break;
                case "nextmessagesmap":
                    nextMessagesMap.clear();
                    // The end tag passed here is "nextMessagesMap" in mixed case, unlike the
                    // lower-cased name used to match it in the switch.
                    nextMessagesMap.addAll(XmlUtils.parseList(parser, "IncrementalLoadingTracker", "nextMessagesMap", IncrementalLoadingTracker.class).getItems());
                    break;
            }
            eventType = parser.next();
        }
    }
}
