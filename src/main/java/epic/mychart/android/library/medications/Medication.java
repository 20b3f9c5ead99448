/*
 * Models one medication entry, filling it either from a server XML element or from an Android
 * Parcel, and exposing it to refill screens and to provider photo loading. readFromXml walks child
 * elements case-insensitively and routes each to a setter, then derives the three no*Date flags
 * from whichever dates stayed null. writeToParcel and the Parcel constructor must move fields in
 * exactly the same order, using a boolean indicator plus a long for each optional date and one
 * nine-flag array for the booleans. Two medications count as equal when their medicationId values
 * match, and hashCode uses only that id.
 */
package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.images.BitmapCache;
import epic.mychart.android.library.images.ProviderImageRequest;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.DateUtil.DateFormatType;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The ProviderImageRequest methods feed the image cache from the provider id, organization, photo
 * URL and the providerPhotoOnBlob flag. IParcelable supplies both the XML reader and the parcel
 * support.
 */
public class Medication implements IParcelable, ProviderImageRequest
{
    /**
     * Starts as an empty Pharmacy in the no-argument constructor, because the "pharmacy" XML case
     * fills that existing object in place instead of creating one.
     */
    private Pharmacy pharmacy;
    private String productName;
    private String commonBrandName;
    private String shortName;
    private String mdlName;
    /**
     * Stays null until set; XML gives kWPMedReportedUnknown for empty text, and the parcel keeps
     * it null when the written name is blank.
     */
    private WPMedicationReportedType reportedType;
    private String dosageInfo;
    private String instructions;
    private String provider;
    private Date expirationDate;
    private String ndcCode;
    private Date orderingDate;
    private Date startDate;
    private Date endDate;
    private String genericProductIndicator;
    private String medicationId;
    private String medicationName;
    private String refillsTotal;
    private String refillsRemaining;
    private String prescriptionNumber;
    private String lastUpdateInstant;
    private WPMedicationRefillStatus refillStatus;
    /**
     * No XML element sets this field; only setRefillStatusText and the parcel carry it.
     */
    private String refillStatusText;

    private String providerId;
    private String providerPhotoUrl;
    private OrganizationInfo organization;

    private boolean canRefill;

    /**
     * The three no*Date flags mirror whether the matching date is null; readFromXml recomputes
     * them at its end and the Parcel constructor reads them, while writeToParcel derives them from
     * the dates.
     */
    private boolean noEndDate;

    private boolean noOrderingDate;

    private boolean noStartDate;
    private boolean possibleDuplicate;
    private boolean expired;
    private boolean pendingRefill;
    private boolean pendingUpdate;
    private boolean waitingForInsuranceAuthorization;
    /**
     * Returned by usesSerId, so it decides whether image loading uses the provider id rather than
     * only the photo URL.
     */
    private boolean providerPhotoOnBlob;
    private boolean anticoagOrder;
    private boolean ignoreFutureStartDate;

    /**
     * Initialised here so readList and the XML parser can add to it without a null check.
     */
    private ArrayList<PatientFriendlyName> patientFriendlyNames = new ArrayList<>();
    
