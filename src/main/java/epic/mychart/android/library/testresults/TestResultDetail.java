/*
 * Models one test result's full detail: it fills itself from a server XML response, answers
 * display queries about its text sections, supplies inline education lookup keys, and round-trips
 * through an Android Parcel. readFromXml sets the inherited header values and this class's lists,
 * strings and flags in one pass over the element. The organization it reads is passed to each
 * comment already parsed. The inline education methods all branch on whether that organization is
 * external, keying on the name for external results and on the object id otherwise. writeToParcel
 * and the Parcel constructor must write and read the same values in the same order.
 */
package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.inlineeducation.InlineEducationContextProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.custominterfaces.XmlReadable;
import epic.mychart.android.library.customobjects.ParcelableList;
import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.messages.MessageRecipient;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class that represent the model object for the Test Result
 */
public class TestResultDetail extends TestResultHeader implements IParcelable, XmlReadable, IInlineEducationSource {
    /**
     * Each list starts empty rather than null, so the getters and the has-checks see an empty list
     * when the response lacks that element. A parsed element replaces the whole list.
     */
    private ParcelableList<TestComment> comments = new ParcelableList<>(0);
    private ParcelableList<TestComponent> components = new ParcelableList<>(0);
    private ParcelableList<MessageRecipient> recipients = new ParcelableList<>(0);

    /**
     * Plain and HTML forms of transcriptions and addenda are kept as separate lists. They are
     * filled from differently named elements and checked by separate has-methods.
     */
    private ParcelableList<TestTranscription> transcriptions = new ParcelableList<>(0);
    private ParcelableList<TestTranscription> htmlTranscriptions = new ParcelableList<>(0);
    private ParcelableList<TestResultAddenda> addenda = new ParcelableList<>(0);
    private ParcelableList<TestResultAddenda> htmlAddenda = new ParcelableList<>(0);
    private ParcelableList<TestSpecimen> specimens = new ParcelableList<>(0);
    private ParcelableList<TestScan> scans = new ParcelableList<>(0);
    /**
     * These flags are read with Boolean.parseBoolean, so any text other than true, in any letter
     * case, leaves them false. All seven, plus the inherited hide-details flag, travel in one
     * boolean array in the parcel.
     */
    private boolean hasScans;
    private boolean isEcg;
    private boolean showFlag;
    private boolean hasRtfComponents;
    private boolean hasEducationSource;
    private boolean shouldUseCustomReport;
    private boolean hasAccessToCommCenter;
    /**
     * Impression, narrative and result note have carriage returns stripped when parsed. The HTML
     * narrative impression, fdiid, order id and warning message are stored exactly as received.
     */
    private String impression;
    private String narrative;
    private String htmlNarrativeImpression;
    private String resultNote;
    private String fdiid;
    private String encryptedOrderId;
    private String warningMessage;
    /**
     * The message the server gives instead of the details when they cannot be shown (not parceled;
     * it is read right after the response is parsed).
     */
    private String responseMessage;

    /**
     * Besides storing the organization, this gives it to every comment held at the time of the
     * call. Comments parsed later are not updated, so within readFromXml the comments only receive
     * it when the Comments element comes before the Organization element.
     */
    @Override
    public void setOrganization(OrganizationInfo orgInfo) {

        super.setOrganization(orgInfo);
        if (getComments() != null) {
            for (TestComment comment : getComments().getItems()) {
                comment.setOrganization(orgInfo);
            }
        }
    }

    /**
     * Returns true only when at least one HTML addendum has non-blank text; an empty list, or
     * entries whose text is all blank, gives false. The next three methods apply the same rule to
     * HTML transcriptions, plain addenda and plain transcriptions.
     */
    public boolean hasHtmlAddenda() {
        if (htmlAddenda != null && htmlAddenda.hasItems()) {
            for (TestResultAddenda a : htmlAddenda.getItems()) {
                if (!StringUtils.isBlank(a.getText())) return true;
            }
        }
        return false;
    }

    public boolean hasHtmlTranscriptions() {
        if (htmlTranscriptions != null && htmlTranscriptions.hasItems()) {
            for (TestTranscription t : htmlTranscriptions.getItems()) {
                if (!StringUtils.isBlank(t.getText())) return true;
            }
        }
        return false;
    }

    public boolean hasAddenda() {
        if (addenda != null && addenda.hasItems()) {
            for (TestResultAddenda a : addenda.getItems()) {
                if (!StringUtils.isBlank(a.getText())) return true;
            }
        }
        return false;
    }

