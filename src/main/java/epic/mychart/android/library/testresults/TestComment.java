package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.images.BitmapCache;
import epic.mychart.android.library.images.ProviderImageRequest;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class for storing a comment on a test result
 */
public class TestComment implements IParcelable, ProviderImageRequest {
    /**
     * Source of the serial id used for the photo cache key; it is read from the "ProviderID"
     * element and is not written to the parcel.
     */
    private String providerId;
    /**
     * Read from the "HasProviderPhotoOnBlob" element and returned by usesSerId(); it is not
     * written to the parcel.
     */
    private boolean hasProviderPhotoOnBlob;
    /**
     * The date of the comment
     */
    private Date date;
    /**
     * The name of the provider.
     */
    private String providerName;
    /**
     * A url pointing to the provider's photo.
     */
    private String providerPhotoUrl;
    /**
     * The content of the comment
     */
    private String text;
    /**
     * Name of the person who viewed the test results.
     */
    private String viewedBy;
    /**
     * Date of when test results were viewed.
     */
    private Date viewedDate;
    /**
     * Organization associated with this test comment.
     */
    private OrganizationInfo organization;

    public static final Parcelable.Creator<TestComment> CREATOR = new Parcelable.Creator<TestComment>() {
        @Override
        public TestComment createFromParcel(Parcel in) {
            return new TestComment(in);
        }

        @Override
        public TestComment[] newArray(int size) {
            return new TestComment[size];
        }
    };

    public TestComment() {
    }

    private TestComment(Parcel in) {
        long tmpDate = in.readLong();
        date = tmpDate == -1 ? null : new Date(tmpDate);
        providerName = in.readString();
        providerPhotoUrl = in.readString();
        text = in.readString();
        viewedBy = in.readString();
        long tmpViewedDate = in.readLong();
        viewedDate = tmpViewedDate == -1 ? null : new Date(tmpViewedDate);
        organization = in.readParcelable(OrganizationInfo.class.getClassLoader());
    }

    private void setHasProviderPhotoOnBlob(boolean hasProviderPhotoOnBlob) {
        this.hasProviderPhotoOnBlob = hasProviderPhotoOnBlob;
    }
    private void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getProviderName() {
        return providerName;
    }

    /**
     * Gets the path to the provider's photo.
     */
    public String getProviderPhotoUrl() {
        return providerPhotoUrl;
    }

    @Override
    public String getCacheKey() {
        // Prefers the trimmed provider id, scoped to the organization, and falls back to the photo
        // URL; it is null when both are blank, so callers must handle a missing key.
        String cacheKey;
        if (!StringUtils.isBlank(getSerId())) {
            cacheKey = BitmapCache.providerKeyForOrg(getSerId(), getOrganization());
        }else if (!StringUtils.isBlank(getImageUrl())) {
            cacheKey = BitmapCache.keyFor(getImageUrl());
        }else{
            cacheKey = null;
        }
        return cacheKey;
    }

    /**
     * Retrieves this comment's text.
     */
    public String getText() {
        // Text must be set before this is called, because a null text throws here; readFromXml
        // only sets it when a "Text" element is present.
        return text.trim();
    }

    /**
     * Gets if the ProviderSerID or other URL is used for this Comment.
     */
    @Override
    public boolean usesSerId() {
        // Reports the blob flag from the XML, not whether a provider id exists; getCacheKey still
        // prefers the id whenever it is non-blank.
        return hasProviderPhotoOnBlob;
    }

    /**
     * Gets the Date/Time that the test result was viewed.
     * @return The Date/Time of when this test result was viewed.
     */
    public Date getViewedDate() {
        return viewedDate;
    }

    @Override
    public String getImageUrl() {
        // The photo URL doubles as the secondary id, so a comment without a provider id is keyed
        // by its URL.
        return getProviderPhotoUrl();
    }

    /**
     * Gets Organization of where these test comments came from
     * @return Organization of test comments
     */
    @Override
    public OrganizationInfo getOrganization() {
        return organization;
    }

    @Override
    public String getSerId() {
        // Never null: a missing id becomes an empty string, which getCacheKey treats as blank.
        return StringUtilities.trimOrEmpty(providerId);
    }

    @Override
    public void readFromXml(XmlPullParser parser, String parentTag) throws XmlPullParserException, IOException {
        String currentTag;
        // Starts after the parent start tag and consumes events until the matching end of
        // parentTag, so the parser ends on that closing tag.
        int eventType = parser.next();
        while (XmlUtils.isWithinElement(parser, eventType, parentTag)) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = XmlUtils.getElementName(parser);
                    // Tag names match case-insensitively; unknown tags are skipped, and a repeated
                    // tag overwrites the earlier value.
                    if (currentTag.equalsIgnoreCase("Date")) {
                        setDate(DateUtil.parseServerDate(parser.nextText()));
                    }else if (currentTag.equalsIgnoreCase("ProviderName")) {
                        setProviderName(parser.nextText());
                    }else if (currentTag.equalsIgnoreCase("ProviderPhotoURL")) {
                        setProviderPhotoUrl(parser.nextText());
                    }else if (currentTag.equalsIgnoreCase("ProviderID")){
                        setProviderId(parser.nextText());
                    } else if (currentTag.equalsIgnoreCase("HasProviderPhotoOnBlob")){
                        // Boolean.valueOf gives true only for "true" in any case; any other text,
                        // including empty, gives false.
                        setHasProviderPhotoOnBlob(Boolean.valueOf(parser.nextText()));
                    }else if (currentTag.equalsIgnoreCase("Text")) {
                        // Carriage returns are removed so line breaks in the text are plain
                        // newlines.
                        setText(StringUtilities.removeCarriageReturns(parser.nextText()));
                    }else if (currentTag.equalsIgnoreCase("ViewedBy")) {
                        setViewedBy(parser.nextText());
                    }else if (currentTag.equalsIgnoreCase("ViewedDate")) {
                        setViewedDate(DateUtil.parseServerDate(parser.nextText()));
                    }
                    break;
            }
            eventType = parser.next();
        }
    }

    /**
     * Sets the date of the comment.
     * @param date - the date of the comment
     */
    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Sets organization associated with this test comment
     * @param org the organization to be set
     */
    public void setOrganization(OrganizationInfo org) {
        this.organization = org;
    }

    /**
     * Sets the provider name.
     * @param providerName - the new provider name.
     */
    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    /**
     * Sets the path of the provider's photo.
     */
    public void setProviderPhotoUrl(String url) {
        providerPhotoUrl = url;
    }

    /**
     * Sets the comment text.
     */

    public void setText(String text) {
        this.text = text;
    }
    /**
     * Sets the comment viewedBy value.
     */

    public void setViewedBy(String viewedBy) {
        this.viewedBy = viewedBy;
    }
    /**
     * Sets the comment viewedDate value.
     */

    public void setViewedDate(Date viewedDate) {
        this.viewedDate = viewedDate;
    }
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags){
        // A null date is written as -1, so a reader must map -1 back to null; a real date at epoch
        // minus one millisecond would read back as null.
        dest.writeLong(date == null ? -1 : date.getTime());
        dest.writeString(providerName);
        dest.writeString(providerPhotoUrl);
        // Fields are written in a fixed order (date, name, photo URL, text, viewer, viewed date,
        // organization), and any reader must consume them in exactly this order.
        dest.writeString(text);
        dest.writeString(viewedBy);
        dest.writeLong(viewedDate == null ? -1 : viewedDate.getTime());
        dest.writeParcelable(organization, flags);
    }
}