    /**
     * Reads values in the exact order writeToParcel wrote them; adding, removing or reordering a
     * field on one side alone shifts every later read.
     */
    public Medication(Parcel in)
    {
        productName = in.readString();
        commonBrandName = in.readString();
        shortName = in.readString();
        mdlName = in.readString();
        dosageInfo = in.readString();
        instructions = in.readString();
        provider = in.readString();
        providerId = in.readString();
        providerPhotoUrl = in.readString();
        refillsTotal = in.readString();
        refillsRemaining = in.readString();
        final String expirationDateString = in.readString();
        // Expiration travels as text formatted with SERVER_DATE and is parsed back with the same
        // type; assigning the field directly skips setExpirationDate, so expired comes only from
        // the flag array below.
        expirationDate = DateUtil.parseDate(expirationDateString, DateFormatType.SERVER_DATE);
        final String reportedTypeString = in.readString();
        // writeToParcel writes "" for a null type, so a blank value leaves reportedType null
        // instead of failing in valueOf.
        if (!StringUtils.isBlank(reportedTypeString))
        {
            reportedType = WPMedicationReportedType.valueOf(reportedTypeString);
        }
        prescriptionNumber = in.readString();
        pharmacy = in.readParcelable(Pharmacy.class.getClassLoader());

        // One array of length one is reused for all three dates, matching the single-flag arrays
        // the writer emits for each date.
        boolean[] dateNullIndicatorArray = new boolean[1];

        in.readBooleanArray(dateNullIndicatorArray);
        noStartDate = dateNullIndicatorArray[0];
        // The long is always read, even when the flag says the date is absent, because the writer
        // always writes one (0 for a null date); skipping it would misalign every later field.
        Long mDate = in.readLong();
        if (!noStartDate)
        {
            startDate = new Date(mDate);
        }

        in.readBooleanArray(dateNullIndicatorArray);
        noEndDate = dateNullIndicatorArray[0];
        mDate = in.readLong();
        if (!noEndDate)
        {
            endDate = new Date(mDate);
        }

        in.readBooleanArray(dateNullIndicatorArray);
        noOrderingDate = dateNullIndicatorArray[0];
        mDate = in.readLong();
        if (!noOrderingDate)
        {
            orderingDate = new Date(mDate);
        }

        ndcCode = in.readString();
        genericProductIndicator = in.readString();
        medicationId = in.readString();
        medicationName = in.readString();

        String refillStatusString = in.readString();
        // An empty string is what writeToParcel writes for a null status, so this keeps
        // refillStatus null on the way back.
        if(refillStatusString != null && refillStatusString.length() > 0) {
            refillStatus = WPMedicationRefillStatus.valueOf(refillStatusString);
        }
        lastUpdateInstant = in.readString();
        // The array length and the order of the nine flags must match the array built in
        // writeToParcel; for example index 2 is canRefill on both sides.
        boolean[] dataIndicatorArray = new boolean[9];
        in.readBooleanArray(dataIndicatorArray);
        expired = dataIndicatorArray[0];
        possibleDuplicate = dataIndicatorArray[1];
        canRefill = dataIndicatorArray[2];
        pendingRefill = dataIndicatorArray[3];
        pendingUpdate = dataIndicatorArray[4];
        waitingForInsuranceAuthorization = dataIndicatorArray[5];
        providerPhotoOnBlob = dataIndicatorArray[6];
        anticoagOrder = dataIndicatorArray[7];
        ignoreFutureStartDate = dataIndicatorArray[8];
        in.readList(patientFriendlyNames,PatientFriendlyName.class.getClassLoader());
        organization = in.readParcelable(OrganizationInfo.class.getClassLoader());
        refillStatusText = in.readString();
    }

    public void setRefillsTotal(String value)
    {
        refillsTotal = value;
    }

    public String getProviderPhotoUrl()
    {
        return providerPhotoUrl;
    }

    public void setShortName(String shortName)
    {
        this.shortName = shortName;
    }

    public WPMedicationRefillStatus getRefillStatus()
    {
        return refillStatus;
    }

    public void setStartDate(Date startDate)
    {
        this.startDate = startDate;
    }

    public String getRefillsRemaining() {
        return refillsRemaining;
    }

    public void setWaitingForInsuranceAuthorization(boolean waitingForInsuranceAuthorization)
    {
        this.waitingForInsuranceAuthorization = waitingForInsuranceAuthorization;
    }

    public Date getStartDate()
    {
        return startDate;
    }

    public boolean isPendingRefill()
    {
        return pendingRefill;
    }

    public boolean isPendingUpdate()
    {
        return pendingUpdate;
    }

    public boolean isIgnoreFutureStartDate() {
        return ignoreFutureStartDate;
    }

    public boolean isAnticoagOrder()
    {
        return anticoagOrder;
    }

    public boolean isExpired()
    {
        return expired;
    }

