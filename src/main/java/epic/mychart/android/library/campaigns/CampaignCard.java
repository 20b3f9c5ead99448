/*
 * Models one campaign card with its title, body text, image URL, campaign ID and buttons, and
 * records whether its scheduling or hyperlink action has already been used. readFromXml fills it
 * from XML and parses the nested buttons into CampaignButton objects through XmlUtils.parseList;
 * the Parcel constructor fills it from data that writeToParcel wrote. The readiness checks take
 * the first button with an action type, then test the card's flags or its last-clicked date for
 * that type. As a CacheableImageRequest it supplies an image URL and a cache key for BitmapCache.
 */
package epic.mychart.android.library.campaigns;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.images.BitmapCache;
import epic.mychart.android.library.images.CacheableImageRequest;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CampaignCard implements IParcelable, CacheableImageRequest
{
    private String title = "";
    private String text = "";
    private String imageUrl = "";
    private String campaignId = "";
    /**
     * Starts as an empty list so the Parcel constructor's readList has a list to fill and
     * getButtons never returns null.
     */
    private List<CampaignButton> buttons = new ArrayList<>();
    private boolean wasScheduled, wasRequested;
    /**
     * Null means the action link has never been clicked; the Parcel encodes that case as -1.
     */
    private Date actionLinkLastClickedDate;

    public static final Parcelable.Creator<CampaignCard> CREATOR = new Parcelable.Creator<CampaignCard>()
    {
        @Override
        public CampaignCard createFromParcel(Parcel in)
        {
            return new CampaignCard(in);
        }

        @Override
        public CampaignCard[] newArray(int size)
        {
            return new CampaignCard[size];
        }
    };

    public CampaignCard() { }

    public CampaignCard(Parcel in)
    {
        title = in.readString();
        text = in.readString();
        imageUrl = in.readString();
        campaignId = in.readString();
        // readList appends to the existing list and uses CampaignButton's class loader to find its
        // CREATOR.
        in.readList(buttons, CampaignButton.class.getClassLoader());
        // The two flags travel as one two-element array with scheduled first, matching
        // writeToParcel.
        boolean[] boolArray = new boolean[2];
        in.readBooleanArray(boolArray);
        wasScheduled = boolArray[0];
        wasRequested = boolArray[1];
        long dateMillis = in.readLong();
        // Only a positive time becomes a Date, so the -1 written for a null date leaves the field
        // null.
        if (dateMillis > 0)
        {
            actionLinkLastClickedDate = new Date(dateMillis);
        }
    }

    private void setCampaignId(String campaignId)
    {
        this.campaignId = campaignId;
    }

    private void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    private void setText(String text)
    {
        this.text = text;
    }

    private void setTitle(String title)
    {
        this.title = title;
    }

    public void setWasScheduled(boolean wasScheduled)
    {
        this.wasScheduled = wasScheduled;
    }

    public boolean isWasRequested()
    {
        return wasRequested;
    }

    public boolean isWasScheduled()
    {
        return wasScheduled;
    }

    /**
     * Returns the first button whose action type is not NONE, or null if there is none; a button
     * whose type is null also passes this test, which is why the readiness checks test for null.
     */
    public CampaignButton getActionButton()
    {
        for (CampaignButton button : getButtons())
        {
            if (button.getActionType() != CampaignButton.ActionButtonType.NONE)
            {
                return button;
            }
        }
        return null;
    }

    public Date getActionLinkLastClickedDate()
    {
        return actionLinkLastClickedDate;
    }

    @Override
    public String getCacheKey()
    {
        // The cache key comes from the campaign ID, while getImageUrl supplies the image URL.
        return BitmapCache.keyFor(getCampaignId());
    }

    public List<CampaignButton> getButtons()
    {
        return buttons;
    }

    public String getCampaignId()
    {
        return campaignId;
    }

    @Override
    public String getImageUrl()
    {
        return imageUrl;
    }

    @Override
    public void readFromXml(XmlPullParser parser, String whitespace) throws XmlPullParserException, IOException
    {
        int event;
        while (XmlUtils.shouldContinueReading(parser, event = parser.next(), whitespace))
        {
            if (event == XmlPullParser.START_TAG)
            {
                switch (StringUtilities.toLowerCaseSafe(XmlUtils.getElementName(parser)))
                {
                    case "title":
                        setTitle(parser.nextText());
                        break;
                    case "text":
                        setText(parser.nextText());
                        break;
                    case "imageurl":
                        setImageUrl(parser.nextText());
                        break;
                    case "campaignid":
                        setCampaignId(parser.nextText());
                        break;
                    case "buttons":
                        // Clearing first makes a second Buttons element replace the earlier list
                        // instead of adding to it, and a null result from parseList leaves the
                        // list empty.
                        buttons.clear();
                        ServerListResult buttonList = XmlUtils.parseList(parser, "CampaignButton", "Buttons", CampaignButton.class);
                        if (buttonList != null)
                        {
                            buttons.addAll(buttonList.getItems());
                        }
                        break;
                    case "wasscheduled":
                        // Boolean.parseBoolean gives true only for the text "true" in any letter
                        // case, and false for anything else, including empty text.
                        setWasScheduled(Boolean.parseBoolean(parser.nextText()));
                        break;
                    case "wasrequested":
                        setWasRequested(Boolean.parseBoolean(parser.nextText()));
                        break;
                    case "actionlinklastclickeddate":
                        setActionLinkLastClickedDate(DateUtil.parseDate(parser.nextText(), DateUtil.DateFormatType.ISO_8601));
                        break;
                }
            }
        }
    }

    /**
     * Returns the first button whose info type is not NONE, which may be the same button that
     * getActionButton returns.
     */
    public CampaignButton getInfoButton()
    {
        for (CampaignButton button : getButtons())
        {
            if (button.getInfoType() != CampaignButton.InfoButtonType.NONE)
            {
                return button;
            }
        }
        return null;
    }

    public String getText()
    {
        return text;
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * True only when the first action button is a hyperlink and a click date has been recorded; a
     * scheduling button or no action button gives false.
     */
    public boolean isHyperlinkActionReady()
    {
        CampaignButton actionButton = getActionButton();
        if (actionButton == null || actionButton.getActionType() == null)
        {
            return false;
        }
        switch (actionButton.getActionType())
        {
            case HYPERLINK:
                return getActionLinkLastClickedDate() != null;
            default:
                return false;
        }
    }

    /**
     * True only when the first action button is a scheduling action and the card was requested or
     * scheduled; for example, a scheduling button with wasRequested true and wasScheduled false
     * gives true.
     */
    public boolean isSchedulingActionReady()
    {
        CampaignButton actionButton = getActionButton();
        if (actionButton == null || actionButton.getActionType() == null)
        {
            return false;
        }
        switch (actionButton.getActionType())
        {
            case SCHEDULING:
                return isWasRequested() || isWasScheduled();
            default:
                return false;
        }
    }

    public void setActionLinkLastClickedDate(Date actionLinkLastClickedDate)
    {
        this.actionLinkLastClickedDate = actionLinkLastClickedDate;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(title);
        out.writeString(text);
        out.writeString(imageUrl);
        out.writeString(campaignId);
        // writeList stores each CampaignButton through its own writeToParcel, and the field order
        // here must match the Parcel constructor.
        out.writeList(buttons);
        out.writeBooleanArray(new boolean[]{wasScheduled, wasRequested});
        // -1 stands for no date, and the Parcel constructor turns back only values above zero into
        // a Date.
        out.writeLong(actionLinkLastClickedDate == null ? -1 : actionLinkLastClickedDate.getTime());
    }

    public void setWasRequested(boolean wasRequested)
    {
        this.wasRequested = wasRequested;
    }

    // The card screens name some members differently; these read the same fields.

    public String getId()
    {
        return getCampaignId();
    }

    public String getBodyText()
    {
        return getText();
    }

    public boolean isScheduled()
    {
        return isWasScheduled();
    }

    public boolean isRequested()
    {
        return isWasRequested();
    }

    /**
     * The scheduling action is hidden once an appointment was requested or scheduled from it.
     */
    public boolean isActionHidden()
    {
        return isSchedulingActionReady();
    }

    /**
     * The hyperlink action has been visited once its link was clicked.
     */
    public boolean hasBeenVisited()
    {
        return isHyperlinkActionReady();
    }

    public Date getLastVisitedDate()
    {
        return getActionLinkLastClickedDate();
    }
}
