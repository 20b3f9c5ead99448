/*
 * Reads MyChart service XML through an Android pull parser with namespace processing on, and
 * builds request XML as plain strings. Parser-based readers walk events until isWithinTag sees the
 * end tag they were given or the document ends, then return or fill their results. Object readers
 * create each item through its no-argument constructor and hand it the parser at the item's start
 * tag, so where the parser stands afterwards depends on that item's readFromXml. String-based
 * readers build their own parser with createParser and turn parse failures into null, empty or
 * partial results. Many one-line public methods are further names that delegate to a single
 * implementation.
 */
package epic.mychart.android.library.utilities;

import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.custominterfaces.XmlReadable;
import epic.mychart.android.library.customobjects.ParcelableList;
import epic.mychart.android.library.customobjects.ServerListResult;

/**
 * Helpers for reading the XML that the MyChart web services return and for writing the XML
 * requests they take. The readers work on a namespace-aware pull parser; element names are
 * compared without their prefix and without regard to case.
 */
public class XmlUtils {

    /**
     * The XML Schema instance namespace: isNil looks up nil in it, and openTagWithNamespace binds
     * it to prefix i, so an i:nil written in a request and a nil read from a response refer to the
     * same namespace.
     */
    private static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

    /**
     * Protected so the alias classes can extend it; every helper is static and no instance state
     * is kept.
     */
    protected XmlUtils() {
    }

    /**
     * The list a reader fills, with the simple elements found beside the items.
     */
    public static class XmlListResults<T extends XmlReadable> extends ServerListResult<T> {
    }

    // region parser

