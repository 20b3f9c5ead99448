/*
 * Holds the summary of one test result, filled either by readFromXml from the child elements of a
 * result node or by the Parcel constructor, and written back out by writeToParcel. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them, so the two must change
 * together. It also acts as a ProviderImageRequest: getCacheKey, getSerId, getImageUrl and
 * getOrganization expose the preview provider's photo fields for image loading. The default
 * constructor creates an OrganizationInfo that readFromXml then fills in place.
 */
package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.images.ProviderImageRequest;
import epic.mychart.android.library.images.BitmapCache;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// Summary data for a test result, read from XML and passed around as a Parcelable
@SuppressWarnings({"WeakerAccess", "unused"})
public class TestResultHeader implements IParcelable, ProviderImageRequest {

    private String objectId;
    private String name;
    private String date;
    private boolean abnormal;
    private boolean resultTimeNull;
    private String orderedBy;
    protected String previewBody;
    protected String previewName;
    protected String previewProviderPhotoUrl;
    private String previewProviderId;
    private boolean hasPreviewProviderPhotoOnBlob;
    private boolean read;
    private Date resultDate;
    private String status;
    private boolean hideDetails;
    private OrganizationInfo organization;

    // Organization starts non-null because readFromXml calls organization.readFromXml on this
    // instance rather than creating a new object.
    public TestResultHeader() {
        organization = new OrganizationInfo();
    }

    private void setPreviewProviderId(String previewProviderId) {
        this.previewProviderId = previewProviderId;
    }

    private void setHasPreviewProviderPhotoOnBlob(boolean has) {
        hasPreviewProviderPhotoOnBlob = has;
    }

    public void setResultTimeNull(boolean resultTimeNull) {
        this.resultTimeNull = resultTimeNull;
    }

    public void setName(String n) {
        name = n;
    }

    public void setObjectId(String oId) {
        objectId = oId;
    }

    public void setOrderedBy(String ordBy) {
        orderedBy = ordBy;
    }

    public void setOrganization(OrganizationInfo org) {
        organization = org;
    }

    public void setPreviewBody(String pBody) {
        previewBody = pBody;
    }

    public void setPreviewName(String pName) {
        previewName = pName;
    }

    public void setRead(boolean r) {
        read = r;
    }

    public void setResultDate(Date rDate) {
        resultDate = rDate;
    }

    public void setStatus(String s) {
        status = s;
    }

    public boolean getHideDetails() { return hideDetails; }

    @Override
    public String getCacheKey() {
        // Prefers a provider key: if getSerId() is non-empty, the key comes from
        // BitmapCache.providerKeyForOrg with the organization. Only when it is null or empty does
        // a non-empty photo URL give BitmapCache.keyFor(url), and with neither the result is null.
        // The choice rests on the provider ID alone, not on usesSerId().
        return StringUtils.isNullOrEmpty(getSerId()) ? (StringUtils.isNullOrEmpty(getImageUrl()) ? null : BitmapCache.keyFor(getImageUrl())) : BitmapCache.providerKeyForOrg(getSerId(), getOrganization());
    }

    @Override
    public boolean usesSerId() {
        return hasPreviewProviderPhotoOnBlob;
    }

    @Override
    public String getImageUrl() {
        return previewProviderPhotoUrl;
    }

    public String getName() {
        return name;
    }

    @Override
    public OrganizationInfo getOrganization() {
        return organization;
    }

    @Override
    public String getSerId() {
        // Returns the provider ID after StringUtilities.trimOrEmpty, not the raw field, and
        // getCacheKey tests this returned value.
        return StringUtilities.trimOrEmpty(previewProviderId);
    }

