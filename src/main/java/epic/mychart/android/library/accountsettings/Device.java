package epic.mychart.android.library.accountsettings;

import android.os.Build;
import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.ThisDeviceUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An object representing a device
 */
public class Device implements IParcelable{
    /**
     * Rebuilds a Device with the Parcel constructor, which must read fields in the order
     * writeToParcel writes them.
     */
    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

    /**
     * The possible registration statuses that device can be
     */
    public enum Status
    {
        /**
         * UNKNOWN uses -1 so an empty status tag in XML, which readFromXml maps to -1, resolves to
         * it.
         */
        UNKNOWN (-1),
        ACTIVE(0),
        PASSWORD_CHANGE (1), // password change is needed
        MULTIPLE_LINKS (2),  // too many links to the device
        DEVICE_LOGIN_FAIL (3),
        SECONDARY_VALIDATION_ONLY (4);

        private final int status;
        Status(final int status)
        {
            this.status = status;
        }

        public static Status toStatus (int status)
        {
            for (Status s : Status.values())
            {
                if (s.getStatus() == status)
                {
                    return s;
                }
            }
            return UNKNOWN;
        }

        public int getStatus()
        {
            return status;
        }
    }

    /**
     * The possible PN states that the device can be in
     */
    public enum PnStatus
    {
        UNKNOWN(-1),
        OFF (0),
        ON (1);

        private final int pnStatus;
        PnStatus(final int status)
        {
            this.pnStatus = status;
        }

        /**
         * Unlike Status.toStatus, an unmatched code falls back to OFF, not UNKNOWN; only an exact
         * -1 yields UNKNOWN.
         */
        public static PnStatus toPnStatus (int pnStatus)
        {
            for (PnStatus s : PnStatus.values())
            {
                if (s.getPnStatus() == pnStatus)
                {
                    return s;
                }
            }
            return OFF;
        }

        public int getPnStatus()
        {
            return pnStatus;
        }
    }
    private String id;
    private String appId;
    private Date lastLoginInstantUtc;
    private Date linkedInstantUtc;
    private String model;
    private String name;
    private Status status;
    private String osVersion;
    /**
     * Defaults to OFF so a device whose XML has no pnstatus tag, or an empty one, still has a
     * value to parcel.
     */
    private PnStatus pnStatus = PnStatus.OFF;
    private String pnToken;
    private String senderId;

    public Device()
    {
    }

    private void setId(String value)
    {
        this.id = value;
    }

    private void setLastLoginInstantUtc(Date date)
    {
        this.lastLoginInstantUtc = date;
    }

    private void setLinkedInstantUtc(Date date)
    {
        this.linkedInstantUtc = date;

    }

    private void setModel(String value)
    {
        this.model = value;
    }

    private void setName(String value)
    {
        this.name = value;
    }

    /**
     * Saves the pn preference in AppPreferences
     * @param status the new status of the pn preference
     * <br> Pre: none <br>
     * Post: The pn preference has been saved in AppPreferences
     */
    public static void savePnStatus(PnStatus status)
    {
        AppPreferences.putInt(getPnStatusKey(),status.getPnStatus());
    }

    private void setStatus(Status status)
    {
        this.status = status;
    }

    /**
     * -1 stands for a null date in the Parcel; a real date at exactly -1 ms would come back as
     * null.
     */
    private long dateToMillis(Date date)
    {
        return date == null ? -1 : date.getTime();
    }

    /**
     * Convenience method to determine if the device info has been saved to the app
     * @return true if the device has been marked as saved, false otherwise
     */
    public static boolean isDeviceSaved()
    {
        return AppPreferences.getBoolean(getDeviceSavedKey());
    }

    private static String getDeviceSavedKey()
    {
        // Key joins device id, app id, organization key and account id with "^", so the saved flag
        // is kept separately for each of these combinations.
        return ThisDeviceUtil.getThisDevice().getId() + "^" + ThisDeviceUtil.getThisDevice().getAppId() + "^" + CustomStrings.getOrganizationKey() + "^" + Session.getAccountId() + "^" + "devicesaved";
    }

    /**
     * gets the appropriate pn preference for the given account and device
     * @return the saved pn preference for the given account and device
     * <br> Pre: none <br>
     * Post: pn preference for the given account and device will be returned if no pn preference has been saved UNKNOWN will be returned.
     */
    public static PnStatus getSavedPnStatus()
    {
        // UNKNOWN's code is the default when nothing is saved, so a missing preference returns
        // UNKNOWN rather than OFF.
        return PnStatus.toPnStatus(AppPreferences.getInt(getPnStatusKey(),PnStatus.UNKNOWN.getPnStatus()));
    }

