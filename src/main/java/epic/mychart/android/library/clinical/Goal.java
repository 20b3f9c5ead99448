/*
 * Holds one patient goal read from server XML and carries it between Android components as a
 * Parcelable. readFromXml fills the fields from child elements: it hands the Readings list to
 * XmlUtils and a TitleInfo element to TitleInfo's own parser. The nested enums turn the server's
 * integer codes into types, with fixed fallbacks for unknown codes. buildDisplayText turns the
 * TitleInfo pattern and targets into localized text and falls back to the plain title.
 * writeToParcel and the Parcel constructor must handle the fields in the same order.
 */
package epic.mychart.android.library.clinical;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Contains goal data
 */
public class Goal implements IParcelable
{
    //region Enums
    /**
     * Enum for the goal's compliance type
     */
    public enum ComplianceType
    {
        /**
         * toComplianceType matches these codes against the server's ComplianceType integer, and
         * CUSTOM is also what it returns for any code not listed.
         */
        NUMERIC (1),
        TRACK (2),
        IMPROVE (3),
        CUSTOM (99);

        int _value;

        ComplianceType(int value)
        {
            _value = value;
        }

        /**
         * Scans all constants in turn, so an unmatched value falls through to CUSTOM; for example
         * 5 and 0 both become CUSTOM, the same as 99.
         */
        public static ComplianceType toComplianceType(int value)
        {
            for (ComplianceType complianceType : values())
            {
                if (complianceType.getValue() == value)
                {
                    return complianceType;
                }
            }

            return CUSTOM;
        }

        public int getValue()
        {
            return _value;
        }
    }

    /**
     * Enum for the goal type
     */
    public enum GoalType
    {
        /**
         * Each constant overrides getName to return its own localized label from string resources,
         * and its integer is the server's GoalType code.
         */
        DIET (1)
        {
            @Override
            public String getName(Context context) { return context.getString(R.string.wp_goal_diet);}
        },
        EXERCISE (2)
        {
            @Override
            public String getName(Context context) {return context.getString(R.string.wp_goal_type_exercise);}
        },
        WEIGHT (3)
        {
            @Override
            public String getName(Context context) { return context.getString(R.string.wp_goal_type_weight); }
        },
        BLOOD_PRESSURE (4)
        {
            @Override
            public String getName(Context context) { return context.getString(R.string.wp_goal_type_bloodpressure); }
        },
        RESULT_COMPONENT (5)
        {
            @Override
            public String getName(Context context) { return context.getString(R.string.wp_goal_type_resultcomponent); }
        },
        PATIENT_STATED (6)
        {
            @Override
            public String getName(Context context) { return context.getString(R.string.wp_goal_type_patientstated); }
        },
        CONTINGENCY (7)
        {
            @Override
            public String getName(Context context) { return context.getString(R.string.wp_goal_type_contingency); }
        },
        GENERAL (8)
        {
            @Override
            public String getName(Context context) { return context.getString(R.string.wp_goal_type_general); }
        };

        int _value;

        GoalType(int value)
        {
            _value = value;
        }

        /**
         * Returns the constant whose code equals value; any other number, such as 0 or 9, becomes
         * GENERAL, so parsing and unparceling never yield null here.
         */
        public static GoalType toGoalType(int value)
        {
            for (GoalType goalType : values())
            {
                if (goalType.getValue() == value)
                {
                    return goalType;
                }
            }

            return GENERAL;
        }

        /**
         * Gets the displayable name of the goal type.
         * @param context The context to get the string resources from.
         * @return The displayable name of the goal type.
         */
        public abstract String getName(Context context);

        /**
         * Gets the integer value that corresponds to this goal type.
         * @return The integer value that corresponds to this goal type.
         */
        public int getValue()
        {
            return _value;
        }
    }
    //endregion

