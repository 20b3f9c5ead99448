package epic.mychart.android.library.clinical;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The parts used to build a goal's sentence: comparison pattern, item, and up to two targets.
 */
public class TitleInfo implements IParcelable
{
    //region Members
    private String pattern;
    private String item;
    private String target1;
    private String target2;
    //endregion

    /**
     * Gets item of the goal's title.
     * @return Item of the goal's title.
     */
    public String getItem() {
        return item;
    }

    /**
     * Gets pattern of the goal's title.
     * @return Pattern of the goal's title.
     */
    public String getPattern() {
        return pattern;
    }

    /**
     * Gets first target of the goal's title.
     * @return First target of the goal's title.
     */
    public String getTarget1() {
        return target1;
    }

    /**
     * Gets the second target of the goal's title.
     * @return Second target of the goal's title.
     */
    public String getTarget2() {
        return target2;
    }

    /**
     * Missing elements leave fields null; Goal.buildDisplayText needs pattern to be set.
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
                    case "item":
                        item = parser.nextText();
                        break;
                    case "pattern":
                        pattern = parser.nextText();
                        break;
                    case "target1":
                        target1 = parser.nextText();
                        break;
                    case "target2":
                        target2 = parser.nextText();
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

    /**
     * Write order must match the Parcel constructor: pattern, item, target1, target2.
     */
    @Override
    public void writeToParcel(@NonNull Parcel out, int flags)
    {
        out.writeString(pattern);
        out.writeString(item);
        out.writeString(target1);
        out.writeString(target2);
    }

    public static final Parcelable.Creator<TitleInfo> CREATOR = new Parcelable.Creator<TitleInfo>() {
        public TitleInfo createFromParcel(@NonNull Parcel in) {
            return new TitleInfo(in);
        }

        public TitleInfo[] newArray(int size) {
            return new TitleInfo[size];
        }
    };

    public TitleInfo(@NonNull Parcel in)
    {
        pattern = in.readString();
        item = in.readString();
        target1 = in.readString();
        target2 = in.readString();
    }

    public TitleInfo() {}
    //endregion
}