    public boolean hasTranscriptions() {
        if (transcriptions != null && transcriptions.hasItems()) {
            for (TestTranscription t : transcriptions.getItems()) {
                if (!StringUtils.isBlank(t.getText())) return true;
            }
        }
        return false;
    }

    public ServerListResult<TestResultAddenda> getAddenda() {
        return addenda;
    }

    public ServerListResult<TestComment> getComments() {
        return comments;
    }

    public ServerListResult<TestComponent> getComponents() {
        return components;
    }

    public String getEncryptedOrderId() {
        return encryptedOrderId;
    }

    /**
     * Identifier for inline education lookups: the object id, or an empty string when it is null,
     * so callers never receive null.
     */
    @Override
    public String getSourceName() {
        return (getObjectId() != null) ? getObjectId() : "";
    }

    /**
     * External organizations use the keyword lab education type and all others the standard lab
     * type; with no organization the result is LAB_RESULTS.
     */
    @Override
    public InlineEducationContextProvider.InlineEducationType getEducationType() {
        return (getOrganization() != null && getOrganization().getExternal()) ? InlineEducationContextProvider.InlineEducationType.KEYWORD_LAB_RESULTS :
                InlineEducationContextProvider.InlineEducationType.LAB_RESULTS;
    }

    public String getFdiid() {
        return fdiid;
    }

    /**
     * The test name is the lookup key only for external organizations. For internal or missing
     * organizations the key is empty, and getSourceName's object id identifies the result instead.
     */
    @Override
    public String getSourceKey() {
        return (getOrganization() != null && getOrganization().getExternal()) ? getName() : "";
    }

    public ServerListResult<TestResultAddenda> getHtmlAddenda() {
        return htmlAddenda;
    }

    /**
     * Education is offered only when the needed identifier is present: the name for external
     * results, the object id for internal ones. Then either the type must be enabled globally or,
     * for internal results, the server must have flagged an education source. Example: an internal
     * result with object id 123, the type disabled and hasEducationSource true gives true. The
     * same result with a blank object id gives false before the type is checked.
     */
    @Override
    public boolean isAvailable() {
        OrganizationInfo orgInfo = getOrganization();

        if (orgInfo == null) {
            return false;
        }

        Boolean isExternal = getOrganization().getExternal();

        if (isExternal && StringUtils.isBlank(getName())) {
            return false;
        } else if (!isExternal && StringUtils.isBlank(getObjectId())) {
            return false;
        }

        return InlineEducationContextProvider.getInstance().isTypeEnabled(getEducationType()) ||
                (!isExternal && hasEducationSource);
    }

    public String getHtmlNarrativeImpression() {
        return htmlNarrativeImpression;
    }

