package epic.mychart.android.library.springboard;

import android.os.Parcel;

/**
 * An abstract class representation of an item that is meant to be displayed in the My {@literal <Org>} menu.
 */
public abstract class BaseSpringboardItem implements SpringboardItem
{
    private String title;
    private int sortOrder;

    @Override
    public int getSortOrder()
    {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder)
    {
        this.sortOrder = sortOrder;
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    /**
     * Initializes an abstract springboard item with a title and sort order.
     *
     * @param title     The item's title. This title is displayed in the menu.
     * @param sortOrder The sort order of the menu item.
     */
    public BaseSpringboardItem(String title, int sortOrder)
    {
        // Title and sort order are the only state this base class writes to a parcel.
        this.title = title;
        this.sortOrder = sortOrder;
    }

    //region Parcelable methods
    protected void writeToParcel(Parcel dest, int flags)
    {
        // The order of writes must match the read order in the Parcel constructor.
        dest.writeString(title);
        dest.writeInt(sortOrder);
    }
    //endregion

    //region Parcelable constructors
    protected BaseSpringboardItem(Parcel in)
    {
        // Reads in the same order as writeToParcel, title first and then sort order.
        title = in.readString();
        sortOrder = in.readInt();
    }
    //endregion
}
