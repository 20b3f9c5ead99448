/*
 * Represents one sender or recipient of a message: readFromXml fills it from an XML section,
 * writeToParcel and the private Parcel constructor copy it, and a constructor builds it from a
 * messaging provider. As an image request it keys its picture by service id when present, else by
 * photo URL. formatName builds a localized label from the name, the primary-care flag, the
 * recipient template and any out-of-contact end date; updateDisplayName stores that label, which
 * getDisplayName then prefers over the plain name. isLinkedTo compares this provider id with the
 * link list in another recipient's provider id.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MessageRecipient implements epic.mychart.android.library.custominterfaces.IParcelable, epic.mychart.android.library.images.ProviderImageRequest {
    private String name;
    private String legalName;
    private String providerId;
    private String displayName;
    private String pcpType;
    private boolean pcp;
    private String photoUrl;
    private String serviceId;
    private Date outOfContactEndDate;
    private OrganizationInfo organization;
    /**
     * Null after the default constructor; readFromXml and the provider constructor set it to
     * UNKNOWN before use.
     */
    private MessageRecipientTemplate template;
    /**
     * Set only from XML and not included in the parcel, so a copy rebuilt from a Parcel reports
     * false from usesSerId.
     */
    private boolean hasProviderPhotoOnBlob;

    private enum MessageRecipientTemplate {
        UNKNOWN, OFFICE, LIST;
    }

    /**
     * Empty defaults keep getSerId and string operations on providerId, such as the split in
     * isLinkedTo, working when XML lacks those tags.
     */
    public MessageRecipient() {
        providerId = "";
        pcpType = "";
        serviceId = "";
    }

    private void setName( String name ) {
        this.name = name;
    }

    private void setLegalName( String name ) {
        this.legalName = name;
    }

    private void setPcp( boolean isPcp ) {
        this.pcp = isPcp;
    }

    private void setPcpType( String PcpType ) {
        this.pcpType = PcpType;
    }

    private void setProviderId( String providerId ) {
        this.providerId = providerId;
    }

    private void setOutOfContactEndDate( Date date ) {
        this.outOfContactEndDate = date;
    }

    /**
     * Only the two exact strings select LIST or OFFICE; any other value, including different
     * letter case, gives UNKNOWN.
     */
    private void setTemplate(String template) {
        switch (template) {
            case "WPMessageRecipientTemplateList":
                this.template = MessageRecipientTemplate.LIST;
                break;
            case "WPMessageRecipientTemplateOffice":
                this.template = MessageRecipientTemplate.OFFICE;
                break;
            default:
                this.template = MessageRecipientTemplate.UNKNOWN;
        }
    }

    private MessageRecipientTemplate getTemplate() {
        return this.template;
    }

    /**
     * Falls back to the raw name until updateDisplayName has stored a non-empty formatted label.
     */
    public String getDisplayName() {
        if (!StringUtilities.isNullOrEmpty(displayName)) {
            return this.displayName;
        } else {
            return getName();
        }
    }

    /**
     * Each step formats the previous result, so the wrappers nest: first the primary-care
     * template, then the office or list template, and last the out-of-contact template with the
     * end date, which surrounds everything before it.
     */
    String formatName(Context context) {
        String name = getName();
        // Prepend template PCP if isPCP
        if (isPcp()) {
            name = String.format(context.getString(R.string.wp_compose_templatepcp), name, CustomStrings.lookupString(context, CustomStrings.StringType.PCP_INDICATOR));
        }
        switch(getTemplate()) {
            case OFFICE:
                name = String.format(context.getString(R.string.wp_compose_templateoffice), name);
                break;
            case LIST:
                name = String.format(context.getString(R.string.wp_compose_templatelist), name);
                break;
            case UNKNOWN:
            default:
                break;
        }
        if (getOutOfContactEndDate() != null) {
            String outOfContactEndDateString = DateUtil.formatDateOfType(context, getOutOfContactEndDate(), DateUtil.DateFormatType.DATE);
            name = String.format(context.getString(R.string.wp_compose_ooctemplate), name, outOfContactEndDateString);
        }
        return name;
    }

    /**
     * A non-blank service id wins and is combined with the organization; otherwise a non-blank
     * photo URL is used; with both blank the key is null.
     */
    @Override
    public String getCacheKey() {
        if(!StringUtils.isBlank(getSerId())) {
            return epic.mychart.android.library.images.BitmapCache.providerKeyForOrg(getSerId(), getOrganization());
        }
        else if(!StringUtils.isBlank(getImageUrl())) {
            return epic.mychart.android.library.images.BitmapCache.keyFor(getImageUrl());
        }
        return null;
    }

    public String getProviderId() {
        return providerId;
    }

    @Override
    public boolean usesSerId() {
        return hasProviderPhotoOnBlob;
    }

    public String getLegalName() {
        return legalName;
    }

    @Override
    public String getImageUrl() {
        return getPhotoUrl();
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
        return StringUtilities.trimOrEmpty(getServiceId());
    }

    // Reads the recipient fields until the end of the given section.
    @Override
    public void readFromXml(XmlPullParser xpp, String sectionName) throws XmlPullParserException, IOException {
        int event = xpp.next();
        template = MessageRecipientTemplate.UNKNOWN;
        while (XmlUtils.isInSection(xpp, event, sectionName)) {
            if (event == XmlPullParser.START_TAG) {
                int method = -1;
                String tagName = StringUtilities.toLowerCaseSafe(XmlUtils.getTagName(xpp));
                switch (tagName) {
                    case "name":
                        method = 0;
                        break;
                    case "legalname":
                        method = 1;
                        break;
                    case "objectid":
                        method = 2;
                        break;
                    case "ispcp":
                        method = 3;
                        break;
                    case "oocenddate":
                        method = 4;
                        break;
                    case "pcptype":
                        method = 5;
                        break;
                    case "reciptemplate":
                        method = 6;
                        break;
                    case "serid":
                        method = 7;
                        break;
                    case "photourl":
                        method = 8;
                        break;
                    case "providerphotourl":
                        method = 9;
                        break;
                    case "hasproviderphotoonblob":
                        method = 10;
                        break;
                }
                switch (method) {
                    case 1:
                        setLegalName( xpp.nextText() );
                        break;
                    case 0:
                        setName( xpp.nextText() );
                        break;
                    case 2:
                        setProviderId( xpp.nextText() );
                        break;
                    case 3:
                        setPcp( Boolean.valueOf(xpp.nextText()) );
                        break;
                    case 5:
                        setPcpType( xpp.nextText() );
                        break;
                    case 7:
                        this.serviceId = xpp.nextText();
                        break;
                    case 4:
                        setOutOfContactEndDate(DateUtil.parseServerDate(xpp.nextText()));
                        break;
                    case 6:
                        setTemplate(xpp.nextText());
                        break;
                    case 8:
                    case 9:
                        this.photoUrl = xpp.nextText().trim();
                        break;
                    case 10:
                        hasProviderPhotoOnBlob = Boolean.valueOf(xpp.nextText());
                    default:
                }
            }
            event = xpp.next();
        }
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    String getServiceId() {
        return serviceId;
    }

    /**
     * Splits the other recipient's provider id on "|" and scans the entries from the end; an entry
     * matches only if it splits on whitespace into exactly two tokens, "s" in any case and this
     * providerId. Example: "x 12|s 34" against providerId "34" matches on "s 34"; " s 34" with a
     * leading space splits into three tokens and is ignored.
     */
    boolean isLinkedTo(MessageRecipient recipient) {
        String providerLinks = recipient.getProviderId();
        String[] linkArray = providerLinks.split("\\|");
        for(int i = linkArray.length - 1; i >= 0; i--) {
            String link = linkArray[i];
            String[] link2 = link.split("\\s+");
            if(link2.length == 2 && link2[0].equalsIgnoreCase("s") && link2[1].equals(providerId)) {
                return true;
            }
        }
        return false;
    }

    private Date getOutOfContactEndDate() {
        return outOfContactEndDate;
    }

    public void setOrganization( OrganizationInfo o ) {
        this.organization = o;
    }

    private boolean isPcp() {
        return pcp;
    }

    @Override
    public String toString() {
        return getName();
    }

    void updateDisplayName(Context context) {
        displayName = formatName(context);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the private Parcel constructor; a null photo URL is written as "", a
     * null out-of-contact date as -1, and a null template as "".
     */
    @Override
    public void writeToParcel(Parcel pc, int i) {
        // Write out the object's state to the parcel.
        pc.writeString(name);
        pc.writeString(legalName);
        pc.writeString(providerId);
        pc.writeInt(pcp ? 1 : 0);
        pc.writeString(pcpType);
        pc.writeString(photoUrl == null ? "" : photoUrl);
        pc.writeLong(outOfContactEndDate == null ? -1 : outOfContactEndDate.getTime());
        pc.writeString(template == null ? "" : template.name());
        pc.writeString(serviceId);
        pc.writeParcelable(organization, i);
    }

    /**
     * -1 leaves the out-of-contact date null, and a template string with no matching constant,
     * such as "", makes valueOf throw IllegalArgumentException and leaves template null.
     */
    private MessageRecipient(Parcel pc){
        //Get the values back from the parcel.
        //We need to read these in the same order as we wrote them to the parcel.
        name = pc.readString();
        legalName = pc.readString();
        providerId = pc.readString();
        int val = pc.readInt();
        pcp = val != 0;
        pcpType = pc.readString();
        photoUrl = pc.readString();
        long oocEnd = pc.readLong();
        if(oocEnd != -1){
            outOfContactEndDate = new Date(oocEnd);
        }
        try {
            template = MessageRecipientTemplate.valueOf(pc.readString());
        } catch (IllegalArgumentException ex) {
            template = null;
        }
        serviceId = pc.readString();
        organization = pc.readParcelable(OrganizationInfo.class.getClassLoader());
    }

    public static final Parcelable.Creator<MessageRecipient> CREATOR = new Parcelable.Creator<MessageRecipient>()
    {
        @Override
        public MessageRecipient createFromParcel(Parcel pc)
        {
            return new MessageRecipient(pc);
        }

        @Override
        public MessageRecipient[] newArray(int size)
        {
            return new MessageRecipient[size];
        }
    };

    /**
     * Copies the provider's fields and sets template to UNKNOWN; serviceId stays empty, so
     * getCacheKey falls back on the photo URL.
     */
    MessageRecipient(IMessagingComponentAPI.IMessageProvider provider) {
        this.providerId = "";
        this.pcpType = "";
        this.serviceId = "";
        this.name = provider.getName();
        this.providerId = provider.getId();
        this.pcp = provider.isPcp();
        this.pcpType = provider.getPcpType();
        this.outOfContactEndDate = provider.getOutOfContactEndDate();
        this.template = MessageRecipientTemplate.UNKNOWN;
        this.photoUrl = provider.getPhotoUrl();
    }
}