    public boolean isPossibleDuplicate()
    {
        return possibleDuplicate;
    }

    public boolean isWaitingForInsuranceAuthorization()
    {
        return waitingForInsuranceAuthorization;
    }

    public void setAnticoagOrder(boolean value)
    {
        this.anticoagOrder = value;
    }

    public void setCanRefill(boolean canRefill)
    {
        this.canRefill = canRefill;
    }

    public void setCommonBrandName(String commonBrandName)
    {
        this.commonBrandName = commonBrandName;
    }

    public void setDosageInfo(String dosageInfo)
    {
        this.dosageInfo = dosageInfo;
    }

    public void setEndDate(Date endDate)
    {
        this.endDate = endDate;
    }

    /**
     * Only ever sets expired to true, judged against the device clock at the call; a null date or
     * a later call with a future date leaves the current value of expired unchanged. For example,
     * yesterday's date sets it to true.
     */
    public void setExpirationDate(Date date) {
        expirationDate = date;
        if (date != null && date.before(new Date())) {
            expired = true;
        }
    }

    public void setGenericProductIndicator(String indicator)
    {
        this.genericProductIndicator = indicator;
    }

    public void setPendingRefill(boolean pendingRefill)
    {
        this.pendingRefill = pendingRefill;
    }

    public void setPendingUpdate(boolean pendingUpdate)
    {
        this.pendingUpdate = pendingUpdate;
    }

    public boolean isCanRefill() {
        return canRefill;
    }
    
    public String getCommonBrandName() {
        return commonBrandName;
    }

    public void setMedicationId(String medicationId)
    {
        this.medicationId = medicationId;
    }

    @Override
    public String getCacheKey() {
        // Builds the cache key from the trimmed provider id and the organization, so the same
        // provider under two organizations gets two keys.
        return BitmapCache.providerKeyForOrg(getSerId(), getOrganization());
    }

    public String getDosageInfo() {
        return dosageInfo;
    }

    public void setIgnoreFutureStartDate(boolean ignoreFutureStartDate) {
        this.ignoreFutureStartDate = ignoreFutureStartDate;
    }

    @Override
    public boolean usesSerId() {
        return providerPhotoOnBlob;
    }

