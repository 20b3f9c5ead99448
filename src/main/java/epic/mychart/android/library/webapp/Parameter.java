/*
 * Represents one name/value pair used in login token requests and SSO POST bodies, extending the
 * core Parameter with parceling, XML reading and URL encoding. toQueryPair percent-encodes both
 * halves with Uri.encode, and toQueryString joins the pairs with '&'. toString joins the raw,
 * unencoded values.
 */
package epic.mychart.android.library.webapp;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Parameter extends com.brivitra.patientengagement.core.mychartweb.Parameter implements IParcelable {
    public Parameter() {
        // Starts with an empty name and value so that readFromXml can fill them in.
        super("","");
    }

    public Parameter(String name, String value) {
        super(name, value);
    }

    public Parameter(final Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<Parameter> CREATOR = new Parcelable.Creator<Parameter>() {
        public Parameter createFromParcel(final Parcel parcel) {
            return new Parameter(parcel);
        }

        public Parameter[] newArray(final int i) {
            return new Parameter[i];
        }
    };

    /**
     * Uri.encode escapes reserved characters such as '&' and '=', so they cannot split or break
     * the query pair.
     */
    private String encodedName() {
        return Uri.encode(getName());
    }

    public String toQueryPair() {
        return encodedName() + "=" + getEncodedValue();
    }

    public static String toQueryString(List<Parameter> parameters) {
        // A null or empty list gives an empty string rather than a bare separator.
        if (parameters == null || parameters.size() <= 0) return "";

        List<String> pairs = new ArrayList<>(parameters.size());
        // Example: (mode, "a b") and (x, "1") become mode=a%20b and x=1, which are joined to
        // mode=a%20b&x=1.
        for (Parameter parameter : parameters) pairs.add(parameter.toQueryPair());
        return TextUtils.join("&", pairs);
    }

    @Override
    public String getName() {
        return name;
    }

    private void setName(final String name) {
        this.name = name;
    }

    @Override
    public String getValue() {
        return value;
    }

    public String getEncodedValue() {
        return Uri.encode(getValue());
    }

    public void setValue(final String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.getName() + "=" + this.getValue();
    }

    @Override
    public void readFromXml(final XmlPullParser xpp, final String elementName)
            throws XmlPullParserException, IOException {
        // Name and Value children are matched case-insensitively. A missing child leaves that
        // field unchanged, and a repeated one keeps the last text read.
        int event = xpp.next();
        while (XmlUtils.isWithinElement(xpp, event, elementName)) {
            if (event == XmlPullParser.START_TAG) {
                String tagName = XmlUtils.getTagName(xpp).toLowerCase(Locale.US);
                switch (tagName) {
                    case "name":
                        setName(xpp.nextText());
                        break;
                    case "value":
                        setValue(xpp.nextText());
                        break;
                }
            }
            event = xpp.next();
        }
    }
}
