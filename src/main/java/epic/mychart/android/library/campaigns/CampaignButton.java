/*
 * Holds one button of a campaign card, filled either from an XML element by readFromXml or from a
 * Parcel, and written back to a Parcel for passing between Android components. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them, so the two must change
 * together. Both button kinds are stored as enums that map to and from the integer codes used in
 * the XML and in the Parcel. getReasonForVisit merges the string and integer reason-for-visit
 * fields into one string, which getRfvId also returns.
 */
package epic.mychart.android.library.campaigns;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CampaignButton implements IParcelable
{
    private String label = "";
    private String tooltip = "";
    private String destinationUrl = "";
    /**
     * -1 marks that no integer reason for visit was read, and getReasonForVisit tests for exactly
     * this value.
     */
    private int schedulingReasonForVisit = -1;
    private String schedulingWorkflow = "";
    /**
     * May be null, because toActionButtonType returns null rather than NONE for a code with no
     * matching constant.
     */
    private ActionButtonType actionType;
    private InfoButtonType infoType;
    private String campaignSchedulingReasonForVisit="";
    /**
     * Android uses this to rebuild buttons from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<CampaignButton> CREATOR = new Parcelable.Creator<CampaignButton>()
    {
        @Override
        public CampaignButton createFromParcel(Parcel in)
        {
            return new CampaignButton(in);
        }

        @Override
        public CampaignButton[] newArray(int size)
        {
            return new CampaignButton[size];
        }
    };

    /**
     * Leaves every string empty, the integer reason at -1 and both types null until readFromXml
     * fills them.
     */
    public CampaignButton(){};

    public CampaignButton(Parcel in)
    {
        // Reads three strings, the action and info codes, the integer reason, then two strings,
        // the same order writeToParcel uses; a null type that was written as 0 comes back here as
        // NONE.
        label = in.readString();
        tooltip = in.readString();
        destinationUrl = in.readString();
        actionType = ActionButtonType.toActionButtonType(in.readInt());
        infoType = InfoButtonType.toInfoButtonType(in.readInt());
        schedulingReasonForVisit = in.readInt();
        schedulingWorkflow = in.readString();
        campaignSchedulingReasonForVisit = in.readString();
    }

    private void setActionType(ActionButtonType actionButtonType)
    {
        actionType = actionButtonType;
    }

    private void setCampaignSchedulingReasonForVisit(String reasonForVisit)
    {
        campaignSchedulingReasonForVisit = reasonForVisit;
    }

    private void setDestinationUrl(String destUrl)
    {
        destinationUrl = destUrl;
    }

    private void setInfoType(InfoButtonType infoType)
    {
        this.infoType = infoType;
    }

    private void setLabel(String label)
    {
        this.label = label;
    }

    private void setSchedulingReasonForVisit(int schedulingReasonForVisit)
    {
        this.schedulingReasonForVisit = schedulingReasonForVisit;
    }

    private void setSchedulingWorkflow(String schedulingWorkflow)
    {
        this.schedulingWorkflow = schedulingWorkflow;
    }

    private void setTooltip(String tooltip)
    {
        this.tooltip = tooltip;
    }

    public ActionButtonType getActionType()
    {
        return actionType;
    }

    /**
     * The campaign string takes priority, and the integer is used only when that string is empty;
     * for example an empty campaign string with an integer of 42 gives "42", and neither set gives
     * an empty string.
     */
    public String getReasonForVisit()
    {
        if (!StringUtilities.isEmpty(campaignSchedulingReasonForVisit))
        {
            return campaignSchedulingReasonForVisit;
        }
        else if (schedulingReasonForVisit != -1)
        {
            return String.valueOf(schedulingReasonForVisit);
        }
        else
        {
            return "";
        }
    }

    public String getDestinationUrl()
    {
        return destinationUrl;
    }

    public InfoButtonType getInfoType()
    {
        return infoType;
    }

    public String getLabel()
    {
        return label;
    }

    public String getSchedulingWorkflow()
    {
        return schedulingWorkflow;
    }

    @Override
    public void readFromXml(XmlPullParser parser, String whitespace) throws XmlPullParserException, IOException
    {
        int event;
        // Loops until XmlUtils.shouldContinueReading signals the end of this element, reading each
        // recognised child tag's text with nextText and passing over tags it does not know.
        while (XmlUtils.shouldContinueReading(parser, event = parser.next(), whitespace))
        {
            if (event == XmlPullParser.START_TAG)
            {
                switch (StringUtilities.toLowerCaseSafe(XmlUtils.getElementName(parser)))
                {
                    case "label":
                        setLabel(parser.nextText());
                        break;
                    case "tooltip":
                        setTooltip(parser.nextText());
                        break;
                    case "destinationurl":
                        setDestinationUrl(parser.nextText());
                        break;
                    case "actiontype":
                        // Non-numeric text falls back to NONE, but a numeric code with no matching
                        // constant sets the type to null.
                        try{setActionType(ActionButtonType.toActionButtonType(Integer.valueOf(parser.nextText())));}
                        catch (NumberFormatException e){setActionType(ActionButtonType.NONE);}
                        break;
                    case "infotype":
                        try{setInfoType(InfoButtonType.toInfoButtonType(Integer.valueOf(parser.nextText())));}
                        catch (NumberFormatException e){setInfoType(InfoButtonType.NONE);}
                        break;
                    case "schedulingreasonforvisit":
                        String valueStr = parser.nextText();
                        // An empty element leaves the integer unchanged, so it stays -1 if it was
                        // never set.
                        if (!StringUtilities.isEmpty(valueStr))
                        {
                            setSchedulingReasonForVisit(Integer.parseInt(valueStr));
                        }
                        break;
                    case "schedulingworkflow":
                        setSchedulingWorkflow(parser.nextText());
                        break;
                    case "campaignschedulingreasonforvisit":
                        setCampaignSchedulingReasonForVisit(parser.nextText());
                }
            }
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(label);
        out.writeString(tooltip);
        out.writeString(destinationUrl);
        // A null type is written as 0, the NONE code, so the Parcel always holds an integer here.
        out.writeInt(actionType == null ? 0 : actionType.getValue());
        out.writeInt(infoType == null ? 0 : infoType.getValue());
        out.writeInt(schedulingReasonForVisit);
        out.writeString(schedulingWorkflow);
        out.writeString(campaignSchedulingReasonForVisit);
    }

    public enum ActionButtonType
    {
        NONE(0),
        HYPERLINK(1),
        SCHEDULING(2);

        private int _value;

        private ActionButtonType(int value)
        {
            _value = value;
        }

        /**
         * Searches the constants in order by code; for example 2 gives SCHEDULING and 7 gives
         * null.
         */
        public static ActionButtonType toActionButtonType(int value)
        {
            for (ActionButtonType v : values())
            {
                if (v.getValue() == value)
                {
                    return v;
                }
            }
            return null;
        }

        public int getValue()
        {
            return _value;
        }
    }

    public enum InfoButtonType
    {
        NONE(0),
        HYPERLINK(1),
        POPUP(2);

        private int _value;

        private InfoButtonType(int value)
        {
            _value = value;
        }

        /**
         * Same lookup as toActionButtonType: 2 gives POPUP and an unmatched code gives null.
         */
        public static InfoButtonType toInfoButtonType(int value)
        {
            for (InfoButtonType v : values())
            {
                if (v.getValue() == value)
                {
                    return v;
                }
            }
            return null;
        }

        public int getValue()
        {
            return _value;
        }
    }

    // The scheduling screen names these two members differently.

    public String getWorkflow()
    {
        return getSchedulingWorkflow();
    }

    /**
     * Goes through getReasonForVisit, so the campaign string still wins over the integer reason.
     */
    public String getRfvId()
    {
        return getReasonForVisit();
    }
}
