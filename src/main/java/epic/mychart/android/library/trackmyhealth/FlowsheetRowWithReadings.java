/*
 * Wraps a FlowsheetRow together with its list of readings and exposes the row's fields through its
 * own accessor names. Several accessors read a row field whose name differs from the accessor's,
 * so setter and getter pairs must be matched by the underlying field. Copies pass the row through
 * FlowsheetRow's copy constructor and get a new reading list, but the FlowsheetReading objects in
 * that list are shared. The parcel holds the row and then the readings, and
 * FlowsheetTwoRowsWithReadings appends its own fields after them.
 */
package epic.mychart.android.library.trackmyhealth;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.graphics.GraphView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FlowsheetRowWithReadings implements IParcelable
{
    private final FlowsheetRow row;
    private final List<FlowsheetReading> readings;

    boolean isPlottable()
    {
        return row.isInsulinBasal();
    }

    boolean isCountable()
    {
        return row.isInsulinBolus();
    }

    boolean isEditable()
    {
        return row.isCustomList();
    }

    boolean isHidden()
    {
        return row.isDiastolic();
    }

    boolean isTimeSeries()
    {
        return row.isNumeric();
    }

    boolean isDerived()
    {
        return row.isSystolic();
    }

    boolean isSummary()
    {
        return row.hasWarningMaxValue();
    }

    boolean isMultiValue()
    {
        return row.hasWarningMinValue();
    }

    void setUnit(String unit)
    {
        // The unit is stored as the row's title, which is the field getRowId returns.
        row.setTitle(unit);
    }

    void setStatus(String status)
    {
        // The status is stored as the row's subtitle, which getUnit reads back.
        row.setSubtitle(status);
    }

    /**
     * Sets the id of the row (for rows made up on the device, like the combined insulin row).
     */
    void setId(String id)
    {
        row.setId(id);
    }

    public void setPrecision(int rowPrecision)
    {
        row.setDecimals(rowPrecision);
    }

    void replaceReadings(List<FlowsheetReading> readings)
    {
        this.readings.clear();
        this.readings.addAll(readings);
    }

    protected void setSourceName(String sourceName)
    {
        // The source name goes into the row's unit field, which getCategory returns.
        row.setUnit(sourceName);
    }

    void addReading(FlowsheetReading reading)
    {
        getReadings().add(reading);
    }

    void clearReadings()
    {
        getReadings().clear();
    }

    public String getRowId()
    {
        return row.getTitle();
    }

    String getUnit()
    {
        return row.getSubtitle();
    }

    /**
     * Decimal places come from the row's data type field. getSortOrder reads the decimals field
     * that setPrecision writes.
     */
    public int getDecimalPlaces()
    {
        return row.getDataType();
    }

    int getSortOrder()
    {
        return row.getDecimals();
    }

    GraphView.GraphType getGraphType()
    {
        return row.getGraphType();
    }

    String getName()
    {
        return row.getName();
    }

    String getDescription()
    {
        return row.getId();
    }

    FlowsheetRowWithReadings copy()
    {
        // The copy constructor already builds a new reading list, which is then replaced by
        // another new list holding the same elements. Either way the readings are shared, not
        // duplicated.
        FlowsheetRowWithReadings item = new FlowsheetRowWithReadings(this);
        List<FlowsheetReading> readings = new ArrayList<>(getReadings().size());
        readings.addAll(getReadings());
        item.replaceReadings(readings);

        return item;
    }

    String getDisplayValue()
    {
        return row.getInstructions();
    }

    int getReadingCount()
    {
        return getReadings().size();
    }

    List<FlowsheetReading> getReadings()
    {
        return readings;
    }

    FlowsheetRow getRow()
    {
        return row;
    }

    String getCategory()
    {
        return row.getUnit();
    }

    double getMinValue()
    {
        // getMinValue reads the row's warning maximum, and getMaxValue reads its warning minimum.
        return row.getWarningMaxValue();
    }

    double getMaxValue()
    {
        return row.getWarningMinValue();
    }

    public boolean hasReadings()
    {
        // True for any non-empty list. FlowsheetTwoRowsWithReadings also counts its second list.
        return readings.size() > 0;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeParcelable(row, flags);
        out.writeList(readings);
    }

    boolean isSelected()
    {
        return row.hasAccumulationPeriodFlag();
    }

    boolean isHighlighted()
    {
        return row.hasGraphTypeFlag();
    }

    @Override
    public void readFromXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
    {

    }

    public static final Parcelable.Creator<FlowsheetRowWithReadings> CREATOR = new Parcelable.Creator<FlowsheetRowWithReadings>() {
        public FlowsheetRowWithReadings createFromParcel(Parcel in) {
            return new FlowsheetRowWithReadings(in);
        }

        public FlowsheetRowWithReadings[] newArray(int size) {
            return new FlowsheetRowWithReadings[size];
        }
    };

    public FlowsheetRowWithReadings()
    {
        this.row = new FlowsheetRow();
        this.readings = new ArrayList<>();
    }

    public FlowsheetRowWithReadings(FlowsheetRow row)
    {
        this.row = new FlowsheetRow(row);
        this.readings = new ArrayList<>();
    }

    public FlowsheetRowWithReadings(FlowsheetRowWithReadings row)
    {
        this.row = new FlowsheetRow(row.getRow());
        this.readings = new ArrayList<>(row.getReadings());
    }

    public FlowsheetRowWithReadings(Parcel in)
    {
        // Reads back in the order writeToParcel wrote: the row first, then the readings.
        row = in.readParcelable(FlowsheetRow.class.getClassLoader());
        readings = new ArrayList<>();
        in.readList(readings, FlowsheetReading.class.getClassLoader());
    }
}