    /**
     * Identity depends only on medicationId, so two entries with different names but the same id
     * are equal, and two entries with null ids are equal too.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Requires the exact class, so an instance of a subclass never equals a plain Medication.
        if (Medication.class != obj.getClass())
        {
            return false;
        }
        Medication other = (Medication)obj;
        if (medicationId == null)
        {
            if (other.getMedicationId() != null)
            {
                return false;
            }
        }
        else if (!medicationId.equals(other.getMedicationId()))
        {
            return false;
        }
        return true;
    }

    public Date getEndDate()
    {
        return endDate;
    }

    @Override
    public String getImageUrl() {
        return getProviderPhotoUrl();
    }

    public void setInstructions(String instructions)
    {
        this.instructions = instructions;
    }
    public String getName() {
        return medicationName;
    }

    @Override
    public OrganizationInfo getOrganization()
    {
        return this.organization;
    }

    @Override
    public String getSerId()
    {
        // Passes providerId through StringUtilities.trimOrEmpty before it is used as the ser id
        // and in getCacheKey.
        return StringUtilities.trimOrEmpty(providerId);
    }

    @Override
    public void readFromXml(XmlPullParser parser, String endTag) throws XmlPullParserException,
            IOException
    {
        String name;
        int event;

        // Advances one parser event at a time until XmlUtils.continueParsing reports the closing
        // endTag, so nested child elements are handled inside this same loop.
        for (event = parser.next(); XmlUtils.continueParsing(parser, event, endTag);
             event = parser.next())
        {
            if (event == XmlPullParser.START_TAG)
            {
                // Names are lower-cased with Locale.US so matching ignores case and does not
                // depend on the device language; every case label below must stay lower case.
                name = XmlUtils.getElementName(parser).toLowerCase(Locale.US);

                switch (name)
                {
                    case "expirationdateiso":
                        setExpirationDate(DateUtil.parseDate(parser.nextText(), DateFormatType.SERVER_DATE));
                        break;
                    case "orderingdateiso":
                        setOrderingDate(DateUtil.parseDate(parser.nextText(),
                                DateFormatType.SERVER_DATE));
                        break;
                    case "startdateiso":
                        setStartDate(DateUtil.parseDate(parser.nextText(), DateFormatType.SERVER_DATE));
                        break;
                    case "enddateiso":
                        setEndDate(DateUtil.parseDate(parser.nextText(), DateFormatType.SERVER_DATE));
                        break;
                    case "shortname":
                        setShortName(parser.nextText());
                        break;
                    case "provider":
                        setProvider(parser.nextText());
                        break;
                    case "lastupdateinstant":
                        setLastUpdateInstant(parser.nextText());
                        break;
                    case "commonbrandname":
                        setCommonBrandName(parser.nextText());
                        break;
                    case "providerid":
                        setProviderId(parser.nextText());
                        break;
                    case "providerphotourl":
                        setProviderPhotoUrl(parser.nextText());
                        break;
                    case "hasproviderphotoonblob":
                        // Boolean.valueOf treats only "true", ignoring case, as true; any other
                        // text, including empty text, gives false. The other flag cases behave the
                        // same way.
                        providerPhotoOnBlob = Boolean.valueOf(parser.nextText());
                        break;
                    case "dosageinfo":
                        setDosageInfo(StringUtilities.removeCarriageReturns(
                                parser.nextText()));
                        break;
                    case "refillpendingstatus":
                        // getEnum turns the numeric text into a status; unmatched text becomes
                        // kWPMedRefillUnknown rather than null.
                        setRefillStatus(WPMedicationRefillStatus.getEnum(parser.nextText()));
                        break;
                    case "instructions":
                        setInstructions(StringUtilities.removeCarriageReturns(
                                parser.nextText()));
                        break;
                    case "isanticoagorder":
                        setAnticoagOrder(Boolean.valueOf(parser.nextText()));
                        break;
                    case "ignorefuturestartdate":
                        setIgnoreFutureStartDate(Boolean.valueOf(parser.nextText()));
                        break;
                    case "name":
                        setMedicationName(parser.nextText());
                        break;
                    case "productname":
                        setProductName(parser.nextText());
                        break;
                    case "mdlname":
                        setMdlName(parser.nextText());
                        break;
                    case "waitingforinsuranceauthorization":
                        setWaitingForInsuranceAuthorization(Boolean.valueOf(
                                parser.nextText()));
                        break;
                    case "possibleduplicate":
                        setPossibleDuplicate(Boolean.valueOf(parser.nextText()));
                        break;
                    case "canrefill":
                        setCanRefill(Boolean.valueOf(parser.nextText()).booleanValue());
                        break;
                    case "haspendingupdate":
                        setPendingUpdate(Boolean.valueOf(parser.nextText()).booleanValue());
                        break;
                    case "haspendingrefill":
                        setPendingRefill(Boolean.valueOf(parser.nextText()).booleanValue());
                        break;
                    case "id":
                        setMedicationId(parser.nextText());
                        break;
                    case "prescriptionnumber":
                        setPrescriptionNumber(parser.nextText());
                        break;
                    case "refillstotal":
                        setRefillsTotal(parser.nextText());
                        break;
                    case "refillsremaining":
                        setRefillsRemaining(parser.nextText());
                        break;
                    case "genericproductindicator":
                        setGenericProductIndicator(parser.nextText());
                        break;
                    case "ndccode":
                        setNdcCode(parser.nextText());
                        break;
                    case "pharmacy":
                        // Fills the existing pharmacy in place, passing "Pharmacy" as its end tag
                        // so its parser stops at the close of that element; the setter call then
                        // just stores the same object.
                        pharmacy.readFromXml(parser, "Pharmacy");
                        setPharmacy(pharmacy);
                        break;
                    case "medicationreportedtype":
                        // Empty text maps to kWPMedReportedUnknown. Otherwise Integer.valueOf
                        // parses it, so "2" becomes kWPMedReportedPatient, "9" becomes unknown,
                        // and non-numeric text throws NumberFormatException out of this method.
                        final String number = parser.nextText();
                        setReportedType(StringUtilities.isEmpty(number)
                                ? WPMedicationReportedType.kWPMedReportedUnknown
                                : WPMedicationReportedType.toType(Integer.valueOf(number)));
                        break;
                    case "patientfriendlyname":
                        // Clearing first means a repeated element replaces the earlier list
                        // instead of appending to it.
                        patientFriendlyNames.clear();
                        patientFriendlyNames.addAll(XmlUtils.parseList(parser, "PatientFriendlyNameNode",
                                "PatientFriendlyName", PatientFriendlyName.class).getItems());
                        break;
                    default:
                        break;
                }
            }
        }

        // Derived only after the loop, so the flags reflect the final state of the dates, whatever
        // order the elements arrived in.
        noStartDate = getStartDate() == null;
        noEndDate = getEndDate() == null;
        noOrderingDate = getOrderingDate() == null;
    }

    @Override
    public int hashCode()
    {
        // Hashes only medicationId to stay consistent with equals; a null id gives 31 * 1 + 0 =
        // 31.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((medicationId == null) ? 0 : medicationId.hashCode());
        return result;
    }
    
    public Date getExpirationDate()
    {
        return expirationDate;
    }

    public void setLastUpdateInstant(String lastUpdateInstant)
    {
        this.lastUpdateInstant = lastUpdateInstant;
    }

    public String getMedicationId() {
        return medicationId;
    }
    
    public void setMdlName(String mdlName)
    {
        this.mdlName = mdlName;
    }

    public void setMedicationName(String medicationName)
    {
        this.medicationName = medicationName;
    }

    public void setNdcCode(String ndcCode)
    {
        this.ndcCode = ndcCode;
    }

    public String getInstructions()
    {
        return instructions;
    }

    public void setOrderingDate(Date orderingDate)
    {
        this.orderingDate = orderingDate;
    }

    public String getLastUpdateInstant() {
        return lastUpdateInstant;
    }

    public void setOrganization(OrganizationInfo organization)
    {
        this.organization = organization;
    }

    public void setReportedType(WPMedicationReportedType reportedType)
    {
        this.reportedType = reportedType;
    }
    
    public void setPharmacy(Pharmacy pharmacy)
    {
        this.pharmacy = pharmacy;
    }

    public Date getOrderingDate()
    {
        return orderingDate;
    }

    public void setPossibleDuplicate(boolean possibleDuplicate) {
        this.possibleDuplicate = possibleDuplicate;
    }

    /**
     * Returns the live list, so a caller that changes it changes this medication too.
     */
    public ArrayList<PatientFriendlyName> getPatientFriendlyNames()
    {
        return patientFriendlyNames;
    }