    @Override
    public void readFromXml(final XmlPullParser xpp, final String endTag) throws XmlPullParserException, IOException {

        // Step past the current start tag; the loop then runs while XmlUtils.isInsideTag reports
        // the parser is still within endTag.
        int event = xpp.next();

        while (XmlUtils.isInsideTag(xpp, event, endTag)) {
            // Only start tags are acted on, and matching is case-insensitive. Unknown tags are
            // ignored, but the loop still walks into their children, so a nested element with a
            // known name would be read too.
            if (event == XmlPullParser.START_TAG) {
                String tagName = XmlUtils.getTagName(xpp);

                if (tagName.equalsIgnoreCase("Name")) {
                    // nextText reads the element's text and leaves the parser on its end tag, so
                    // the xpp.next() at the bottom moves on to the following sibling.
                    setName(xpp.nextText());
                } else if (tagName.equalsIgnoreCase("ObjectID")) {
                    setObjectId(xpp.nextText());
                } else if (tagName.equalsIgnoreCase("DAT")) {
                    // DAT is kept as the raw server string, separate from resultDate, which is
                    // parsed from ResultDate.
                    setDate(xpp.nextText());
                } else if (tagName.equalsIgnoreCase("IsAbnormal")) {
                    // Boolean.valueOf yields true only for "true" in any letter case; any other
                    // text, such as "1" or "yes", gives false.
                    setAbnormal(Boolean.valueOf(xpp.nextText()));
                } else if (tagName.equalsIgnoreCase("IsResultTimeNull")) {
                    setResultTimeNull(Boolean.valueOf(xpp.nextText()));
                } else if (tagName.equalsIgnoreCase("OrderedBy")) {
                    setOrderedBy(xpp.nextText());
                } else if (tagName.equalsIgnoreCase("PreviewBody")) {
                    setPreviewBody(xpp.nextText());
                } else if (tagName.equalsIgnoreCase("PreviewName")) {
                    setPreviewName(xpp.nextText());
                } else if (tagName.equalsIgnoreCase("PreviewProviderPhotoURL")) {
                    setPreviewProviderPhotoUrl(xpp.nextText());
                } else if (tagName.equalsIgnoreCase("PreviewProviderID")) {
                    setPreviewProviderId(xpp.nextText());
                } else if (tagName.equalsIgnoreCase("HasPreviewProviderPhotoOnBlob")) {
                    setHasPreviewProviderPhotoOnBlob(Boolean.valueOf(xpp.nextText()));
                } else if (tagName.equalsIgnoreCase("Read")) {
                    setRead(Boolean.valueOf(xpp.nextText()));
                } else if (tagName.equalsIgnoreCase("ResultDate")) {
                    setResultDate(DateUtil.parseServerDate(xpp.nextText()));
                } else if (tagName.equalsIgnoreCase("Status")) {
                    setStatus(xpp.nextText());
                } else if (tagName.equalsIgnoreCase("Organization")) {
                    // The nested element is parsed into the existing organization object by its
                    // own readFromXml, with "Organization" as the end tag; setOrganization then
                    // stores that same object again.
                    organization.readFromXml(xpp, "Organization");
                    setOrganization(organization);
                } else if (tagName.equalsIgnoreCase("HideDetails")) {
                    setHideDetails(Boolean.valueOf(xpp.nextText()));
                }
            }
            event = xpp.next();
        }
    }

    public String getDate() {
        return date;
    }

    public boolean isResultTimeNull() {
        return resultTimeNull;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getOrderedBy() {
        return orderedBy;
    }

    public Date getResultDate() {
        return resultDate;
    }

    public String getStatus() {
        return status;
    }

    public void setDate(String d) {
        date = d;
    }

    protected void setHideDetails(boolean hide) {
        hideDetails = hide;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is a contract with the Parcel constructor: five strings, a four-element
        // boolean array, the result time, four preview strings, the hideDetails byte and then the
        // organization.
        dest.writeString(objectId);
        dest.writeString(name);
        dest.writeString(date);
        dest.writeString(orderedBy);
        dest.writeString(status);
        // Positions are fixed: 0 abnormal, 1 resultTimeNull, 2 read, 3
        // hasPreviewProviderPhotoOnBlob. The constructor reads them back by the same index.
        boolean[] booleans = {abnormal, resultTimeNull, read, hasPreviewProviderPhotoOnBlob};
        dest.writeBooleanArray(booleans);
        // A null resultDate is sent as -1, which the constructor turns back into null; otherwise
        // the epoch milliseconds are sent.
        dest.writeLong(resultDate == null ? -1 : resultDate.getTime());
        dest.writeString(previewBody);
        dest.writeString(previewName);
        dest.writeString(previewProviderPhotoUrl);
        dest.writeString(previewProviderId);
        // hideDetails travels as a byte, 1 or 0, and is read back as true for any non-zero value.
        dest.writeByte((byte) (hideDetails ? 1 : 0));
        // The protected preview fields set by subclasses beyond those written here are not
        // parcelled, so they reset after a round trip.
        dest.writeParcelable(organization, flags);
    }

    protected void setPreviewProviderPhotoUrl(String pPhotoUrl) {
        previewProviderPhotoUrl = pPhotoUrl;
    }

    // Android calls createFromParcel to rebuild a header from the bytes writeToParcel produced,
    // and newArray for typed arrays.
    public static final Parcelable.Creator<TestResultHeader> CREATOR = new Parcelable.Creator<TestResultHeader>() {
        public TestResultHeader createFromParcel(Parcel in) {
            return new TestResultHeader(in);
        }

        public TestResultHeader[] newArray(int size) {
            return new TestResultHeader[size];
        }
    };

    public void setAbnormal(boolean a) {
        abnormal = a;
    }

    public TestResultHeader(Parcel in) {
        objectId = in.readString();
        name = in.readString();
        date = in.readString();
        orderedBy = in.readString();
        status = in.readString();
        // Parcel.readBooleanArray needs the same length that was written, here 4.
        boolean[] booleans = new boolean[4];
        in.readBooleanArray(booleans);
        abnormal = booleans[0];
        resultTimeNull = booleans[1];
        read = booleans[2];
        hasPreviewProviderPhotoOnBlob = booleans[3];
        long time = in.readLong();
        // -1 marks a null resultDate, so resultDate is left null in that case.
        if (time != -1) {
            resultDate = new Date(time);
        }
        previewBody = in.readString();
        previewName = in.readString();
        previewProviderPhotoUrl = in.readString();
        previewProviderId = in.readString();
        hideDetails = in.readByte() != 0;
        // Organization is read last, using OrganizationInfo's class loader, mirroring the final
        // writeParcelable.
        organization = in.readParcelable(OrganizationInfo.class.getClassLoader());
    }
}
