/*
 * Represents one message as a plain model: readFromXml fills it from a server XML section, and
 * writeToParcel, the Parcel constructor and CREATOR move it between Android components in one
 * fixed field order. It is also an image request for a provider photo. The four image methods
 * forward to the sender when the folder is INBOX and to the recipient otherwise, so the folder set
 * through setFolder decides whose picture is shown. Equality and hashing look only at objectId.
 * Lists are created once and filled in place by both the XML and the Parcel paths.
 */
package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Message implements epic.mychart.android.library.custominterfaces.IParcelable,
        epic.mychart.android.library.images.ProviderImageRequest{
    /**
     * Maps server integer codes to reasons a reply is not allowed; kNoReplyReasonUnspecified (-1)
     * is the fallback used when the code is missing or unreadable.
     */
    public enum NoReplyReason {
        kNoReplyReasonUnspecified(-1),
        kNoReplyReasonWebMessage(87),
        kNoReplyReasonAutomatedMessage(88),
        kNoReplyReasonMarkedNoReply(89),
        kNoReplyReasonExpired(90),
        kNoReplyReasonCrossDeployment(91),
        kNoReplyReasonClosedEncounter(92),
        kNoReplyReasonMaintenance(93);

        private final int id;
        NoReplyReason(int id) {
            this.id = id;
        }

        public int getValue() {
            return id;
        }

        /**
         * Linear search over the constants; any code with no constant, such as 0, returns null
         * rather than a default, so callers must handle null.
         */
        public static NoReplyReason getEnum(int value) {
            for (NoReplyReason v : values())
                if (v.getValue() == value) return v;

            return null;
        }
    }

    /**
     * Server integer codes for the kind of message. The codes are not contiguous: 21, 23 and 24
     * have no constant, so getEnum(21) returns null.
     */
    public enum MessageType {
        kMessageTypeReply(-1),
        kMessageTypeMedicalAdvice(11),
        kMessageTypeAppointmentRequest(12),
        kMessageTypeAppointmentCancel(13),
        kMessageTypeCustomerService(14),
        kMessageTypeHMSchedule(15),
        kMessageTypeMedsRenewal(16),
        kMessageTypeDemographicsUpdate(17),
        kMessageTypeReferralRequest(18),
        kMessageTypeCreditCardPayment(19),
        kMessageTypePreferencesUpdate(20),
        kMessageTypeHistoryQuestionnaire(22),
        kMessageTypeEvisit(25);

        private final int _value;

        MessageType(int value) {
            _value = value;
        }

        public static MessageType getEnum(int value) {
            for (MessageType v : values())
                if (v.getValue() == value) return v;

            return null;
        }

        public int getValue() {
            return _value;
        }

    }

    /**
     * Sole identity of the message: equals and hashCode compare only this value.
     */
    private String objectId;
    /**
     * Only the parcel methods touch this field here; it holds its slot in the parcel order.
     */
    private String reservedId;
    private MessageRecipient toRecipient;
    private MessageRecipient fromRecipient;
    private String subject;
    /**
     * Like reservedId, only written to and read back from the parcel, in its fixed position.
     */
    private String reservedText;
    private String body;
    private String htmlBody;
    private Date date;
    private boolean read;
    private boolean canBeReplied;
    private boolean allowAttachmentsForReply;
    private boolean hasIncompleteTask;
    private boolean hasAttachments;
    /**
     * Only the constructors set this flag, to false or to the sixth parceled boolean, and it
     * travels as the last element of that boolean array.
     */
    private boolean extraFlag;
    private String note;
    /**
     * Starts as kNoReplyReasonUnspecified; readFromXml restores that default if parsing left null,
     * but the Parcel constructor can leave it null.
     */
    private NoReplyReason noReplyReason;
    /**
     * Final so the reference never changes; readFromXml and the Parcel constructor append to it
     * and getMessageViewers hands out this same list.
     */
    private final List<MessageViewer> messageViewers;
    private final List<MessageTask> messageTasks;
    /**
     * Kept separate from attachmentCount, which comes from its own XML tag; the list size and the
     * count are not kept in step.
     */
    private final List<Attachment> attachments;
    private MessageType messageType;
    private String name;
    private OrganizationInfo organization;
    /**
     * Parsed from the attachmentcount tag; a non-numeric value becomes 0.
     */
    private int attachmentCount;
    // folder information (not parceled)
    private epic.mychart.android.library.messages.MessageService.MessageFolder folder;
    /**
     * Starts as UNSPECIFIED and must stay non-null, because writeToParcel calls getType on it, as
     * it does on confidentialitySetting.
     */
    private epic.mychart.android.library.messages.GetMessageViewersResponse.MessageViewerSetting viewerSetting;
    private epic.mychart.android.library.messages.GetMessageViewersResponse.ConfidentialitySetting confidentialitySetting;
    /**
     * Defaults to an empty string, as does patientWpr, so the getters return "" rather than null
     * when the XML has no such tag.
     */
    private String userWpr;
    private String patientWpr;

    private void setAllowAttachmentsForReply(boolean allowAttachmentsForReply) {
        this.allowAttachmentsForReply = allowAttachmentsForReply;
    }

    private void setHasAttachments(boolean hasAttachments) {
        this.hasAttachments = hasAttachments;
    }

    private void setNoReplyReason(NoReplyReason noReplyReason) {
        this.noReplyReason = noReplyReason;
    }

    /**
     * Sets every default that later code relies on: non-null lists, organization and settings, and
     * the Unspecified no-reply reason.
     */
    public Message() {
        this.noReplyReason = NoReplyReason.kNoReplyReasonUnspecified;
        this.messageViewers = new ArrayList<>();
        this.userWpr = "";
        this.patientWpr = "";
        this.messageTasks = new ArrayList<>();
        this.attachments = new ArrayList<>();
        this.extraFlag = false;
        this.organization = new OrganizationInfo();
        this.viewerSetting = epic.mychart.android.library.messages.GetMessageViewersResponse.MessageViewerSetting.UNSPECIFIED;
        this.confidentialitySetting =
                epic.mychart.android.library.messages.GetMessageViewersResponse.ConfidentialitySetting.UNSPECIFIED;
    }

    public boolean isRead() { return read; }

    public epic.mychart.android.library.messages.GetMessageViewersResponse.MessageViewerSetting getViewerSetting() { return viewerSetting; }

    public String getSubject() { return subject; }

    public List<MessageTask> getMessageTasks() { return messageTasks; }

    public MessageRecipient getToRecipient() { return toRecipient; }

    public String getUserWpr() {
        return userWpr;
    }

    List<MessageViewer> getMessageViewers() { return messageViewers; }

    /**
     * Clears the final list and copies the given items into it, so holders of the list returned by
     * getAttachments see the new content.
     */
    void setAttachments(List<Attachment> attachments) {
        this.attachments.clear();
        this.attachments.addAll(attachments);
    }

    public void setBody( String body ) {
        this.body = body;
    }

    void setCanBeReplied( boolean CanBeReplied ) {
        this.canBeReplied = CanBeReplied;
    }

    /**
     * Takes the raw server date text and stores the Date produced by DateUtil.parseServerDate.
     */
    public void setDate(String date) {
        this.date = DateUtil.parseServerDate(date);
    }

    MessageService.MessageFolder getFolder() {
        return folder;
    }

    void setFolder( MessageService.MessageFolder folder ) {
        this.folder = folder;
    }

    public void setFromRecipient(MessageRecipient fromRecipient) {
        this.fromRecipient = fromRecipient;
    }

    void setHasIncompleteTask(boolean hasIncompleteTask) {
        this.hasIncompleteTask = hasIncompleteTask;
    }

    public void setHtmlBody( String HtmlBody ) {
        this.htmlBody = HtmlBody;
    }

    public void setObjectId(String ObjectId) {
        this.objectId = ObjectId;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public void setNote(String note) {
        this.note = note;
    }

    boolean isAllowAttachmentsForReply() {
        return allowAttachmentsForReply;
    }

    int getAttachmentCount() {
        return attachmentCount;
    }

    @Override
    public String getCacheKey() {
        // Inbox messages show the sender's image and all other folders show the recipient's. The
        // chosen recipient must be non-null, or this throws. The same rule applies to usesSerId,
        // getImageUrl and getSerId.
        if(folder == MessageService.MessageFolder.INBOX) {
            return getFromRecipient().getCacheKey();
        } else {
            return getToRecipient().getCacheKey();
        }
    }

    List<Attachment> getAttachments() {
        return attachments;
    }

    /**
     * Also pushes the organization onto the sender, whose image cache key depends on it. Only a
     * sender already set receives it, so if the From element comes after orgInfo in the XML, the
     * sender keeps its own organization.
     */
    public void setOrganization(OrganizationInfo organization) {
        this.organization = organization;
        if (getFromRecipient() != null) {
            getFromRecipient().setOrganization(getOrganization());
        }
    }

    @Override
    public boolean usesSerId() {
        if(folder == MessageService.MessageFolder.INBOX) {
            return getFromRecipient().usesSerId();
        } else {
            return getToRecipient().usesSerId();
        }
    }

    // Two Messages are equivalent if they have the same objectID
    @Override
    public boolean equals(Object obj) {
        // Two messages with null objectId count as equal; this matches hashCode, which gives both
        // the value 31.
        if (this == obj)
            return true;
        if ( ! (obj instanceof Message)) {
            return false;
        }
        Message other = (Message)obj;
        if ( objectId == null ) {
            return other.objectId == null;
        } else {
            return objectId.equals( other.objectId );
        }
    }

    public String getBody() {
        return body;
    }

    /**
     * Follows the same INBOX rule as getCacheKey: the sender's photo URL for the inbox and the
     * recipient's for every other folder.
     */
    @Override
    public String getImageUrl() {
        if(folder == MessageService.MessageFolder.INBOX) {
            return getFromRecipient().getImageUrl();
        } else {
            return getToRecipient().getImageUrl();
        }
    }

    public void setRead( boolean isRead ) {
        this.read = isRead;
    }

    @Override
    public OrganizationInfo getOrganization() {
        return organization;
    }

    @Override
    public String getSerId() {
        if(folder == MessageService.MessageFolder.INBOX) {
            return getFromRecipient().getSerId();
        } else {
            return getToRecipient().getSerId();
        }
    }

    /**
     * Expects the parser on the start tag of sectionName and reads events until XmlUtils says the
     * section has ended. Each start tag is first mapped to an index, then dispatched by a second
     * switch; tags with no index stay at -1 and are skipped. Nested elements such as From, To,
     * MessageTask, MessageViewer, Attachment and orgInfo are handed to their own readFromXml,
     * which consumes events up to the end of that element.
     */
    @Override
    public void readFromXml(XmlPullParser xpp, String sectionName) throws XmlPullParserException, IOException {
        int event = xpp.next();
        while (XmlUtils.isInSection(xpp, event, sectionName)) {
            if (event == XmlPullParser.START_TAG) {
                int method = -1;
                // Lowercases with Locale.US so the comparison does not depend on the device
                // language; under a Turkish locale, for example, "objectId" would not lowercase to
                // "objectid".
                String tagName = XmlUtils.getTagName(xpp).toLowerCase(Locale.US);
                switch (tagName)
                {
                    case "name":
                        method = 0;
                        break;
                    case "objectid":
                        method = 1;
                        break;
                    case "body":
                        method = 2;
                        break;
                    case "htmlbody":
                        method = 3;
                        break;
                    case "date":
                        method = 4;
                        break;
                    case "from":
                        method = 5;
                        break;
                    case "hasattachments":
                        method = 6;
                        break;
                    case "hasincompletetask":
                        method = 7;
                        break;
                    case "read":
                        method = 8;
                        break;
                    case "subject":
                        method = 9;
                        break;
                    case "to":
                        method = 10;
                        break;
                    case "canbereplied":
                        method = 11;
                        break;
                    case "allowattachmentsforreply":
                        method = 12;
                        break;
                    case "note":
                        method = 13;
                        break;
                    case "note_id":
                        method = 14;
                        break;
                    case "messagetask":
                        method = 15;
                        break;
                    case "messageviewer":
                        method = 16;
                        break;
                    case "attachment":
                        method = 17;
                        break;
                    case "orginfo":
                        method = 18;
                        break;
                    case "attachmentcount":
                        method = 19;
                        break;
                    case "showviewerssetting":
                        method = 20;
                        break;
                    case "confidentialmessagingsetting":
                        method = 21;
                        break;
                    case "userwpr":
                        method = 22;
                        break;
                    case "patientwpr":
                        method = 23;
                        break;
                    case "messagetype":
                        method = 24;
                        break;
                }
                switch (method)
                {
                    case 0:
                        setName(xpp.nextText());
                        break;
                    case 1:
                        setObjectId(xpp.nextText());
                        break;
                    case 2:
                        // Remove carriage returns at parse time.
                        setBody(StringUtilities.removeCarriageReturns(xpp.nextText()) );
                        break;
                    case 3:
                        setHtmlBody(xpp.nextText());
                        break;
                    case 4:
                        setDate(xpp.nextText());
                        break;
                    case 5:
                        MessageRecipient from = new MessageRecipient();
                        from.readFromXml(xpp, "From");
                        setFromRecipient(from);
                        break;
                    case 6:
                        // Boolean.valueOf gives true only for "true" in any letter case; empty or
                        // any other text gives false, and the same holds for the other flag tags.
                        setHasAttachments(Boolean.valueOf(xpp.nextText()));
                        break;
                    case 7:
                        setHasIncompleteTask( Boolean.valueOf(xpp.nextText()));
                        break;
                    case 8:
                        setRead( Boolean.valueOf(xpp.nextText()));
                        break;
                    case 9:
                        setSubject(xpp.nextText());
                        break;
                    case 10:
                        MessageRecipient to = new MessageRecipient();
                        to.readFromXml(xpp, "To");
                        setToRecipient( to );
                        break;
                    case 11:
                        setCanBeReplied( Boolean.valueOf(xpp.nextText()));
                        break;
                    case 12:
                        setAllowAttachmentsForReply( Boolean.valueOf( xpp.nextText()));
                        break;
                    case 13:
                        setNote(xpp.nextText());
                        break;
                    case 14:
                        try {
                            // Non-numeric text falls to Unspecified in the catch; a number with no
                            // matching reason yields null here and is replaced after the loop.
                            setNoReplyReason(NoReplyReason.getEnum(Integer.valueOf(xpp.nextText())));
                        }
                        catch (NumberFormatException e) {
                            setNoReplyReason(NoReplyReason.kNoReplyReasonUnspecified);
                        }
                        break;
                    case 15:
                        MessageTask task = new MessageTask();
                        task.readFromXml(xpp, "MessageTask");
                        messageTasks.add(task);
                        break;
                    case 16:
                        MessageViewer viewer = new MessageViewer();
                        viewer.readFromXml(xpp, "MessageViewer");
                        messageViewers.add(viewer);
                        break;
                    case 17:
                        Attachment at = new Attachment();
                        at.readFromXml(xpp, "Attachment");
                        attachments.add(at);
                        break;
                    case 18:
                        OrganizationInfo o = new OrganizationInfo();
                        o.readFromXml(xpp, "orgInfo");
                        // Goes through setOrganization so an already parsed sender gets this
                        // organization too.
                        setOrganization(o);
                        break;
                    case 19:
                        try
                        {
                            attachmentCount = Integer.valueOf(xpp.nextText());
                        }
                        catch (NumberFormatException e)
                        {
                            attachmentCount = 0;
                        }
                        break;
                    case 20:
                        // The text is turned into 1 for "true" and 0 otherwise before conversion,
                        // e.g. "TRUE" becomes 1; the confidentiality setting below works the same
                        // way.
                        viewerSetting =
                                epic.mychart.android.library.messages.GetMessageViewersResponse.MessageViewerSetting.toMessageViewerSetting(Boolean.parseBoolean(xpp.nextText()) ? 1 : 0);
                        break;
                    case 21:
                        confidentialitySetting =
                                epic.mychart.android.library.messages.GetMessageViewersResponse.ConfidentialitySetting.toConfidentialitySetting(Boolean.parseBoolean(xpp.nextText()) ? 1 : 0);
                        break;
                    case 22:
                        userWpr = xpp.nextText();
                        break;
                    case 23:
                        patientWpr = xpp.nextText();
                        break;
                    case 24:
                        try
                        {
                            // Both an unknown code and non-numeric text leave messageType null, so
                            // getMessageType can return null.
                            messageType = MessageType.getEnum(Integer.valueOf(xpp.nextText()));
                        }
                        catch(NumberFormatException e)
                        {
                            messageType = null;
                        }
                        break;
                }
            }
            event = xpp.next();
        }
        // Ensures a parsed message never reports a null no-reply reason, e.g. when note_id held 0
        // or the tag was absent and the field had been cleared.
        if(getNoReplyReason() == null) {
            setNoReplyReason(NoReplyReason.kNoReplyReasonUnspecified);
        }
    }

    /**
     * Uses the same single field as equals: 31 when objectId is null, otherwise 31 plus the
     * string's hash.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        if ( objectId == null ) {
            result = prime * result
                    + 0;
        } else {
            result = prime * result
                    + objectId.hashCode();
        }
        return result;
    }

    boolean isCanBeReplied() {
        return canBeReplied;
    }

    public void setSubject(String Subject) {
        this.subject = Subject;
    }

    public Date getDate() {
        return date;
    }

    public void setToRecipient(MessageRecipient recipient) {
        this.toRecipient = recipient;
    }

    public MessageRecipient getFromRecipient() {
        return fromRecipient;
    }

    boolean getHasAttachments() {
        return hasAttachments;
    }

    boolean getHasIncompleteTask() {
        return hasIncompleteTask;
    }

    public String getHtmlBody() {
        return htmlBody;
    }

    public String getObjectId() {
        return objectId;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public String getNote() {
        return note;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Write order must match the Parcel constructor exactly, because Parcel reads by position. The
     * folder is not written.
     */
    @Override
    public void writeToParcel(Parcel pc, int pf)
    {
        pc.writeString(objectId);
        pc.writeString(reservedId);
        pc.writeParcelable(toRecipient, pf);
        pc.writeParcelable(fromRecipient, pf);
        pc.writeString(subject);
        pc.writeString(reservedText);
        pc.writeString(body);
        pc.writeString(htmlBody);
        // A null date is written as 0, and the reader turns 0 back into null, so a Date at exactly
        // the epoch also comes back as null.
        pc.writeLong(date == null ? 0 : date.getTime());
        // Index order here (read, canBeReplied, allowAttachmentsForReply, hasIncompleteTask,
        // hasAttachments, extraFlag) is the order the Parcel constructor unpacks.
        boolean[] array = {read, canBeReplied, allowAttachmentsForReply, hasIncompleteTask, hasAttachments, extraFlag};
        pc.writeBooleanArray(array);
        pc.writeString(note);
        // Null is written as 0, which NoReplyReason.getEnum maps back to null.
        pc.writeInt( noReplyReason == null ? 0 : noReplyReason.getValue());
        pc.writeList( messageViewers );
        pc.writeList( messageTasks );
        pc.writeList(attachments);
        // Null is written as 0; MessageType has no code 0, so it reads back as null.
        pc.writeInt(messageType != null ? messageType.getValue() : 0);
        pc.writeString(name);
        pc.writeParcelable(organization, pf);
        pc.writeInt(attachmentCount);
        pc.writeInt(viewerSetting.getType());
        pc.writeInt(confidentialitySetting.getType());
        pc.writeString(userWpr);
        pc.writeString(patientWpr);
    }

    /**
     * Rebuilds a message from a Parcel filled by writeToParcel, reading each value in the same
     * order.
     */
    public Message(Parcel psource) {
        //We need to get values from the parcel in the same order as we wrote them to that parcel.
        objectId = psource.readString();
        reservedId = psource.readString();
        toRecipient = psource.readParcelable(MessageRecipient.class.getClassLoader());
        fromRecipient = psource.readParcelable(MessageRecipient.class.getClassLoader());
        subject = psource.readString();
        reservedText = psource.readString();
        body = psource.readString();
        htmlBody = psource.readString();
        long time = psource.readLong();
        if (time != 0L) {
            date = new Date(time);
        } else {
            date = null;
        }
        // Length must equal the six booleans written, or the Parcel read of the array fails.
        boolean[] array = new boolean[6];
        psource.readBooleanArray(array);
        read = array[0];
        canBeReplied = array[1];
        allowAttachmentsForReply = array[2];
        hasIncompleteTask = array[3];
        hasAttachments = array[4];
        extraFlag = array[5];
        note = psource.readString();
        // Unlike readFromXml, no fallback is applied, so an unmatched code leaves this field null.
        noReplyReason = NoReplyReason.getEnum(psource.readInt());
        // The final lists must exist before readList, which appends into the given list.
        messageViewers = new ArrayList<>();
        messageTasks = new ArrayList<>();
        attachments = new ArrayList<>();
        // Set before the lists are read and overwritten at the end by the parceled values.
        userWpr = "";
        patientWpr = "";
        psource.readList(messageViewers, MessageViewer.class.getClassLoader());
        psource.readList(messageTasks, MessageTask.class.getClassLoader());
        psource.readList(attachments, Attachment.class.getClassLoader());
        messageType = MessageType.getEnum(psource.readInt());
        name = psource.readString();
        organization = psource.readParcelable(OrganizationInfo.class.getClassLoader());
        // Keeps organization non-null for getOrganization callers when the parcel held null,
        // marking the fresh one as not external with the text "false".
        if(organization == null) {
            organization = new OrganizationInfo();
            organization.setExternalFromText("false");
        }
        attachmentCount = psource.readInt();
        viewerSetting =
                epic.mychart.android.library.messages.GetMessageViewersResponse.MessageViewerSetting.toMessageViewerSetting(psource.readInt());
        confidentialitySetting =
                epic.mychart.android.library.messages.GetMessageViewersResponse.ConfidentialitySetting.toConfidentialitySetting(psource.readInt());
        userWpr = psource.readString();
        patientWpr = psource.readString();
    }

    /**
     * Android looks up this static field by name to rebuild Message objects and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>()
    {
        @Override
        public Message createFromParcel(Parcel pc)
        {
            return new Message(pc);
        }

        @Override
        public Message[] newArray(int size)
        {
            return new Message[size];
        }
    };

    NoReplyReason getNoReplyReason() {
        return noReplyReason;
    }

    public String getPatientWpr() {
        return patientWpr;
    }
}
