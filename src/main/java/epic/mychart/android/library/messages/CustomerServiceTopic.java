/*
 * A message topic read from XML, holding a title and an id, and passed between components as a
 * Parcel. Equality rests on the id alone. toString yields the title, so a list of topics can show
 * their names directly.
 */
package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.XmlReadable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A customer service topic that a message can be sent under
 */

public class CustomerServiceTopic implements Parcelable, XmlReadable {
    //region Members

    private String title;
    private String topicId;

    //endregion

    //region Static Members

    public static final Parcelable.Creator<CustomerServiceTopic> CREATOR = new Parcelable.Creator<CustomerServiceTopic>() {
        @Override
        public CustomerServiceTopic createFromParcel(Parcel in) {
            return new CustomerServiceTopic(in);
        }

        @Override
        public CustomerServiceTopic[] newArray(int size) {
            return new CustomerServiceTopic[size];
        }
    };

    //endregion

    //region Methods

    public CustomerServiceTopic() {
    }

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CustomerServiceTopic)) {
            return false;
        }

        CustomerServiceTopic t = (CustomerServiceTopic)o;
        // Two topics with the same topicId are equal even when their titles differ.
        return this.topicId.equals(t.getTopicId());
    }
    //endregion

    //region Accessors

    public String getName() {
        // Returns the title field; there is no separate name field.
        return title;
    }

    //endregion

    //region Methods

    /**
     * Initializes this object from xml
     */
    @Override
    public void readFromXml(XmlPullParser xpp, String stopAtTag) throws XmlPullParserException, IOException {
        int nextEventType = xpp.next();

        // Read topic information
        while (XmlUtil.continueReading(xpp, nextEventType, stopAtTag)) {
            // Read topic information
            if (nextEventType == XmlPullParser.START_TAG) {
                // Tag names are lower-cased, so "TopicID" and "topicid" both match; other tags are
                // passed over.
                switch (StringUtil.toLowerCase(XmlUtil.getTagName(xpp))) {
                    case "title":
                        setTitle(xpp.nextText());
                        break;
                    case "topicid":
                        setTopicId(xpp.nextText());
                        break;
                }
            }

            nextEventType = xpp.next();
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    //endregion

    //region IParcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order, title then topicId, must match the Parcel constructor.
        dest.writeString(title);
        dest.writeString(topicId);
    }

    public CustomerServiceTopic(Parcel in) {
        title = in.readString();
        topicId = in.readString();
    }

    //endregion
}