    /** A namespace-aware pull parser over the given XML, positioned at the document start. */
    public static XmlPullParser createParser(String xml) throws XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespace processing, getName returns local names and isNil can find attributes by
        // namespace URI; getTagName still strips any prefix that remains.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // Null input is read as an empty string, so the parser always has a reader.
        parser.setInput(new StringReader(xml == null ? "" : xml));
        return parser;
    }

    /**
     * Alias of createParser; the other one-line methods that only return another method's result
     * are likewise second names with the same behaviour.
     */
    public static XmlPullParser getXmlParser(String xml) throws XmlPullParserException {
        return createParser(xml);
    }

    /** The name of the current element without any namespace prefix, or "" if there is none. */
    @NonNull
    public static String getTagName(XmlPullParser parser) {
        String name = parser.getName();
        // A null name, as on text events or at the document start, gives "", so callers can call
        // equalsIgnoreCase on the result without a null check.
        if (name == null) {
            return "";
        }
        // Example: a name of "s:Status" gives "Status"; a name with no colon is returned
        // unchanged.
        int colon = name.indexOf(':');
        return colon >= 0 ? name.substring(colon + 1) : name;
    }

    @NonNull
    public static String getElementName(XmlPullParser parser) {
        return getTagName(parser);
    }

    @NonNull
    public static String getCurrentTagName(XmlPullParser parser) {
        return getTagName(parser);
    }

    @NonNull
    public static String readTagName(XmlPullParser parser) {
        return getTagName(parser);
    }

    /**
     * True while the parser has not reached the end of the document or the end tag named
     * endTag: the loop condition of every reader.
     */
    public static boolean isWithinTag(XmlPullParser parser, int eventType, String endTag) {
        // The end of the document always stops a loop, so a reader given an end tag that never
        // appears still ends at END_DOCUMENT.
        if (eventType == XmlPullParser.END_DOCUMENT) {
            return false;
        }
        // Only an END_TAG whose local name matches endTag, ignoring case, stops the loop; a
        // START_TAG of that name continues it. Example: with endTag "Items", </items> returns
        // false and <Items> returns true. The first matching end tag stops it, even one that
        // closes a nested element of the same name.
        return !(eventType == XmlPullParser.END_TAG && getTagName(parser).equalsIgnoreCase(endTag));
    }

    /**
     * Alias of isWithinTag; the methods down to shouldContinueReading are further names for the
     * same check.
     */
    public static boolean continueParsing(XmlPullParser parser, int eventType, String endTag) {
        return isWithinTag(parser, eventType, endTag);
    }

    public static boolean continueReading(XmlPullParser parser, int eventType, String endTag) {
        return isWithinTag(parser, eventType, endTag);
    }

    public static boolean isBeforeEndTag(XmlPullParser parser, int eventType, String endTag) {
        return isWithinTag(parser, eventType, endTag);
    }

    public static boolean isContinuing(XmlPullParser parser, int eventType, String endTag) {
        return isWithinTag(parser, eventType, endTag);
    }

    public static boolean isInSection(XmlPullParser parser, int eventType, String endTag) {
        return isWithinTag(parser, eventType, endTag);
    }

    public static boolean isInTag(XmlPullParser parser, int eventType, String endTag) {
        return isWithinTag(parser, eventType, endTag);
    }

    public static boolean isInsideElement(XmlPullParser parser, int eventType, String endTag) {
        return isWithinTag(parser, eventType, endTag);
    }

    public static boolean isInsideNode(XmlPullParser parser, int eventType, String endTag) {
        return isWithinTag(parser, eventType, endTag);
    }

    public static boolean isInsideTag(XmlPullParser parser, int eventType, String endTag) {
        return isWithinTag(parser, eventType, endTag);
    }

    public static boolean isNotEndOfTag(XmlPullParser parser, int eventType, String endTag) {
        return isWithinTag(parser, eventType, endTag);
    }

    public static boolean isStillInElement(XmlPullParser parser, int eventType, String endTag) {
        return isWithinTag(parser, eventType, endTag);
    }

    public static boolean isWithinElement(XmlPullParser parser, int eventType, String endTag) {
        return isWithinTag(parser, eventType, endTag);
    }

    public static boolean shouldContinue(XmlPullParser parser, int eventType, String endTag) {
        return isWithinTag(parser, eventType, endTag);
    }

    public static boolean shouldContinueParsing(XmlPullParser parser, int eventType, String endTag) {
        return isWithinTag(parser, eventType, endTag);
    }

    public static boolean shouldContinueReading(XmlPullParser parser, int eventType, String endTag) {
        return isWithinTag(parser, eventType, endTag);
    }

    /** True if the current element carries xsi:nil="true". */
    public static boolean isNil(XmlPullParser parser) {
        try {
            // Attributes exist only on START_TAG events, so any other position counts as not nil;
            // an exception from getEventType is also treated as not nil.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                return false;
            }
        } catch (XmlPullParserException e) {
            return false;
        }
        // First tries the lookup by the XSI namespace URI, which finds nil when the document
        // declares that namespace.
        String nil = parser.getAttributeValue(XSI_NAMESPACE, "nil");
        if (nil == null) {
            // Fallback: scans attributes by name and takes the first one named nil or ending in
            // :nil, so a nil attribute under another or undeclared namespace still counts.
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                String name = parser.getAttributeName(i);
                if (name != null && (name.equals("nil") || name.endsWith(":nil"))) {
                    nil = parser.getAttributeValue(i);
                    break;
                }
            }
        }
        // Only the value true, in any case, counts; a missing attribute leaves nil null and gives
        // false.
        return "true".equalsIgnoreCase(nil);
    }

    public static boolean isNilElement(XmlPullParser parser) {
        return isNil(parser);
    }

    public static boolean isNullElement(XmlPullParser parser) {
        return isNil(parser);
    }

    // endregion

    // region readers

    /**
     * Adds the text of every element inside the element endTag to the collection. eventType is
     * the parser's current event (usually the start of endTag).
     */
    public static int readStringList(XmlPullParser parser, int eventType, Collection<String> list, String endTag)
            throws XmlPullParserException, IOException {
        // Returns the event that ended the loop, normally the END_TAG of endTag, so a caller can
        // carry on its own loop from there.
        int event = eventType;
        for (; isWithinTag(parser, event, endTag); event = parser.next()) {
            // The start tag of endTag itself is skipped, so a call positioned on <Names> does not
            // read it as text. Every other start tag is read with nextText, which moves to that
            // element's end tag; an element holding child elements makes nextText throw. Example:
            // <Names><s>a</s><s>b</s></Names> adds "a" and then "b".
            if (event == XmlPullParser.START_TAG && !getTagName(parser).equalsIgnoreCase(endTag)) {
                list.add(parser.nextText());
            }
        }
        return event;
    }

    /**
     * Aliases of readStringList down to parseStringList.
     */
    public static int readStringCollection(XmlPullParser parser, int eventType, Collection<String> list, String endTag)
            throws XmlPullParserException, IOException {
        return readStringList(parser, eventType, list, endTag);
    }

    public static int readStringElements(XmlPullParser parser, int eventType, Collection<String> list, String endTag)
            throws XmlPullParserException, IOException {
        return readStringList(parser, eventType, list, endTag);
    }

    public static int readTextItems(XmlPullParser parser, int eventType, Collection<String> list, String endTag)
            throws XmlPullParserException, IOException {
        return readStringList(parser, eventType, list, endTag);
    }

    public static int parseStringList(XmlPullParser parser, int eventType, Collection<String> list, String endTag)
            throws XmlPullParserException, IOException {
        return readStringList(parser, eventType, list, endTag);
    }

    /**
     * Reads the pairs of keyTag and valueTag elements inside listTag into the map (each value
     * belongs to the key read before it).
     */
    public static void readKeyValuePairs(String listTag, String keyTag, String valueTag, XmlPullParser parser, Map<String, String> map)
            throws XmlPullParserException, IOException {
        // key holds the latest key text until a value uses it and is then reset, so a value with
        // no key before it is ignored and a key followed by another key is replaced. A repeated
        // key overwrites the earlier entry. Example: <Key>a</Key><Value>1</Value><Value>2</Value>
        // stores only a=1.
        String key = null;
        // Starts from the parser's current event, so it can be called on the listTag start tag or
        // before it.
        for (int event = parser.getEventType(); isWithinTag(parser, event, listTag); event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = getTagName(parser);
            if (name.equalsIgnoreCase(keyTag)) {
                key = parser.nextText();
            } else if (name.equalsIgnoreCase(valueTag) && key != null) {
                map.put(key, parser.nextText());
                key = null;
            }
        }
    }

    /** Reads the Key/Value pairs (a serialized dictionary) inside endTag. */
    @NonNull
    public static HashMap<String, String> readStringMap(XmlPullParser parser, String endTag)
            throws XmlPullParserException, IOException {
        // The element names Key and Value are compared ignoring case, like every name here.
        HashMap<String, String> map = new HashMap<>();
        readKeyValuePairs(endTag, "Key", "Value", parser, map);
        return map;
    }

    /**
     * Parses a dictionary (keyTag and valueTag pairs inside dictTag) from xml into the map,
     * replacing its contents. Unreadable XML leaves the map as it was.
     */
    public static void storeDictionary(String dictTag, String keyTag, String valueTag, String xml, Map<String, String> map) {
        // Pairs go into a separate map first, so a failure part way leaves the caller's map
        // unchanged rather than half replaced.
        HashMap<String, String> values = new HashMap<>();
        try {
            XmlPullParser parser = createParser(xml);
            readKeyValuePairs(dictTag, keyTag, valueTag, parser, values);
        } catch (XmlPullParserException | IOException e) {
            return;
        }
        // A null map is accepted and nothing is stored; otherwise old entries are removed before
        // the parsed ones are added, so keys absent from the XML disappear.
        if (map != null) {
            map.clear();
            map.putAll(values);
        }
    }

    /** The text of the first element named tag in xml, or null. */
    @Nullable
    public static String getElementValue(String xml, String tag) {
        try {
            XmlPullParser parser = createParser(xml);
            // Scans the whole document from its start and stops at the first matching start tag at
            // any depth. An element holding child elements makes nextText throw, which is caught
            // below and gives null, as unreadable XML does.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && getTagName(parser).equalsIgnoreCase(tag)) {
                    return parser.nextText();
                }
            }
        } catch (XmlPullParserException | IOException e) {
            return null;
        }
        // No matching element was found before the end of the document.
        return null;
    }

    /**
     * Aliases of getElementValue.
     */
    @Nullable
    public static String getTagValue(String xml, String tag) {
        return getElementValue(xml, tag);
    }

    @Nullable
    public static String extractValue(String xml, String tag) {
        return getElementValue(xml, tag);
    }

    // endregion

    // region objects and lists

    private static <T> T newInstance(Class<T> cls) {
        try {
            // Any class with a no-argument constructor works, whatever its visibility, because
            // setAccessible is called before newInstance.
            Constructor<T> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an unchecked IllegalArgumentException, which the readers'
            // catch blocks for parser and IO errors do not catch, so it reaches their callers.
            throw new IllegalArgumentException("Cannot create " + cls.getName(), e);
        }
    }

    /**
     * Reads every itemTag element up to the end of listTag (or of the document) into a list; the
     * simple text elements that are direct children of listTag go into the extra elements.
     */
    @NonNull
    public static <T extends XmlReadable> XmlListResults<T> parseList(XmlPullParser parser, String itemTag, String listTag, Class<T> cls)
            throws XmlPullParserException {
        XmlListResults<T> result = new XmlListResults<>();
        try {
            readListInto(parser, itemTag, listTag, cls, result);
        } catch (IOException e) {
            // IO errors are rethrown as XmlPullParserException with the parser's position and the
            // original cause, so callers handle one checked type.
            throw new XmlPullParserException(e.getMessage(), parser, e);
        }
        return result;
    }

    private static <T extends XmlReadable> void readListInto(XmlPullParser parser, String itemTag, String listTag, Class<T> cls, ServerListResult<T> result)
            throws XmlPullParserException, IOException {
        // listDepth stays -1 until the listTag start tag is seen; if the parser starts already
        // inside the list, only items are collected and no extra elements.
        int listDepth = -1;
        // childName is the open direct child of the list whose text is being gathered, or null;
        // childText collects that text across TEXT events.
        String childName = null;
        StringBuilder childText = new StringBuilder();
        for (int event = parser.getEventType(); isWithinTag(parser, event, listTag); event = parser.next()) {
            // Text and end events are handled before the START_TAG check, so a simple child's
            // content and its close are both seen.
            if (event == XmlPullParser.TEXT && childName != null) {
                childText.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG && childName != null) {
                // The first end tag after a direct child opened records it. Example:
                // <List><Status>OK</Status><Item>…</Item></List> puts Status=OK in the extra
                // elements and the Item in the object list; an empty child records "".
                result.getExtraElements().put(childName, childText.toString());
                childName = null;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = getTagName(parser);
            // Any start tag clears childName, so a direct child that contains other elements is
            // not recorded as text.
            childName = null;
            if (name.equalsIgnoreCase(itemTag)) {
                T item = newInstance(cls);
                // The item reads itself from its own start tag; the loop then advances from
                // wherever readFromXml left the parser.
                item.readFromXml(parser, itemTag);
                result.getObjectList().add(item);
            } else if (name.equalsIgnoreCase(listTag) && listDepth < 0) {
                listDepth = parser.getDepth();
            } else if (listDepth >= 0 && parser.getDepth() == listDepth + 1) {
                childName = name;
                childText.setLength(0);
            }
        }
    }

    /**
     * Like parseList, but never fails: if the XML breaks off, the items read up to there are
     * returned.
     */
    public static <T extends XmlReadable> XmlListResults<T> readList(XmlPullParser parser, String itemTag, String listTag, Class<T> cls) {
        XmlListResults<T> result = new XmlListResults<>();
        try {
            // On a failure the result keeps the items and extra elements read so far; the item
            // being read when it happened is not added.
            readListInto(parser, itemTag, listTag, cls, result);
        } catch (XmlPullParserException | IOException e) {
            // keep what was read
        }
        return result;
    }

    /**
     * Aliases of parseList down to parseServerListFromXml; they declare IOException, though
     * parseList itself throws only XmlPullParserException.
     */
    public static <T extends XmlReadable> XmlListResults<T> parseResult(XmlPullParser parser, String itemTag, String listTag, Class<T> cls)
            throws XmlPullParserException, IOException {
        return parseList(parser, itemTag, listTag, cls);
    }

    public static <T extends XmlReadable> XmlListResults<T> readElementList(XmlPullParser parser, String itemTag, String listTag, Class<T> cls)
            throws XmlPullParserException, IOException {
        return parseList(parser, itemTag, listTag, cls);
    }

    public static <T extends XmlReadable> XmlListResults<T> readPropertyList(XmlPullParser parser, String itemTag, String listTag, Class<T> cls)
            throws XmlPullParserException, IOException {
        return parseList(parser, itemTag, listTag, cls);
    }

    public static <T extends XmlReadable> XmlListResults<T> parseWPObjectList(XmlPullParser parser, String itemTag, String listTag, Class<T> cls)
            throws XmlPullParserException, IOException {
        return parseList(parser, itemTag, listTag, cls);
    }

    public static <T extends XmlReadable> XmlListResults<T> parseServerListFromXml(XmlPullParser parser, String itemTag, String listTag, Class<T> cls)
            throws XmlPullParserException, IOException {
        return parseList(parser, itemTag, listTag, cls);
    }

    /** Same as parseList. */
    public static <T extends XmlReadable> XmlListResults<T> parseArray(XmlPullParser parser, String itemTag, String listTag, Class<T> cls)
            throws XmlPullParserException {
        return parseList(parser, itemTag, listTag, cls);
    }

    /** Like parseList, into a list that can be kept in a Bundle. */
    @NonNull
    public static <T extends IParcelable> ParcelableList<T> parseParcelableList(XmlPullParser parser, String itemTag, String listTag, Class<T> cls)
            throws XmlPullParserException, IOException {
        ParcelableList<T> result = new ParcelableList<>();
        // Unlike parseList, IO errors are passed on unwrapped.
        readListInto(parser, itemTag, listTag, cls, result);
        return result;
    }

    /**
     * This overload takes a whole document and delegates to parseServerList, not to the parser
     * overload, so bad XML gives a result instead of an exception.
     */
    public static <T extends XmlReadable> XmlListResults<T> parseList(String xml, String itemTag, Class<T> cls) {
        return parseServerList(xml, itemTag, cls);
    }

    /**
     * Every itemTag element of the whole document; an empty list if the XML cannot be read.
     */
    @NonNull
    public static <T extends XmlReadable> XmlListResults<T> parseServerList(String xml, String itemTag, Class<T> cls) {
        XmlListResults<T> result = new XmlListResults<>();
        try {
            XmlPullParser parser = createParser(xml);
            // the root's own text elements (e.g. Status) are kept as the extra elements
            String rootChild = null;
            StringBuilder text = new StringBuilder();
            // Walks the whole document: items are read wherever they appear, not only under one
            // list element.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && getTagName(parser).equalsIgnoreCase(itemTag)) {
                    T item = newInstance(cls);
                    item.readFromXml(parser, itemTag);
                    result.getObjectList().add(item);
                    rootChild = null;
                } else if (event == XmlPullParser.START_TAG) {
                    // Depth 2 is a direct child of the root; a deeper start tag or an item clears
                    // rootChild, so only root children with plain text are kept. Example:
                    // <R><Status>1</Status><Item/></R> gives Status=1 and one item.
                    rootChild = parser.getDepth() == 2 ? getTagName(parser) : null;
                    text.setLength(0);
                } else if (event == XmlPullParser.TEXT && rootChild != null) {
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_TAG && rootChild != null && parser.getDepth() == 2) {
                    result.getExtraElements().put(rootChild, text.toString());
                    rootChild = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // A parse failure returns what was collected before it, so the list may be partial
            // rather than empty.
            return result;
        }
        return result;
    }

    /**
     * The object read from the first element named tag of xml, or null if there is no such
     * element or the XML cannot be read.
     */
    @Nullable
    public static <T extends XmlReadable> T parseObject(String xml, String tag, Class<T> cls) {
        try {
            XmlPullParser parser = createParser(xml);
            // Only the first matching start tag at any depth is read; later ones are ignored.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && getTagName(parser).equalsIgnoreCase(tag)) {
                    T item = newInstance(cls);
                    item.readFromXml(parser, tag);
                    return item;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // A parser or IO error, whether from the XML or from readFromXml, gives null, the same
            // as no matching element.
            return null;
        }
        return null;
    }

    /**
     * Aliases of parseObject down to deserialize.
     */
    @Nullable
    public static <T extends XmlReadable> T parse(String xml, String tag, Class<T> cls) {
        return parseObject(xml, tag, cls);
    }

    @Nullable
    public static <T extends XmlReadable> T parseResponse(String xml, String tag, Class<T> cls) {
        return parseObject(xml, tag, cls);
    }

    @Nullable
    public static <T extends XmlReadable> T parseXml(String xml, String tag, Class<T> cls) {
        return parseObject(xml, tag, cls);
    }

    @Nullable
    public static <T extends XmlReadable> T parseFromXml(String xml, String tag, Class<T> cls) {
        return parseObject(xml, tag, cls);
    }

    @Nullable
    public static <T extends XmlReadable> T deserialize(String xml, String tag, Class<T> cls) {
        return parseObject(xml, tag, cls);
    }

    // endregion

    // region text

    /** Escapes the XML special characters of text; quotes too if escapeQuotes. */
    public static String escapeXml(String text, boolean escapeQuotes) {
        if (text == null) {
            return "";
        }
        // Initial capacity is the input length; each escaped character makes the result longer and
        // the builder grows.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                // The ampersand is escaped too, so entities already in the text are escaped again:
                // "&lt;" becomes "&amp;lt;".
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                // Quotes only need escaping inside attribute values; with escapeQuotes false they
                // pass through, as element text allows. Example: a<"b" with false gives a&lt;"b".
                case '"':
                    sb.append(escapeQuotes ? "&quot;" : "\"");
                    break;
                case '\'':
                    sb.append(escapeQuotes ? "&apos;" : "'");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Decodes the entities still left in text read from the server (text that was escaped twice),
     * trimming it if trim. Null gives "".
     */
    @NonNull
    public static String decodeText(String text, boolean trim) {
        if (text == null) {
            return "";
        }
        // &amp; is replaced last, so each entity is decoded one level only: "&amp;lt;" becomes
        // "&lt;", not "<". Numeric entities other than &#39; are left as they are.
        String decoded = text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&#39;", "'").replace("&amp;", "&");
        return trim ? decoded.trim() : decoded;
    }

    @NonNull
    public static String cleanText(String text, boolean trim) {
        return decodeText(text, trim);
    }

    // endregion

    // region writing

    /** The URI of a MyChart service namespace, e.g. urn:Epic-com:MyChartMobile.2014.Services. */
    public static String getNamespaceUri(CustomAsyncTask.Namespace namespace) {
        // A null namespace or an empty suffix gives the 2010 form; otherwise the first character
        // of the suffix is dropped and the rest goes between MyChartMobile. and .Services. A
        // one-character suffix leaves that middle part empty.
        String suffix = namespace == null ? "" : namespace.get();
        String year = StringUtilities.isNullOrEmpty(suffix) ? "2010" : suffix.substring(1);
        return "urn:Epic-com:MyChartMobile." + year + ".Services";
    }

    /**
     * Alias of getNamespaceUri.
     */
    public static String getNamespaceUrl(CustomAsyncTask.Namespace namespace) {
        return getNamespaceUri(namespace);
    }

    /**
     * The name is neither escaped nor checked, so the caller must pass a valid element name.
     */
    public static String openTag(String name) {
        return "<" + name + ">";
    }

    /**
     * Aliases of openTag.
     */
    public static String startTag(String name) {
        return openTag(name);
    }

    public static String writeStartTag(String name) {
        return openTag(name);
    }

    public static String createStartTag(String name) {
        return openTag(name);
    }

    /** The start tag of a request's root element, declaring the service namespace. */
    public static String openTagWithNamespace(String name, CustomAsyncTask.Namespace namespace) {
        // Example: name Req with a null namespace gives <Req
        // xmlns="urn:Epic-com:MyChartMobile.2010.Services" xmlns:i= followed by the XSI namespace.
        // The default namespace places the root and its unprefixed children in the service
        // namespace.
        return "<" + name + " xmlns=\"" + getNamespaceUri(namespace) + "\" xmlns:i=\"" + XSI_NAMESPACE + "\">";
    }

    /**
     * Aliases of openTagWithNamespace.
     */
    public static String createStartTag(String name, CustomAsyncTask.Namespace namespace) {
        return openTagWithNamespace(name, namespace);
    }

    public static String startTagWithNamespace(String name, CustomAsyncTask.Namespace namespace) {
        return openTagWithNamespace(name, namespace);
    }

    public static String writeStartTagWithNamespace(String name, CustomAsyncTask.Namespace namespace) {
        return openTagWithNamespace(name, namespace);
    }

    /**
     * Nothing checks that it matches the open tag; callers pass the same name to both.
     */
    public static String closeTag(String name) {
        return "</" + name + ">";
    }

    /**
     * Aliases of closeTag.
     */
    public static String endTag(String name) {
        return closeTag(name);
    }

    public static String writeEndTag(String name) {
        return closeTag(name);
    }

    public static String createEndTag(String name) {
        return closeTag(name);
    }

    /** An element holding value as it is (callers escape or wrap it in CDATA themselves). */
    public static String element(String name, String value) {
        // Example: element("Id", "5") gives <Id>5</Id>; a null value gives <Id></Id>, an empty
        // element rather than an omitted or i:nil one. Text with < or & must go through escapeXml
        // first.
        return openTag(name) + (value == null ? "" : value) + closeTag(name);
    }

    /**
     * Aliases of element down to writeElement.
     */
    public static String buildElement(String name, String value) {
        return element(name, value);
    }

    public static String createElement(String name, String value) {
        return element(name, value);
    }

    public static String tagWithValue(String name, String value) {
        return element(name, value);
    }

    public static String valueTag(String name, String value) {
        return element(name, value);
    }

    public static String writeElement(String name, String value) {
        return element(name, value);
    }

    // endregion
}