    private static String getPnStatusKey()
    {
        return ThisDeviceUtil.getThisDevice().getId() + "^" + ThisDeviceUtil.getThisDevice().getAppId() + "^" + CustomStrings.getOrganizationKey() + "^" + Session.getAccountId() + "^" + "pnstatus";
    }

    private Date millisToDate(long millis)
    {
        return millis == -1 ? null : new Date(millis);
    }

    private void setAppId(String value)
    {
        this.appId = value;
    }

    /**
     * Saves the devices saved state in AppPreferences
     * @param isSaved the new device saved state
     * <br> Pre: none <br>
     * Post: the device saved state has been saved in AppPreferences
     */
    public static void setDeviceSaved(boolean isSaved)
    {
        AppPreferences.putBoolean(getDeviceSavedKey(),isSaved);
    }

    /**
     * @param status the new PnStatus
     */
    public void setPnStatus(PnStatus status)
    {
        this.pnStatus = status;
    }

    /**
     * @param token the new pnToken
     */
    public void setPnToken(String token)
    {
        this.pnToken = token;
    }

    /**
     * Replaces the push token the device registers with: an empty token clears it before a new
     * one is requested.
     */
    public void clearAtAndExpire(String token)
    {
        setPnToken(token);
    }

    /**
     * @param senderId the new senderId
     */
    public void setSenderId(String senderId)
    {
        this.senderId = senderId;
    }

    /**
     * initializes the fields on this device, except id and appId, to be equal to the fields of the given device
     * @param device the device to copy
     */
    public void copyFrom(Device device)
    {
        // The model is copied through getDisplayModel, so an empty model on the source is replaced
        // by its name here.
        setLastLoginInstantUtc(device.getLastLoginInstantUtc());
        setLinkedInstantUtc(device.getLinkedInstantUtc());
        setModel(device.getDisplayModel());
        setName(device.getName());
        setStatus(device.getStatus());
        osVersion = device.getOsVersion();
        setPnStatus(device.getPnStatus());
        setPnToken(device.getPnToken());
        setSenderId(device.getSenderId());
    }

