package epic.mychart.android.library.messages;

import epic.mychart.android.library.custominterfaces.XmlReadable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A group of recipients for a Medical Advice Request.
 */
public class MedicalAdviceRecipients implements XmlReadable {
    /**
     * The lists are final and filled in place by readFromXml. The getters return these same lists,
     * so changes made by callers change this object.
     */
    private final AttachmentSettings attachmentSettings = new AttachmentSettings();
    private final ArrayList<MessageRecipient> poolRecipients = new ArrayList<>();
    private final ArrayList<MessageRecipient> providerRecipients = new ArrayList<>();
    private final ArrayList<Category> subjectCategories = new ArrayList<>();

    /**
     * @return The attachment settings.
     */
    public AttachmentSettings getAttachmentSettings() {
        return attachmentSettings;
    }

    /**
     * @return Recipients that we can route to someone in a pool of recipients.
     */
    public ArrayList<MessageRecipient> getPoolRecipients() {
        return poolRecipients;
    }

    /**
     * @return Recipients that we can route to a specific provider.
     */
    public ArrayList<MessageRecipient> getProviderRecipients() {
        return providerRecipients;
    }

    /**
     * @return The message subject categories we can use for a Medical Advice Request.
     */
    public ArrayList<Category> getSubjectCategories() {
        return subjectCategories;
    }

    @Override
    public void readFromXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Parse out attachment settings, and all types of recipients.
        for (int token = parser.next(); XmlUtils.continueParsing(parser, token, endTag); token = parser.next()) {
            if (token == XmlPullParser.START_TAG) {
                // Tags are lowercased with Locale.US, so matching ignores case and is not altered
                // by the device locale's casing rules.
                String name = XmlUtils.getTagName(parser).toLowerCase(Locale.US);

                if (name.equals("attachmentsettings")) {
                    // Tags other than the four below are skipped.
                    attachmentSettings.readFromXml(parser, "attachmentsettings");
                } else if (name.equals("poollist")) {
                    // Each list is cleared before it is filled, so a repeated tag replaces the
                    // earlier contents instead of appending to them.
                    poolRecipients.clear();
                    poolRecipients.addAll(XmlUtils.parseList(parser, "wpmessagerecipient",
                            "poollist", MessageRecipient.class).getItems());
                } else if (name.equals("providerlist")) {
                    providerRecipients.clear();
                    providerRecipients.addAll(XmlUtils.parseList(parser, "wpmessagerecipient",
                            "providerlist", MessageRecipient.class).getItems());
                } else if (name.equals("subjectlist")) {
                    subjectCategories.clear();
                    subjectCategories.addAll(XmlUtils.parseList(parser, "wpobject",
                            "subjectlist", Category.class).getItems());
                }
            }
        }
    }
}
