/*
 * Holds a category's string id and name; the category can be parsed from XML, written back to XML
 * and carried across Parcels. setId keeps the string id and, when that string parses as a long,
 * also a numeric copy and a flag. readFromXml sends four different tag names into setId and the
 * Name tag into setName. equals and hashCode depend on the string id alone, so two categories with
 * the same id but different names are equal. The Parcel constructor reads the fields back in the
 * order writeToParcel writes them.
 */
package epic.mychart.android.library.customobjects;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.custominterfaces.Named;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Category implements IParcelable, Named {
	
	/**
	 * Stays -1 until setId receives a string that parses as a long.
	 */
	private long numericId = -1;

	private String id = "";

	private String name;
	/**
	 * Set true by the first setId call that parses; no later setId call clears it.
	 */
	private boolean hasNumericId;

	public Category() {
		name = "";
	}

	public String getId() {
		return id;
	}

	public long getNumericId() {
		return numericId;
	}

	public void setId(String value) {
		id = value;

		// A failed parse (for example "A1", or null) leaves numericId and hasNumericId at their
		// earlier values, while "42" sets numericId to 42 and the flag to true.
		try {
			numericId = Long.parseLong(value);
			hasNumericId = true;
		}
		catch (Exception ex)
		{
			//No-op
		}
	}

	public void setName(String value) {
		name = value;
	}

	/**
	 * Appends an opening tag, an id element named idName, a Name element and a closing tag; with
	 * includeName false the Name element still appears, but with an empty value.
	 */
	public void appendXml(String elementName, String idName, StringBuilder builder, boolean includeName) {
		String n = "";
		if(includeName) {
			n = name;
		}
		builder.append(XmlUtils.openTag(elementName));
		builder.append(XmlUtils.element(idName, id));
		builder.append(XmlUtils.element("Name", n));
		builder.append(XmlUtils.closeTag(elementName));
	}

	public boolean equals(Object obj){
		if(obj == null) return false;
		if(obj == this) return true;
		if(obj instanceof Category){
			// Compares ids only, which matches hashCode.
			return ((Category) obj).getId().equals(id);
		}else{
			return false;
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void readFromXml(XmlPullParser parser, String identifier) throws XmlPullParserException, IOException, NumberFormatException {
		// Moves to the first event after the current one, then loops until XmlUtils reports that
		// the parser has left the identifier element.
		int e = parser.next();

		while (XmlUtils.isInsideElement(parser, e, identifier)) {
			if (e == XmlPullParser.START_TAG) {
				String tagName = XmlUtils.getTagName(parser);
				// Any of these four tags supplies the id; if more than one is present, the last
				// one read wins.
				if (tagName.equals("Index") || tagName.equals("Value") || tagName.equals("ID") || tagName.equals("ObjectID")) {
					setId(parser.nextText());
				}
				else if (tagName.equals("Name")) 
				{
					setName(parser.nextText());
				}
			}
			e = parser.next();
		}
	}
	
	@Override
	public int hashCode() {
		// The constant 155 plus the id's hash, so categories that are equal by id also share a
		// hash code.
		int result = 31 * 5;
		return result + id.hashCode();
	}

	@Override
	public String toString() {
	    return name;
	}

	public int describeContents() {
		return 0;
	}

    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeLong(numericId);
    	dest.writeString(id);
        dest.writeString(name);
        // The single flag is written as a one-element boolean array, and the Parcel constructor
        // reads it back into a one-element array.
        dest.writeBooleanArray(new boolean[]{hasNumericId});
    }

    public static final Parcelable.Creator<Category> CREATOR
            = new Parcelable.Creator<Category>() {
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    /**
     * Reads the long, the two strings and the flag array in the same order writeToParcel writes
     * them; changing one side without the other corrupts every field that follows.
     */
    public Category(Parcel in) {
    	boolean[] boolTemp = new boolean[1];
    	
    	numericId = in.readLong();
    	id = in.readString();
    	name = in.readString();
    	in.readBooleanArray(boolTemp);
        hasNumericId = boolTemp[0];
    }
}
