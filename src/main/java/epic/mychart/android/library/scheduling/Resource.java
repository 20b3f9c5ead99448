/*
 * Holds the provider, department and center of a scheduling resource as three Category values and
 * moves them between XML and Android Parcels. appendXml writes a Resource element with the three
 * children, and readFromXml fills the existing categories from a parser positioned on a Resource
 * start tag. The Parcel constructor must read the fields in the same order that writeToParcel
 * writes them.
 */
package epic.mychart.android.library.scheduling;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/// <summary>
/// A class that defines a scheduling resource: provider, department and center.
/// </summary>
public class Resource implements IParcelable
{
    private final Category provider;
    public Category getProvider() { return provider; }

    private final Category department;
    public Category getDepartment() { return department; }

    /**
     * Has no getter; center is only carried through XML and Parcel round trips.
     */
    private final Category center;

    /**
     * Starts with empty categories so readFromXml can fill them in place, since the final fields
     * cannot be reassigned.
     */
    public Resource()
    {
        provider = new Category();
        department = new Category();
        center = new Category();
    }

    public void appendXml(StringBuilder sb)
    {
        sb.append(XmlUtils.openTag("Resource"));

        // Children are written in the same order as the layout readFromXml documents.
        provider.appendXml("Provider", "ID", sb, false);
        department.appendXml("Department", "ID", sb, false);
        center.appendXml("Center", "ID", sb, false);

        sb.append(XmlUtils.closeTag("Resource"));
    }

    @Override
    public void readFromXml(XmlPullParser xpp, String root) throws XmlPullParserException, IOException
    {
        /*
         * <Resource>
         *   <Provider> provider </Provider>
         *   <Department> department </Department>
         *   <Center> center </Center>
         * </Resource>
         */
        int eventType;

        // Each step advances the parser, and the loop stops once isInsideElement reports that the
        // parser has left the root element; tags other than the three known ones are passed over.
        for (eventType = xpp.next(); XmlUtils.isInsideElement(xpp, eventType, root); eventType = xpp.next())
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                String tagName = XmlUtils.getTagName(xpp);

                if (tagName.equals("Provider"))
                {
                    // Each child is handed to its own Category, with the matching tag name as that
                    // category's root.
                    provider.readFromXml(xpp, "Provider");
                }
                else if (tagName.equals("Department"))
                {
                    department.readFromXml(xpp, "Department");
                }
                else if (tagName.equals("Center"))
                {
                    center.readFromXml(xpp, "Center");
                }
            }
        }
    }

    //region Parcelable
    public int describeContents()
    {
        // Zero means the parcel carries no special objects such as file descriptors.
        return 0;
    }

    public Resource(Parcel in)
    {
        ClassLoader loader = Category.class.getClassLoader();
        // Reads in writeToParcel's order (provider, department, center), using Category's class
        // loader to unmarshal each value; changing one order without the other would swap fields.
        this.provider=in.readParcelable(loader);
        this.department = in.readParcelable(loader);
        this.center = in.readParcelable(loader);
    }

    public void writeToParcel(Parcel out, int flags)
    {
        out.writeParcelable(this.provider, flags);
        out.writeParcelable(this.department, flags);
        out.writeParcelable(this.center, flags);
    }

    /**
     * Android looks up this static CREATOR field to rebuild Resource objects and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<Resource> CREATOR
        = new Parcelable.Creator<Resource>()
    {
        public Resource createFromParcel(Parcel in) {
            return new Resource(in);
        }

        public Resource[] newArray(int size) {
            return new Resource[size];
        }
    };
    //endregion
}
