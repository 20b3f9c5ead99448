/*
 * Extends a row-with-readings with a second FlowsheetRow and its own reading list, so two rows can
 * be handled as one item. Accessors for the second row follow the same field mapping as the base
 * class; for example, getRowSortOrder reads row2's decimals and getRowMinValue its warning
 * maximum. Constructors pass the second row through FlowsheetRow's copy constructor and put its
 * readings into a new ArrayList, so the lists are independent while the reading objects are
 * shared. The parcel holds the base row and readings first, then row2 and readings2.
 */
package epic.mychart.android.library.trackmyhealth;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class FlowsheetTwoRowsWithReadings extends FlowsheetRowWithReadings
{
    private final List<FlowsheetReading> readings2;
    private final FlowsheetRow row2;

    @Override
    public void readFromXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
    {
    }

    private void setReadings(List<FlowsheetReading> readings)
    {
        // Replaces the contents in place because readings2 is final. copy uses this to install its
        // fresh list.
        this.readings2.clear();
        this.readings2.addAll(readings);
    }

    void addSecondaryReading(FlowsheetReading reading)
    {
        getSecondaryReadings().add(reading);
    }

    void clearSecondaryReadings()
    {
        getSecondaryReadings().clear();
    }

    int getRowSortOrder()
    {
        return row2.getDecimals();
    }

    String getRowDescription()
    {
        return row2.getId();
    }

    @Override
    FlowsheetTwoRowsWithReadings copy()
    {
        // The copy constructor already copies both lists, and they are then replaced with fresh
        // lists of the same readings.
        FlowsheetTwoRowsWithReadings item = new FlowsheetTwoRowsWithReadings(this);
        item.replaceReadings(new ArrayList<>(getReadings()));
        item.setReadings(new ArrayList<>(getSecondaryReadings()));

        return item;
    }

    String getRowStatus()
    {
        return row2.getInstructions();
    }

    String getRowName()
    {
        return row2.getName();
    }

    int getSecondaryReadingCount()
    {
        return getSecondaryReadings().size();
    }

    List<FlowsheetReading> getSecondaryReadings()
    {
        return readings2;
    }

    FlowsheetRow getSecondaryRow()
    {
        return row2;
    }

    String getRowCategory()
    {
        return row2.getUnit();
    }

    double getRowMinValue()
    {
        return row2.getWarningMaxValue();
    }

    double getRowMaxValue()
    {
        return row2.getWarningMinValue();
    }

    boolean isRowVisible()
    {
        return row2.hasAccumulationPeriodFlag();
    }

    boolean isRowEditable()
    {
        // The result is the second row's diastolic flag, in the same way isRowHidden returns its
        // numeric flag.
        return row2.isDiastolic();
    }

    boolean isRowHidden()
    {
        return row2.isNumeric();
    }

    boolean isRowDerived()
    {
        return row2.isSystolic();
    }

    boolean isRowSummary()
    {
        return row2.hasWarningMaxValue();
    }

    boolean isRowMultiValue()
    {
        return row2.hasWarningMinValue();
    }

    @Override
    public boolean hasReadings()
    {
        // True when either the primary or the secondary list holds at least one reading.
        return super.hasReadings() || readings2.size() > 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        super.writeToParcel(out, flags);
        out.writeParcelable(row2, flags);
        out.writeList(readings2);
    }

    public static final Parcelable.Creator<FlowsheetTwoRowsWithReadings> CREATOR = new Parcelable.Creator<FlowsheetTwoRowsWithReadings>() {
        public FlowsheetTwoRowsWithReadings createFromParcel(Parcel in) {
            return new FlowsheetTwoRowsWithReadings(in);
        }

        public FlowsheetTwoRowsWithReadings[] newArray(int size) {
            return new FlowsheetTwoRowsWithReadings[size];
        }
    };

    public FlowsheetTwoRowsWithReadings()
    {
        super();
        this.row2 = new FlowsheetRow();
        this.readings2 = new ArrayList<>();
    }

    public FlowsheetTwoRowsWithReadings(FlowsheetTwoRowsWithReadings readings)
    {
        super(readings);
        this.row2 = new FlowsheetRow(readings.getSecondaryRow());
        this.readings2 = new ArrayList<>(readings.getSecondaryReadings());
    }

    public FlowsheetTwoRowsWithReadings(FlowsheetRowWithReadings readings, FlowsheetRowWithReadings readings2, String unit, String status)
    {
        // The primary row and readings come from the first argument and the second row from
        // readings2. The unit and status are then written onto the primary row's title and
        // subtitle, not onto row2.
        super(readings);
        this.row2 = new FlowsheetRow(readings2.getRow());
        this.readings2 = new ArrayList<>(readings2.getReadings());
        setUnit(unit);
        setStatus(status);
    }

    public FlowsheetTwoRowsWithReadings(Parcel in)
    {
        super(in);
        // Read after the base fields, in the order writeToParcel wrote them.
        row2 = in.readParcelable(FlowsheetRow.class.getClassLoader());
        readings2 = new ArrayList<>();
        in.readList(readings2, FlowsheetReading.class.getClassLoader());
    }
}