    public void setPrescriptionNumber(String prescriptionNumber)
    {
        this.prescriptionNumber = prescriptionNumber;
    }

    @Override
    public String toString()
    {
        // Returns the medication name alone, which is null if no "name" element was read.
        return medicationName;
    }

    public WPMedicationReportedType getReportedType()
    {
        return reportedType;
    }

    public void setProductName(String productName)
    {
        this.productName = productName;
    }

    public Pharmacy getPharmacy()
    {
        return pharmacy;
    }

    public void setProvider(String provider)
    {
        this.provider = provider;
    }

    public String getPrescriptionNumber()
    {
        return prescriptionNumber;
    }
    
    public void setProviderId(String providerId)
    {
        this.providerId = providerId;
    }

    public String getProductName()
    {
        return productName;
    }
    
    public void setProviderPhotoUrl(String providerPhotoUrl)
    {
        this.providerPhotoUrl = providerPhotoUrl;
    }

    public String getProvider()
    {
        return provider;
    }

    public void setRefillStatus(WPMedicationRefillStatus refillStatus) {
        this.refillStatus = refillStatus;
    }

    public void setRefillsRemaining(String refillsRemaining)
    {
        this.refillsRemaining = refillsRemaining;
    }

    // The refill screens name some members differently; these read and write the same fields.

