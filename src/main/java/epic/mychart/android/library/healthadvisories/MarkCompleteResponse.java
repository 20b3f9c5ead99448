/*
 * Holds the result of a mark-complete request: a success flag and an optional list of error codes,
 * which readFromXml fills from the server's XML reply. The activity checks isSuccess first and
 * looks at the error codes only on failure, matching codes such as DATE_BEFORE_DOB and
 * DATE_DUPLICATE.
 */
package epic.mychart.android.library.healthadvisories;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlParserUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class MarkCompleteResponse implements IParcelable {
    // ----------------------------------------------------------
    // Member Variables
    // ----------------------------------------------------------
    private boolean success;
    /**
     * This stays null unless an ErrorCodes element is read, and callers check for null before
     * using it.
     */
    private List<String> errorCodes;
    // ----------------------------------------------------------
    // Getters/Setter
    // ----------------------------------------------------------

    List<String> getErrorCodes()
    {
        return this.errorCodes;
    }

    boolean isSuccess()
    {
        return this.success;
    }

    public void setErrorCodes(List<String> errorCodes) {
        this.errorCodes = errorCodes;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    //------------

    @Override
    public void readFromXml(XmlPullParser parser, String OuterTag) throws XmlPullParserException, IOException {
        int type = parser.next();
        // Tag names are compared ignoring case. The parser is advanced after each element, and
        // unknown tags are skipped.
        while (XmlParserUtil.isWithinTag(parser, type, OuterTag)) {
            if (type == XmlPullParser.START_TAG) {
                String tagName = XmlParserUtil.getTagName(parser);

                if (tagName.equalsIgnoreCase("Success")){
                    // Boolean.valueOf gives true only for the text "true" in any case, so any
                    // other value, including an empty one, reads as failure.
                    setSuccess(Boolean.valueOf(parser.nextText()));
                    type = parser.next();
                }
                else if (tagName.equalsIgnoreCase("ErrorCodes")){
                    ArrayList<String> errorCodes = new ArrayList<>();
                    XmlParserUtil.readStringList(parser, type, errorCodes, "ErrorCodes");
                    setErrorCodes(errorCodes);
                    type = parser.next();
                }
                else {
                    type = parser.next();
                }
            }
            else {
                type = parser.next();
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The success flag goes first as a one-element boolean array, then the error codes list;
        // anything reading this parcel must use that order.
        dest.writeBooleanArray(new boolean[] {success});
        dest.writeStringList(errorCodes);
    }
}
