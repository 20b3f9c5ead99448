/*
 * Holds the definition of one flowsheet row: identity, value type, data type, unit, decimals,
 * value and warning limits, graph types and custom list options. readFromXml fills it from an XML
 * element by mapping each lowercased child tag to a setter. writeToParcel and the Parcel
 * constructor carry it between Android components in one fixed field order. Accessors derive
 * display behaviour from the stored fields: title and subtitle fall back to id and name, limits of
 * -1 count as unset, and getGraphType picks how readings are plotted.
 */
package epic.mychart.android.library.trackmyhealth;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.graphics.GraphView;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class representing a flowsheet row.
 *
 */
public class FlowsheetRow implements IParcelable {
    /**
     * These three lists are final, so every constructor must create or share them, and
     * setCustomLists and the XML reader change their contents rather than replacing them.
     */
    private final List<String> accumulationPeriods;
    private final List<CustomListOption> customLists;
    private final List<String> graphTypes;
    private int dataType;
    private int decimals;
    private String id;
    private String instructions;
    /**
     * Each of the four limits starts at -1, which the has* checks treat as unset because they
     * accept only values of zero or more.
     */
    private double maxValue = -1;
    private double minValue = -1;
    private String name;
    private String unit;
    private FlowsheetRowValueType valueType;
    private double warningMaxValue = -1;
    private double warningMinValue = -1;
    /**
     * Empty title and subtitle make getTitle and getSubtitle fall back to id and name.
     */
    private String title = "";
    private String subtitle = "";

    boolean isInsulinBolus() {
        return FlowsheetDataType.toDataType(getDataType()) == FlowsheetDataType.INSULIN_DELIVERY_BOLUS;
    }

    boolean isInsulinBasal() {
        return FlowsheetDataType.toDataType(getDataType()) == FlowsheetDataType.INSULIN_DELIVERY_BASAL;
    }

    boolean isCustomList() {
        return getValueType() == FlowsheetRowValueType.CUSTOM_LIST;
    }

    boolean isDiastolic() {
        return FlowsheetDataType.toDataType(getDataType()) == FlowsheetDataType.DIASTOLIC;
    }

    boolean isNumeric() {
        return getValueType() == FlowsheetRowValueType.NUMERIC;
    }

    boolean isString() {
        return getValueType() == FlowsheetRowValueType.STRING;
    }

    boolean isSystolic() {
        return FlowsheetDataType.toDataType(getDataType()) == FlowsheetDataType.SYSTOLIC;
    }

    /**
     * A stored negative warning limit reads as absent just like the -1 default, so a limit of -0.5
     * returns false.
     */
    boolean hasWarningMaxValue() {
        return warningMaxValue >= 0;
    }

    boolean hasWarningMinValue() {
        return warningMinValue >= 0;
    }

    void setTitle(String title) {
        this.title = title;
    }

    void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Replaces the contents of the final list in place, so any FlowsheetRow built from this one by
     * the copy constructor shares the list and sees the change.
     */
    void setCustomLists(List<CustomListOption> customLists) {
        this.customLists.clear();
        this.customLists.addAll(customLists);
    }

    protected void setUnit(String unit) {
        this.unit = unit;
    }

    public void setDecimals(int decimals) {
        this.decimals = decimals;
    }

    void setId(String id) {
        this.id = id;
    }

    double getMaxValue() {
        return maxValue;
    }

    double getMinValue() {
        return minValue;
    }

    List<String> getAccumulationPeriods() {
        return accumulationPeriods;
    }

    List<String> getGraphTypes() {
        return graphTypes;
    }

    /**
     * A null or empty title yields the id, so a row with id "123" and no title shows "123".
     */
    String getTitle() {
        return StringUtils.isNullOrEmpty(title) ? getId() : title;
    }

    FlowsheetRowValueType getValueType() {
        return valueType;
    }

    void setValueType(FlowsheetRowValueType valueType) {
        this.valueType = valueType;
    }

    /**
     * A null or empty subtitle yields the name instead.
     */
    String getSubtitle() {
        return StringUtils.isNullOrEmpty(subtitle) ? getName() : subtitle;
    }

    List<CustomListOption> getCustomLists() {
        return customLists;
    }

    int getDataType() {
        return dataType;
    }

    private void setDataType(int dataType) {
        this.dataType = dataType;
    }

    int getDecimals() {
        return decimals;
    }

    GraphView.GraphType getGraphType() {
        // Non-numeric rows plot as points, numeric blood glucose rows always plot as lines, and
        // other numeric rows use the first graph type string, or a line when the list is empty.
        if (!isNumeric()) {
            return GraphView.GraphType.POINT;
        } else {
            // blood glucose flowsheet readings should always be displayed as lines
            if (FlowsheetDataType.toDataType(getDataType()) == FlowsheetDataType.BLOOD_GLUCOSE) {
                return GraphView.GraphType.LINE;
            } else if (graphTypes.size() > 0) {
                // Only the first entry decides; later graph types are ignored here.
                return GraphView.GraphType.getEnum(graphTypes.get(0));
            } else {
                return GraphView.GraphType.LINE;
            }
        }
    }