    public String getId() {
        return getMedicationId();
    }

    public String getOrderId() {
        return getMedicationId();
    }

    public boolean isRefillRequested() {
        return isPendingRefill();
    }

    public void setRefillRequested(boolean refillRequested) {
        setPendingRefill(refillRequested);
    }

    public String getRefillStatusText() {
        return refillStatusText;
    }

    public void setRefillStatusText(String refillStatusText) {
        this.refillStatusText = refillStatusText;
    }

    public boolean canRefill() {
        return isCanRefill();
    }

    public void setRefillable(boolean refillable) {
        setCanRefill(refillable);
    }

    /**
     * True when the server sent a refill status other than unknown.
     */
    public boolean hasRefillStatus() {
        // A null status also counts as having no refill status.
        return refillStatus != null && refillStatus != WPMedicationRefillStatus.kWPMedRefillUnknown;
    }

    public boolean isStartDateWarningSuppressed() {
        return isIgnoreFutureStartDate();
    }

    public boolean needsPriorAuth() {
        return isWaitingForInsuranceAuthorization();
    }

    public Date getPrescribedDate() {
        return getOrderingDate();
    }

    public WPMedicationReportedType getReportedSource() {
        return getReportedType();
    }

    public String getPrescriberName() {
        return getProvider();
    }
    
    /**
     * Used before readFromXml; it prepares the pharmacy that the "pharmacy" case fills.
     */
    public Medication()
    {
        pharmacy = new Pharmacy();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The write order here is the read order in the Parcel constructor; change both together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(productName);
        dest.writeString(commonBrandName);
        dest.writeString(shortName);
        dest.writeString(mdlName);
        dest.writeString(dosageInfo);
        dest.writeString(instructions);
        dest.writeString(provider);
        dest.writeString(providerId);
        dest.writeString(providerPhotoUrl);
        dest.writeString(refillsTotal);
        dest.writeString(refillsRemaining);
        // Expiration goes as formatted text rather than as a long, so it returns only the parts of
        // the date that the SERVER_DATE format keeps.
        dest.writeString(DateUtil.formatDateOfType(null, expirationDate, DateFormatType.SERVER_DATE));
        // Enum values go by name() and come back through valueOf, so renaming a constant breaks
        // reading parcels written with the old name.
        dest.writeString(reportedType == null ? "" : reportedType.name());
        dest.writeString(prescriptionNumber);
        dest.writeParcelable(pharmacy, flags);

        // Each date writes a one-element flag array and then a long; a null date still writes 0 so
        // that the reader, which always reads the long, stays aligned.
        if (startDate == null)
        {
            boolean[] dateNullIndicatorArray = {true};
            dest.writeBooleanArray(dateNullIndicatorArray);
            dest.writeLong(0);
        }
        else
        {
            boolean[] dateNullIndicatorArray = {false};
            dest.writeBooleanArray(dateNullIndicatorArray);
            dest.writeLong(startDate.getTime());
        }

        if (endDate == null)
        {
            boolean[] dateNullIndicatorArray = {true};
            dest.writeBooleanArray(dateNullIndicatorArray);
            dest.writeLong(0);
        }
        else
        {
            boolean[] dateNullIndicatorArray = {false};
            dest.writeBooleanArray(dateNullIndicatorArray);
            dest.writeLong(endDate.getTime());
        }

        if (orderingDate == null)
        {
            boolean[] dateNullIndicatorArray = {true};
            dest.writeBooleanArray(dateNullIndicatorArray);
            dest.writeLong(0);
        }
        else
        {
            boolean[] dateNullIndicatorArray = {false};
            dest.writeBooleanArray(dateNullIndicatorArray);
            dest.writeLong(orderingDate.getTime());
        }

        dest.writeString(ndcCode);
        dest.writeString(genericProductIndicator);
        dest.writeString(medicationId);
        dest.writeString(medicationName);
        dest.writeString((refillStatus != null) ? refillStatus.name() : "");
        dest.writeString(lastUpdateInstant);
        // Nine flags in a fixed order; the Parcel constructor unpacks them by index into the same
        // fields.
        dest.writeBooleanArray(new boolean[]{expired, possibleDuplicate, canRefill, pendingRefill, pendingUpdate, waitingForInsuranceAuthorization, providerPhotoOnBlob, anticoagOrder, ignoreFutureStartDate});
        dest.writeList(patientFriendlyNames);
        dest.writeParcelable(organization, flags);
        dest.writeString(refillStatusText);
    }