    //region Members
    private String goalId = "";
    /**
     * Defaults to GENERAL so that a goal with no GoalType element still has a type whose name
     * buildDisplayText can use.
     */
    private GoalType goalType = GoalType.GENERAL;
    /**
     * Created empty here so that the Parcel constructor can read into it with readList, and
     * readFromXml can clear and refill it.
     */
    private List<Reading> readings = new ArrayList<>();
    private String title = "";
    /**
     * Stays null unless a TitleInfo element was parsed; buildDisplayText falls back to the plain
     * title when it is null.
     */
    private TitleInfo titleInfo;
    /**
     * Defaults to CUSTOM, the same value toComplianceType gives for unknown codes.
     */
    private ComplianceType complianceType = ComplianceType.CUSTOM;
    /**
     * Created empty so that readStringList in the Parcel constructor and readTextItems in
     * readFromXml have a list to fill.
     */
    private List<String> notes = new ArrayList<>();
    //endregion

    /**
     * Gets the compliance type of this goal.
     * @return The compliance type of this goal.
     */
    public ComplianceType getComplianceType() { return complianceType; }

    /**
     * Gets the type of this goal.
     * @return The type of this goal.
     */
    public GoalType getGoalType() { return goalType; }

    /**
     * Gets a list of readings for this goal.
     * @return A list of readings for this goal.
     */
    public List<Reading> getReadings() { return readings; }

    /**
     * Gets the title of this goal.
     * @return The title of this goal.
     */
    public String getTitle() { return title; }

    /**
     * Build the full description of a goal using the item and pattern in TitleInfo
     * @param context The context to pull string resources from.
     * @return The formatted goal's description.
     */
    public String buildDisplayText(@NonNull Context context)
    {
        // Without TitleInfo there is no pattern to format, so the server's plain title is shown as
        // it is.
        if (getTitleInfo() == null) {
            return getTitle();
        }

        String item = getTitleInfo().getItem();
        // An empty item falls back to the localized goal type name; for example, a WEIGHT goal
        // with pattern "lt" and target2 "180" puts the weight label and 180 into the wp_goal_lt
        // string.
        if (StringUtilities.isEmpty(item)) {
            item = getGoalType().getName(context);
        }

        // The pattern picks the string resource and which targets fill it. eq, neq, gt and gte use
        // target1, lt and lte use target2, and the four range patterns use target1 and then
        // target2.
        switch (getTitleInfo().getPattern())
        {
            case "eq":
                return StringUtilities.getStringRtl(context, R.string.wp_goal_eq,
                        item, getTitleInfo().getTarget1());
            case "neq":
                return StringUtilities.getStringRtl(context, R.string.wp_goal_neq,
                        item, getTitleInfo().getTarget1());
            case "lt":
                return StringUtilities.getStringRtl(context, R.string.wp_goal_lt,
                        item, getTitleInfo().getTarget2());
            case "gt":
                return StringUtilities.getStringRtl(context, R.string.wp_goal_gt,
                        item, getTitleInfo().getTarget1());
            case "lte":
                return StringUtilities.getStringRtl(context, R.string.wp_goal_lte,
                        item, getTitleInfo().getTarget2());
            case "gte":
                return StringUtilities.getStringRtl(context, R.string.wp_goal_gte,
                        item, getTitleInfo().getTarget1());
            case "gtlt":
                return StringUtilities.getStringRtl(context, R.string.wp_goal_gtlt,
                        item, getTitleInfo().getTarget1(), getTitleInfo().getTarget2());
            case "gtlte":
                return StringUtilities.getStringRtl(context, R.string.wp_goal_gtlte,
                        item, getTitleInfo().getTarget1(), getTitleInfo().getTarget2());
            case "gtelt":
                return StringUtilities.getStringRtl(context, R.string.wp_goal_gtelt,
                        item, getTitleInfo().getTarget1(), getTitleInfo().getTarget2());
            case "gtelte":
                return StringUtilities.getStringRtl(context, R.string.wp_goal_gtelte,
                        item, getTitleInfo().getTarget1(), getTitleInfo().getTarget2());
            // An unrecognized pattern falls back to the plain title, the same result as when no
            // TitleInfo was parsed.
            default:
                return getTitle();

        }
    }

    /**
     * Gets the title info of this goal.
     * @return The title info of this goal.
     */
    public TitleInfo getTitleInfo()
    {
        return titleInfo;
    }