    /**
     * @return the device's appId
     */
    public String getAppId()
    {
        return appId;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof Device))
            return false;

        Device o = (Device)obj;
        // Equality uses the id alone, case-insensitively, and hashCode matches that.
        return StringUtilities.equalsIgnoreCaseNullSafe(this.getId(), o.getId());
    }

    /**
     * @return the device's id
     */
    public String getId()
    {
        return id;
    }

    /**
     * @return the device's lastLoginInstanUtc
     */
    public Date getLastLoginInstantUtc()
    {
        return lastLoginInstantUtc;
    }

    /**
     * @return the device's name
     */
    public String getName()
    {
        return name;
    }

    public String getDeviceName()
    {
        return getName();
    }

    /**
     * @return the device's linkedInstantUtc
     */
    public Date getLinkedInstantUtc()
    {
        return linkedInstantUtc;
    }

    @Override
    public void readFromXml(XmlPullParser parser, String parent) throws XmlPullParserException, IOException {
        int event = parser.next();

        while (XmlUtils.isInsideElement(parser, event, parent))
        {
            if (event == XmlPullParser.START_TAG)
            {
                String tag = StringUtilities.toLowerCaseSafe(XmlUtils.getTagName(parser));
                // Both "app" and "appid" tags set the app id.
                if (tag.equals("app") || tag.equals("appid"))
                {
                    String appId = parser.nextText().trim();

                    // An empty app id falls back to this app's own id; the value "2" is mapped to
                    // a fixed app id string.
                    if (appId.isEmpty())
                    {
                        setAppId(MyChartManager.getAppId());
                    }
                    else if (appId.equals("2"))
                    {
                        setAppId("EpicMyChart-Android");
                    }
                    else
                    {
                        setAppId(appId);
                    }
                }
                else if(tag.equals("id"))
                {
                    setId(parser.nextText().trim());
                }
                else if(tag.equals("lastlogininstantutc"))
                {
                    String lastLoginInstant = parser.nextText().trim();
                    // Empty dates stay null; other text goes through DateUtil.parseUtcDate.
                    setLastLoginInstantUtc(StringUtilities.isEmpty(lastLoginInstant) ? null : DateUtil.parseUtcDate(lastLoginInstant));
                }
                else if(tag.equals("linkedinstantutc"))
                {
                    String linkedInstant = parser.nextText().trim();
                    setLinkedInstantUtc(StringUtilities.isEmpty(linkedInstant) ? null : DateUtil.parseUtcDate(linkedInstant));
                }
                else if(tag.equals("model"))
                {
                    setModel(parser.nextText().trim());
                }
                else if(tag.equals("name"))
                {
                    setName(parser.nextText().trim());
                }
                else if(tag.equals("status"))
                {
                    String status = parser.nextText().trim();
                    // An empty status becomes -1, i.e. UNKNOWN; non-numeric text throws
                    // NumberFormatException.
                    setStatus(Status.toStatus(StringUtilities.isEmpty(status) ? -1 : Integer.valueOf(status)));
                }
                else if(tag.equals("osversion"))
                {
                    osVersion = parser.nextText().trim();
                }
                else if(tag.equals("pnstatus"))
                {
                    String status = parser.nextText().trim();
                    // An empty pnstatus keeps the current value, the OFF default on a new Device.
                    if(!status.isEmpty())
                    {
                        pnStatus = PnStatus.toPnStatus(Integer.valueOf(status));
                    }
                }
                else if(tag.equals("pntoken"))
                {
                    pnToken = parser.nextText().trim();
                }
                else if (tag.equals("senderid"))
                {
                    senderId = parser.nextText().trim();
                }
            }
            event = parser.next();
        }
    }

    @Override
    public int hashCode()
    {
        int hash = 17;
        // Uses the id alone, case-insensitively, to match equals; a null id hashes as 0.
        hash = 31 * hash + (this.getId() == null ? 0 : this.getId().toLowerCase(Locale.ROOT).hashCode());
        return hash;
    }

    /**
     * @return the device's model, or its name when no model is set
     */
    public String getDisplayModel()
    {
        // Example: model "" and name "Phone" gives "Phone"; if both are empty, the empty model is
        // returned.
        if (StringUtilities.isEmpty(model) && !StringUtilities.isEmpty(name))
        {
            return name;
        }
        else
        {
            return model;
        }
    }

    /**
     * @return the device's osVersion
     */
    public String getOsVersion()
    {
        return osVersion;
    }

    /**
     * @return the device's PnStatus
     */
    public PnStatus getPnStatus()
    {
        return pnStatus;
    }

    /**
     * @return the device's pnToken
     */
    public String getPnToken()
    {
        return pnToken;
    }

    /**
     * @return the apps senderId
     */
    public String getSenderId()
    {
        return senderId;
    }

    /**
     * @return the device's Status
     */
    public Status getStatus()
    {
        return status;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(appId);
        dest.writeString(id);
        dest.writeLong(dateToMillis(lastLoginInstantUtc));
        dest.writeLong(dateToMillis(linkedInstantUtc));
        dest.writeString(model);
        dest.writeString(name);
        // Throws NullPointerException if status was never set; the Parcel constructor and the
        // public constructor always set it.
        dest.writeInt(status.getStatus());
        dest.writeString(osVersion);
        dest.writeInt(pnStatus.getPnStatus());
        dest.writeString(pnToken);
        dest.writeString(senderId);
    }

    /**
     * Creates a new active device for this app, linked and last logged in now
     * @param id the id of the device
     * @param name the name of the device
     * @param model the model of the device
     */
    public Device(String id, String name, String model)
    {
        setId(id);
        setName(name);
        setModel(model);
        setAppId(MyChartManager.getAppId());
        // The link time and last login share one Date instance, so both start equal.
        setLinkedInstantUtc(Calendar.getInstance().getTime());
        setLastLoginInstantUtc(getLinkedInstantUtc());
        setStatus(Status.ACTIVE);
        osVersion = Build.VERSION.RELEASE;
        setPnStatus(PnStatus.OFF);
        setPnToken("");
        setSenderId("");
    }

    public Device(Parcel in)
    {
        appId = in.readString();
        id = in.readString();
        lastLoginInstantUtc = millisToDate(in.readLong());
        linkedInstantUtc = millisToDate(in.readLong());
        model = in.readString();
        name = in.readString();
        status = Status.toStatus(in.readInt());
        osVersion = in.readString();
        pnStatus = PnStatus.toPnStatus(in.readInt());
        pnToken = in.readString();
        senderId = in.readString();
    }
}