    String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    String getId() {
        return id;
    }

    String getInstructions() {
        return instructions;
    }

    private void setInstructions(String instructions) {
        // HTML markup is converted to plain text, and null or empty input is stored as an empty
        // string, so after this setter instructions is never null.
        if (!StringUtils.isNullOrEmpty(instructions)) {
            this.instructions = Html.fromHtml(instructions).toString();
        } else {
            this.instructions = "";
        }
    }

    String getUnit() {
        return unit;
    }

    double getWarningMaxValue() {
        return warningMaxValue;
    }

    double getWarningMinValue() {
        return warningMinValue;
    }

    boolean hasAccumulationPeriodFlag() {
        // Only the first accumulation period is compared, against the string "3"; a null or empty
        // list gives false.
        if (accumulationPeriods == null || accumulationPeriods.isEmpty()) {
            return false;
        }
        return accumulationPeriods.get(0).equals("3");
    }

    boolean hasGraphTypeFlag() {
        // As with accumulation periods, only the first graph type is checked, here against "2".
        if (getGraphTypes() == null || getGraphTypes().size() == 0) {
            return false;
        }
        return getGraphTypes().get(0).equals("2");
    }

    boolean hasMaxValue() {
        return maxValue >= 0;
    }

    private void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    boolean hasMinValue() {
        return minValue >= 0;
    }

    private void setMinValue(double minValue) {
        this.minValue = minValue;
    }

    private void setWarningMaxValue(double warningMaxValue) {
        this.warningMaxValue = warningMaxValue;
    }

    private void setWarningMinValue(double warningMinValue) {
        this.warningMinValue = warningMinValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in the Parcel constructor exactly, since
        // Parcel fields carry no names.
        out.writeStringList(accumulationPeriods);
        out.writeList(customLists);
        out.writeInt(dataType);
        out.writeInt(decimals);
        out.writeStringList(graphTypes);
        out.writeString(id);
        out.writeString(instructions);
        // Limits are written as stored, including -1 for unset, so the reader restores the same
        // has* results.
        out.writeDouble(maxValue);
        out.writeDouble(minValue);
        out.writeString(name);
        out.writeString(unit);
        // valueType must be set before parceling because getValue is called on it.
        out.writeInt(valueType.getValue());
        out.writeDouble(warningMaxValue);
        out.writeDouble(warningMinValue);
        out.writeString(title);
        out.writeString(subtitle);
    }

    public static final Parcelable.Creator<FlowsheetRow> CREATOR = new Parcelable.Creator<FlowsheetRow>() {
        public FlowsheetRow createFromParcel(Parcel p) {
            return new FlowsheetRow(p);
        }

        public FlowsheetRow[] newArray(int num) {
            return new FlowsheetRow[num];
        }
    };

    public FlowsheetRow(Parcel p) {
        // The lists are created first because readStringList and readList fill an existing list
        // rather than returning a new one.
        accumulationPeriods = new ArrayList<>();
        customLists = new ArrayList<>();
        graphTypes = new ArrayList<>();
        p.readStringList(accumulationPeriods);
        // The class loader lets the parcel rebuild the CustomListOption items written by
        // writeList.
        p.readList(customLists, CustomListOption.class.getClassLoader());
        dataType = p.readInt();
        decimals = p.readInt();
        p.readStringList(graphTypes);
        id = p.readString();
        instructions = p.readString();
        maxValue = p.readDouble();
        minValue = p.readDouble();
        name = p.readString();
        unit = p.readString();
        // The stored int is mapped back to the enum with the same conversion the XML reader uses.
        valueType = FlowsheetRowValueType.toRowValueType(p.readInt());
        warningMaxValue = p.readDouble();
        warningMinValue = p.readDouble();
        title = p.readString();
        subtitle = p.readString();
    }