    /**
     * Android finds this static CREATOR by name to rebuild Medication objects from a Parcel,
     * including arrays of them.
     */
    public static final Parcelable.Creator<Medication> CREATOR = new Parcelable.Creator<Medication>()
    {
        public Medication createFromParcel(Parcel in)
        {
            return new Medication(in);
        }

        public Medication[] newArray(int size)
        {
            return new Medication[size];
        }
    };

    /**
     * Constant order matters only to ordinal use; parcels store the name and XML goes through
     * getEnum.
     */
    public enum WPMedicationRefillStatus {
        kWPMedRefillUnknown,
        kWPMedRefillNew,
        kWPMedRefillNeedsRx,
        kWPMedRefillPendFill,
        kWPMedRefillSent,
        kWPMedRefillFillInitiated,
        kWPMedRefillFilled,
        kWPMedRefillFillRejected,
        kWPMedRefillVerified,
        kWPMedRefillReadyForDispense,
        kWPMedRefillDispensed;

        /**
         * Maps the server's numeric code text to a constant by exact string match; for example
         * "35" gives kWPMedRefillSent and "45" or "" gives kWPMedRefillUnknown. A null argument
         * throws NullPointerException from the string switch.
         */
        public static WPMedicationRefillStatus getEnum(String val)
        {
            WPMedicationRefillStatus refillStatus;
            switch (val)
            {
                case "10":
                    refillStatus = kWPMedRefillNew;
                    break;
                case "20":
                    refillStatus = kWPMedRefillNeedsRx;
                    break;
                case "30":
                    refillStatus = kWPMedRefillPendFill;
                    break;
                case "35":
                    refillStatus = kWPMedRefillSent;
                    break;
                case "40":
                    refillStatus = kWPMedRefillFillInitiated;
                    break;
                case "50":
                    refillStatus = kWPMedRefillFilled;
                    break;
                case "55":
                    refillStatus = kWPMedRefillFillRejected;
                    break;
                case "60":
                    refillStatus = kWPMedRefillVerified;
                    break;
                case "70":
                    refillStatus = kWPMedRefillReadyForDispense;
                    break;
                case "80":
                    refillStatus = kWPMedRefillDispensed;
                    break;
                default:
                    refillStatus = kWPMedRefillUnknown;
                    break;
            }
            return refillStatus;
        }
    }

    /**
     * Each constant carries the integer the server sends, which toType matches.
     */
    public enum WPMedicationReportedType {
        kWPMedReportedUnknown(0),
        kWPMedReportedProvider(1),
        kWPMedReportedPatient(2);

        private final int type;

        WPMedicationReportedType(int type)
        {
            this.type = type;
        }

        /**
         * Scans all constants linearly and falls back to kWPMedReportedUnknown, so an unrecognised
         * number never yields null; for example 1 gives kWPMedReportedProvider and 5 gives
         * unknown.
         */
        public static WPMedicationReportedType toType(int value)
        {
            for (WPMedicationReportedType type : WPMedicationReportedType.values())
            {
                if (type.getType() == value)
                {
                    return type;
                }
            }
            return kWPMedReportedUnknown;
        }

        public int getType()
        {
            return type;
        }
    }
}