    /**
     * Steps through events until the parser leaves elementName. Element names are lower-cased
     * before matching, so case does not matter, and child elements not listed in the switch are
     * passed over.
     */
    @Override
    public void readFromXml(@NonNull XmlPullParser parser, @NonNull String elementName) throws XmlPullParserException, IOException
    {
        String name;
        int event;

        event = parser.next();
        while (XmlUtils.isInsideElement(parser, event, elementName))
        {
            if (event == XmlPullParser.START_TAG)
            {
                name = StringUtilities.toLowerCaseSafe(XmlUtils.getElementName(parser));

                switch (name)
                {
                    case "compliancetype":
                        // The text is trimmed first. Empty text keeps the CUSTOM default, and text
                        // that is not an integer makes Integer.valueOf throw NumberFormatException
                        // out of this method.
                        name = parser.nextText().trim();
                        if (!StringUtilities.isEmpty(name))
                        {
                            complianceType = ComplianceType.toComplianceType(Integer.valueOf(name));
                        }
                        break;
                    case "notes":
                        // Cleared first, so a later Notes element replaces the earlier notes
                        // instead of adding to them.
                        notes.clear();
                        XmlUtils.readTextItems(parser, event, notes, "Notes");
                        break;
                    case "title":
                        title = parser.nextText();
                        break;
                    case "goalid":
                        goalId = parser.nextText();
                        break;
                    case "goaltype":
                        name = parser.nextText().trim();
                        if (!StringUtilities.isEmpty(name))
                        {
                            goalType = GoalType.toGoalType(Integer.valueOf(name));
                        }
                        break;
                    case "readings":
                        // Follows the same replace-not-append rule as notes; the items come from
                        // XmlUtils parsing Reading elements inside Readings.
                        readings.clear();
                        readings.addAll(XmlUtils.parseServerListFromXml(parser, "Reading",
                                "Readings", Reading.class).getItems());
                        break;
                    case "titleinfo":
                        // This local TitleInfo named title hides the string field only inside this
                        // case, so the goal's string title is left unchanged.
                        TitleInfo title = new TitleInfo();
                        title.readFromXml(parser, "TitleInfo");
                        titleInfo = title;
                        break;
                }
            }

            event = parser.next();
        }
    }

    //region IParcelable Implementation
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel out, int flags)
    {
        // Parcel values are read back by position, so the field order here must match the Parcel
        // constructor exactly. Both enums are written as their integer codes.
        out.writeString(goalId);
        out.writeInt(goalType.getValue());
        out.writeList(readings);
        out.writeString(title);
        // titleInfo may be null, and writeParcelable writes a null marker that readParcelable
        // reads back as null.
        out.writeParcelable(titleInfo, flags);
        out.writeInt(complianceType.getValue());
        out.writeStringList(notes);
    }

    public static final Parcelable.Creator<Goal> CREATOR = new Parcelable.Creator<Goal>() {
        @Override
        public Goal createFromParcel(@NonNull Parcel in) {
            return new Goal(in);
        }

        @Override
        public Goal[] newArray(int size) {
            return new Goal[size];
        }
    };

    /**
     * Reads the values in the order writeToParcel wrote them. The integer codes go back through
     * toGoalType and toComplianceType, so an unknown code becomes GENERAL or CUSTOM rather than
     * failing.
     */
    public Goal(@NonNull Parcel in)
    {
        goalId = in.readString();
        goalType = GoalType.toGoalType(in.readInt());
        // readList adds to the list made by the field initializer and uses Reading's class loader
        // to find Reading's creator.
        in.readList(readings, Reading.class.getClassLoader());
        title = in.readString();
        titleInfo = in.readParcelable(TitleInfo.class.getClassLoader());
        complianceType = ComplianceType.toComplianceType(in.readInt());
        in.readStringList(notes);
    }

    /**
     * Creates an empty goal for readFromXml to fill; until then the fields keep their initializer
     * defaults.
     */
    public Goal() {}
    //endregion
}