    @Override
    public void readFromXml(XmlPullParser xpp, String xmlTag) throws XmlPullParserException, IOException {
        String startTag;
        int event;

        // Reads one event per pass until XmlUtils.shouldContinueReading, given the event and
        // xmlTag, ends the loop.
        do {
            event = xpp.next();
            if (event == XmlPullParser.START_TAG) {
                // Tag names are lowercased so matching ignores case, and a tag not listed keeps
                // switchIndex -1 and is skipped.
                startTag = StringUtilities.toLowerCaseSafe(XmlUtils.getTagName(xpp));
                int switchIndex = -1;
                switch (startTag) {
                    case "accumulationperiods":
                        switchIndex = 0;
                        break;
                    case "customlist":
                        switchIndex = 1;
                        break;
                    case "datatype":
                        switchIndex = 2;
                        break;
                    case "decimals":
                        switchIndex = 3;
                        break;
                    case "graphtypes":
                        switchIndex = 4;
                        break;
                    case "id":
                        switchIndex = 5;
                        break;
                    case "instructions":
                        switchIndex = 6;
                        break;
                    case "maxvalue":
                        switchIndex = 7;
                        break;
                    case "minvalue":
                        switchIndex = 8;
                        break;
                    case "name":
                        switchIndex = 9;
                        break;
                    case "unit":
                        switchIndex = 10;
                        break;
                    case "valuetype":
                        switchIndex = 11;
                        break;
                    case "warningmaxvalue":
                        switchIndex = 12;
                        break;
                    case "warningminvalue":
                        switchIndex = 13;
                        break;
                }
                switch (switchIndex) {
                    case 0:
                        // Entries are read into the row's own final list rather than a new one.
                        XmlUtils.readStringList(xpp, event, accumulationPeriods, "AccumulationPeriods");
                        break;
                    case 1:
                        // Collects CustomListOption elements under the CustomList element, then
                        // replaces the row's options with them.
                        List<CustomListOption> customListOptions = XmlUtils.readList(xpp, "CustomListOption", "CustomList", CustomListOption.class).getItems();
                        setCustomLists(customListOptions);
                        break;
                    case 2:
                        int flowsheetDataType = FlowsheetUtils.parseIntOrNegative(xpp.nextText());
                        setDataType(flowsheetDataType);
                        break;
                    case 3:
                        int flowsheetRowDecimals = FlowsheetUtils.parseIntOrNegative(xpp.nextText());
                        setDecimals(flowsheetRowDecimals);
                        break;
                    case 4:
                        XmlUtils.readStringList(xpp, event, graphTypes, "GraphTypes");
                        break;
                    case 5:
                        setId(xpp.nextText());
                        break;
                    case 6:
                        setInstructions(xpp.nextText());
                        break;
                    case 7:
                        // Stored through setMaxValue, so a negative result leaves hasMaxValue
                        // false.
                        double flowsheetRowMaxValue = FlowsheetUtils.parseDoubleOrNegative(xpp.nextText());
                        setMaxValue(flowsheetRowMaxValue);
                        break;
                    case 8:
                        double flowsheetRowMinValue = FlowsheetUtils.parseDoubleOrNegative(xpp.nextText());
                        setMinValue(flowsheetRowMinValue);
                        break;
                    case 9:
                        setName(xpp.nextText());
                        break;
                    case 10:
                        setUnit(xpp.nextText());
                        break;
                    case 11:
                        // The integer code becomes a FlowsheetRowValueType, which writeToParcel
                        // later turns back into an int with getValue.
                        int rowValueType = FlowsheetUtils.parseIntOrNegative(xpp.nextText());
                        setValueType(FlowsheetRowValueType.toRowValueType(rowValueType));
                        break;
                    case 12:
                        // Warning limits follow the same rule: a negative stored value makes
                        // hasWarningMaxValue or hasWarningMinValue false.
                        double flowsheetRowWarningMaxValue = FlowsheetUtils.parseDoubleOrNegative(xpp.nextText());
                        setWarningMaxValue(flowsheetRowWarningMaxValue);
                        break;
                    case 13:
                        double flowsheetRowWarningMinValue = FlowsheetUtils.parseDoubleOrNegative(xpp.nextText());
                        setWarningMinValue(flowsheetRowWarningMinValue);
                        break;
                }
            }
        } while (XmlUtils.shouldContinueReading(xpp, event, xmlTag));
    }

    /**
     * Starts with empty lists and a null valueType, which readFromXml or setValueType must fill
     * before writeToParcel.
     */
    public FlowsheetRow() {
        accumulationPeriods = new ArrayList<>();
        customLists = new ArrayList<>();
        graphTypes = new ArrayList<>();
    }

    public FlowsheetRow(FlowsheetRow row) {
        // Lists are shared, not copied, so changes made through either row's getters show in both.
        accumulationPeriods = row.getAccumulationPeriods();
        customLists = row.getCustomLists();
        dataType = row.getDataType();
        decimals = row.getDecimals();
        graphTypes = row.getGraphTypes();
        id = row.getId();
        instructions = row.getInstructions();
        maxValue = row.getMaxValue();
        minValue = row.getMinValue();
        name = row.getName();
        unit = row.getUnit();
        valueType = row.getValueType();
        warningMaxValue = row.getWarningMaxValue();
        warningMinValue = row.getWarningMinValue();
        // Title and subtitle are copied through their getters, so an empty title in the source
        // becomes the source's id here, and an empty subtitle becomes its name.
        title = row.getTitle();
        subtitle = row.getSubtitle();
    }
}