    /**
     * Reads children until the end tag named by endTag, matching element names case-insensitively
     * by lowercasing them. For example, IsAbnormal with text TRUE sets abnormal to true, while
     * text yes sets it false. An unrecognised element is not consumed as a unit: the loop walks
     * through its children, and any child whose name matches a case is read as if it were
     * top-level.
     */
    @Override
    public void readFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        // Advances past the current event before the loop, so the parser is expected to sit on the
        // opening tag of the element being read.
        int eventType = xpp.next();
        while (XmlUtils.isWithinElement(xpp, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                switch (StringUtilities.toLowerCaseSafe(XmlUtils.getElementName(xpp))) {
                    case "name":
                        setName(xpp.nextText());
                        break;
                    case "objectid":
                        setObjectId(xpp.nextText());
                        break;
                    case "dat":
                        setDate(xpp.nextText());
                        break;
                    case "isabnormal":
                        setAbnormal(Boolean.parseBoolean(xpp.nextText()));
                        break;
                    case "isresulttimenull":
                        setResultTimeNull(Boolean.parseBoolean(xpp.nextText()));
                        break;
                    case "orderedby":
                        setOrderedBy(xpp.nextText());
                        break;
                    case "read":
                        setRead(Boolean.parseBoolean(xpp.nextText()));
                        break;
                    case "resultdate":
                        // The result date is converted by DateUtil.parseServerDate, while the dat
                        // element goes to setDate as the raw string.
                        setResultDate(DateUtil.parseServerDate(xpp.nextText()));
                        break;
                    case "status":
                        setStatus(xpp.nextText());
                        break;
                    case "comments":
                        // List elements are parsed by parseParcelableList with the item tag name
                        // and the list's closing tag, and the result replaces the field's previous
                        // list.
                        comments = XmlUtils.parseParcelableList(xpp, "Comment", "Comments", TestComment.class);
                        break;
                    case "components":
                        components = XmlUtils.parseParcelableList(xpp, "Component", "Components", TestComponent.class);
                        break;
                    case "hasscans":
                        hasScans = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "isecg":
                        isEcg = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "impression":
                        impression = StringUtilities.removeCarriageReturns(xpp.nextText());
                        break;
                    case "narrative":
                        narrative = StringUtilities.removeCarriageReturns(xpp.nextText());
                        break;
                    case "recipients":
                        recipients = XmlUtils.parseParcelableList(xpp, "WPMessageRecipient", "Recipients", MessageRecipient.class);
                        break;
                    case "resultnote":
                        resultNote = StringUtilities.removeCarriageReturns(xpp.nextText());
                        break;
                    case "showflag":
                        showFlag = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "transcriptions":
                        transcriptions = XmlUtils.parseParcelableList(xpp, "Transcription", "Transcriptions", TestTranscription.class);
                        break;
                    case "htmltranscriptions":
                        // Uses the same item tag, Transcription, as the plain list; only the
                        // closing tag HtmlTranscriptions tells the two apart. Addenda and
                        // HtmlAddenda below are split the same way.
                        htmlTranscriptions = XmlUtils.parseParcelableList(xpp, "Transcription", "HtmlTranscriptions", TestTranscription.class);
                        break;
                    case "addenda":
                        addenda = XmlUtils.parseParcelableList(xpp, "Addendum", "Addenda", TestResultAddenda.class);
                        break;
                    case "htmladdenda":
                        htmlAddenda = XmlUtils.parseParcelableList(xpp, "Addendum", "HtmlAddenda", TestResultAddenda.class);
                        break;
                    case "previewbody":
                        setPreviewBody(xpp.nextText());
                        break;
                    case "previewname":
                        setPreviewName(xpp.nextText());
                        break;
                    case "previewproviderphotourl":
                        setPreviewProviderPhotoUrl(xpp.nextText());
                        break;
                    case "hasrtfcomponents":
                        hasRtfComponents = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "htmlnarrativeimpression":
                        htmlNarrativeImpression = xpp.nextText();
                        break;
                    case "specimens":
                        specimens = XmlUtils.parseParcelableList(xpp, "Specimen", "Specimens", TestSpecimen.class);
                        break;
                    case "fdiid":
                        fdiid = xpp.nextText();
                        break;
                    case "scans":
                        scans = XmlUtils.parseParcelableList(xpp, "Scan", "Scans", TestScan.class);
                        break;
                    // A nested organization is read by its own parser up to the Organization end
                    // tag. It is then passed through setOrganization, which also hands it to any
                    // comments already parsed.
                    case "organization":
                        OrganizationInfo orgInfo = new OrganizationInfo();
                        orgInfo.readFromXml(xpp, "Organization");
                        setOrganization(orgInfo);
                        break;
                    case "haseducationsource":
                        hasEducationSource = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "encryptedorderid":
                        encryptedOrderId = xpp.nextText();
                        break;
                    case "shouldusecustomreport":
                        shouldUseCustomReport = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "hasaccesstocommcenter":
                        hasAccessToCommCenter = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "hidedetails":
                        // Hide-details lives in the superclass and is set through it; it is also
                        // packed into the parcel's boolean array.
                        super.setHideDetails(Boolean.parseBoolean(xpp.nextText()));
                        break;
                    case "warningmessage":
                        warningMessage = xpp.nextText();
                        break;
                    // Kept only on this instance; writeToParcel omits it, so a copy rebuilt from a
                    // parcel reports hasResponseMessage as false.
                    case "responsemessage":
                        responseMessage = xpp.nextText();
                        break;
                }
            }
            eventType = xpp.next();
        }
    }

    public ServerListResult<TestTranscription> getHtmlTranscriptions() {
        return htmlTranscriptions;
    }

    public String getImpression() {
        return impression;
    }

    public String getNarrative() {
        return narrative;
    }

    public ServerListResult<MessageRecipient> getRecipients() {
        return recipients;
    }

    public String getResultNote() {
        return resultNote;
    }

    public ServerListResult<TestScan> getScans() {
        return scans;
    }

    public ServerListResult<TestSpecimen> getSpecimens() {
        return specimens;
    }

    /**
     * @return True if the server gave a response message instead of the details.
     */
    public boolean hasResponseMessage() {
        return responseMessage != null;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public String getWarningMessage() {
        return warningMessage;
    }

    public boolean hasAccessToCommCenter() {
        return hasAccessToCommCenter;
    }

    public boolean hasScans() {
        return hasScans;
    }

    public boolean isEcg() {
        return isEcg;
    }

    public boolean shouldUseCustomReport() {
        return shouldUseCustomReport;
    }

    /**
     * No file descriptors are written, so no content flags apply.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes values in a fixed order that the Parcel constructor reads back in exactly the same
     * order. Adding, removing or reordering a value here needs the same change there, or every
     * later value is misread. Lists go as bundles, and the inherited preview strings and
     * hide-details flag are written alongside this class's own values.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(comments.toBundle());
        dest.writeBundle(components.toBundle());
        // Eight flags go in one array, and the index order here is the order the constructor
        // unpacks. The constructor's array length must equal this count, because
        // Parcel.readBooleanArray rejects a length mismatch.
        dest.writeBooleanArray(new boolean[]{hasScans, isEcg, showFlag, hasRtfComponents,
                hasEducationSource, shouldUseCustomReport, hasAccessToCommCenter, super.getHideDetails()});
        dest.writeString(impression);
        dest.writeString(narrative);
        dest.writeString(htmlNarrativeImpression);
        dest.writeBundle(recipients.toBundle());
        dest.writeString(resultNote);
        dest.writeBundle(transcriptions.toBundle());
        dest.writeBundle(htmlTranscriptions.toBundle());
        dest.writeBundle(addenda.toBundle());
        dest.writeBundle(htmlAddenda.toBundle());
        dest.writeString(previewBody);
        dest.writeString(previewName);
        dest.writeString(previewProviderPhotoUrl);
        dest.writeBundle(specimens.toBundle());
        dest.writeString(fdiid);
        dest.writeBundle(scans.toBundle());
        dest.writeString(encryptedOrderId);
        dest.writeString(warningMessage);
    }

    /**
     * Rebuilds a detail from a parcel produced by writeToParcel, reading values in that method's
     * order. Bundles are read with this class's class loader so their contents can be unmarshalled
     * into library types.
     */
    public TestResultDetail(Parcel in) {
        this();
        // Length 8 matches the array written by writeToParcel: indexes 0 to 6 are this class's
        // flags, and index 7 is hide-details.
        boolean[] booleans = new boolean[8];
        comments = new ParcelableList<>(in.readBundle(TestResultDetail.class.getClassLoader()));
        components = new ParcelableList<>(in.readBundle(TestResultDetail.class.getClassLoader()));
        in.readBooleanArray(booleans);
        hasScans = booleans[0];
        isEcg = booleans[1];
        showFlag = booleans[2];
        hasRtfComponents = booleans[3];
        hasEducationSource = booleans[4];
        shouldUseCustomReport = booleans[5];
        hasAccessToCommCenter = booleans[6];
        super.setHideDetails(booleans[7]);
        impression = in.readString();
        narrative = in.readString();
        htmlNarrativeImpression = in.readString();
        recipients = new ParcelableList<>(in.readBundle(TestResultDetail.class.getClassLoader()));
        resultNote = in.readString();
        transcriptions = new ParcelableList<>(in.readBundle(TestResultDetail.class.getClassLoader()));
        htmlTranscriptions = new ParcelableList<>(in.readBundle(TestResultDetail.class.getClassLoader()));
        addenda = new ParcelableList<>(in.readBundle(TestResultDetail.class.getClassLoader()));
        htmlAddenda = new ParcelableList<>(in.readBundle(TestResultDetail.class.getClassLoader()));
        previewBody = in.readString();
        previewName = in.readString();
        previewProviderPhotoUrl = in.readString();
        specimens = new ParcelableList<>(in.readBundle(TestResultDetail.class.getClassLoader()));
        fdiid = in.readString();
        scans = new ParcelableList<>(in.readBundle(TestResultDetail.class.getClassLoader()));
        encryptedOrderId = in.readString();
        warningMessage = in.readString();
    }

    /**
     * Required by the Android Parcelable contract; createFromParcel delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<TestResultDetail> CREATOR = new Creator<TestResultDetail>() {

        @Override
        public TestResultDetail createFromParcel(Parcel source) {
            return new TestResultDetail(source);
        }

        @Override
        public TestResultDetail[] newArray(int size) {
            return new TestResultDetail[size];
        }
    };

    /**
     * Leaves every list empty and every string null until readFromXml or the Parcel constructor
     * fills them.
     */
    public TestResultDetail() {
    }
}
