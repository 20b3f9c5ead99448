package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.graphics.GraphLegend;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class which contains details about a single flowsheet.
 *
 */

public class Flowsheet implements IParcelable {

    public static final Parcelable.Creator<Flowsheet> CREATOR = new Parcelable.Creator<Flowsheet>() {
        public Flowsheet createFromParcel(Parcel in) {
            return new Flowsheet(in);
        }

        public Flowsheet[] newArray(int size) {
            return new Flowsheet[size];
        }
    };

    private static final String XML_NODE_START_DATE = "startdate";
    private static final String XML_NODE_END_DATE = "enddate";
    private static final String XML_NODE_STATUS = "status";
    private static final String XML_NODE_ENTRY_TYPE = "entrytype";
    private static final String XML_NODE_ENTRY_MODE = "entrymode";
    private static final String XML_NODE_NAME = "name";
    private static final String XML_NODE_INSTRUCTIONS = "instructions";
    private static final String XML_NODE_EPISODE_ID = "episodeid";
    private static final String XML_NODE_ROW_GROUPS = "rowgroups";
    private static final String XML_NODE_ROWS = "rows";

    public Flowsheet() {
    }

    private boolean _pairedRowsFound = false;
    private boolean _pairedRowsChecked = false;
    private boolean _secondPairFound = false;
    private boolean _secondPairChecked = false;
    private FlowsheetEntryMode entryMode;
    private String instructions;
    private FlowsheetEntryType entryType;
    private final List<FlowsheetRowGroup> rowGroups = new ArrayList<>();
    private final List<FlowsheetRow> rows = new ArrayList<>();
    private Map<String, FlowsheetRow> rowsByKey;
    private Date endDate;
    private String episodeId;
    private String name;
    private Date startDate;
    private FlowsheetStatus status;
    private List<FlowsheetRowGroup> displayRowGroups;

    /**
     * Constructor from a parcel.
     *
     * @param in the parcel
     */
    public Flowsheet(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them; changing either method
        // alone corrupts every later field.
        endDate = DateUtil.toDateIfPositive(in.readLong());
        entryMode = epic.mychart.android.library.trackmyhealth.FlowsheetEntryMode.toEntryMode(in.readInt());
        entryType = epic.mychart.android.library.trackmyhealth.FlowsheetEntryType.toEntryType(in.readInt());
        episodeId = in.readString();
        instructions = in.readString();
        name = in.readString();
        in.readList(rowGroups, FlowsheetRowGroup.class.getClassLoader());
        in.readList(rows, FlowsheetRow.class.getClassLoader());
        startDate = DateUtil.toDateIfPositive(in.readLong());
        status = epic.mychart.android.library.trackmyhealth.FlowsheetStatus.toStatus(in.readInt());
    }

    /**
     * Builds copies of the given row groups that keep at most one systolic and one diastolic row each.
     *
     * @return the pruned, non-empty row groups
     */
    private List<FlowsheetRowGroup> pruneRowGroups(List<FlowsheetRowGroup> rowGroups) {
        List<FlowsheetRowGroup> newGroups = new ArrayList<>();
        FlowsheetRowGroup newGroup;
        FlowsheetRow row;
        String rowId;
        List<String> rowIds;
        boolean systolicInGroup;
        boolean diastolicInGroup;

        for (FlowsheetRowGroup group : rowGroups) {
            newGroup = new FlowsheetRowGroup();
            rowIds = group.getRowIds();
            systolicInGroup = false;
            diastolicInGroup = false;
            // Walks the ids from the end and inserts each kept id at index 0, so the original
            // order is preserved. Where a group repeats a systolic or diastolic row, the last one
            // is kept. For example, [S1, D1, S2] becomes [D1, S2].
            for (int i = rowIds.size() - 1; i >= 0; --i) {
                rowId = rowIds.get(i);
                // Relies on rowsByKey having been built by buildRowMap; every id in a group is
                // expected to have a row.
                row = rowsByKey.get(rowId);

                if (row.isSystolic()) {
                    if (!systolicInGroup) {
                        newGroup.getRowIds().add(0, rowId);
                        systolicInGroup = true;
                    }
                } else if (row.isDiastolic()) {
                    if (!diastolicInGroup) {
                        newGroup.getRowIds().add(0, rowId);
                        diastolicInGroup = true;
                    }
                } else {
                    newGroup.getRowIds().add(0, rowId);
                }
            }

            // Groups left with no ids are dropped, so the result never holds an empty group.
            if (newGroup.getRowIds().size() > 0) {
                newGroup.setGroupId(group.getGroupId());
                newGroup.setGroupName(group.getName());
                newGroups.add(newGroup);
            }
        }

        return newGroups;
    }

    /**
     * Sets the End Date for this flowsheet.
     *
     * @param endDate value
     */
    private void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Sets the Entry Mode for this flowsheet.
     *
     * @param entryMode value
     */
    private void setEntryMode(FlowsheetEntryMode entryMode) {
        this.entryMode = entryMode;
    }

    /**
     * Sets the Entry Type for this flowsheet.
     *
     * @param entryType value
     */
    private void setEntryType(FlowsheetEntryType entryType) {
        this.entryType = entryType;
    }

    /**
     * Sets the Episode Id for this flowsheet.
     *
     * @param episodeId value
     */
    private void setEpisodeId(String episodeId) {
        this.episodeId = episodeId;
    }

    /**
     * Sets the Instructions value for this flowsheet.
     *
     * @param instructionString value
     */
    private void setInstructions(String instructionString) {
        if (!StringUtils.isBlank(instructionString)) {
            // Each line break becomes <br /> before Html.fromHtml, because HTML parsing would
            // otherwise collapse raw newlines into spaces. "\r\n" is replaced first so it yields
            // one break, not two.
            String tmp = instructionString.replace("\r\n", "<br />");
            tmp = tmp.replace("\r", "<br />");
            tmp = tmp.replace("\n", "<br />");

            Spanned s;
            s = Html.fromHtml(tmp);
            // Markup is parsed and only the plain text is kept.
            instructions = s.toString();
        } else {
            // Null or blank input is stored as an empty string, never null.
            instructions = "";
        }
    }

    /**
     * Sets the Name value for this flowsheet.
     *
     * @param name value
     */
    private void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the RowGroups value for this flowsheet.
     *
     * @param rowGroups value
     */
    private void setRowGroups(List<FlowsheetRowGroup> rowGroups) {
        this.rowGroups.clear();
        this.rowGroups.addAll(rowGroups);
    }

    /**
     * Sets the Rows (FlowsheetRow) for this flowsheet.
     *
     * @param rows value
     */
    private void setRows(List<FlowsheetRow> rows) {
        this.rows.clear();
        this.rows.addAll(rows);
    }

    /**
     * Sets the Start Date for this flowsheet.
     *
     * @param startDate value
     */
    private void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * Sets the Status for this flowsheet.
     *
     * @param status value
     */
    private void setStatus(FlowsheetStatus status) {
        this.status = status;
    }

    /**
     * The map is built only once; later edits to rows are not seen here unless the caller also
     * updates rowsByKey, as the add and remove methods do. With duplicate ids, the later row wins.
     */
    private void buildRowMap() {
        if (rowsByKey != null) {
            return;
        }

        rowsByKey = new HashMap<>();
        FlowsheetRow row;
        for (int i = 0; i < getRows().size(); ++i) {
            row = getRows().get(i);
            rowsByKey.put(row.getId(), row);
        }
    }

    /**
     * Removes any fake metadata rows.
     */
    public void removeFakeMetadataRows() {
        ArrayList<Integer> removeRows = new ArrayList<>();
        ArrayList<String> removeRowIds = new ArrayList<>();
        // Indices are collected from the end, so removeRows is in descending order. Removing in
        // that order keeps each remaining index valid.
        for (int i = rows.size() - 1; i >= 0; --i) {
            if (rows.get(i) instanceof FlowsheetFakeMetadataRow) {
                removeRows.add(i);
                removeRowIds.add(rows.get(i).getId());
            }
        }

        for (FlowsheetRowGroup rowGroup : rowGroups) {
            ArrayList<Integer> rowIdsToRemove = new ArrayList<>();
            int index;

            for (String rowId : removeRowIds) {
                index = rowGroup.indexOfRowId(rowId);
                if (index >= 0) {
                    rowIdsToRemove.add(index);
                }
            }

            for (int i = rowGroup.getRowIds().size() - 1; i >= 0; --i) {
                if (rowIdsToRemove.contains(i)) {
                    rowGroup.removeRowIdAt(i);
                }
            }
        }

        for (Integer i : removeRows) {
            // Assumes rowsByKey was already built; this method does not call buildRowMap.
            rowsByKey.remove(rows.get(i).getId());
            rows.remove((int)i);
        }
    }

    /**
     * Adds fake metadata rows after blood glucose and VO2 max rows.
     *
     * @param context the context from which the rows will be created
     */
    public void addFakeMetadataRows(Context context) {
        buildRowMap();

        ArrayList<Integer> addRows = new ArrayList<>();
        FlowsheetRow row;
        // Scans backwards so addRows is in descending order. Inserting at i + 1 from the highest
        // index down leaves every lower index unchanged.
        for (int i = rows.size() - 1; i >= 0; --i) {
            row = rows.get(i);
            FlowsheetDataType dt = FlowsheetDataType.toDataType(row.getDataType());
            // A row already followed by a fake metadata row is skipped, so calling this twice adds
            // no duplicates.
            if ((dt == FlowsheetDataType.BLOOD_GLUCOSE || dt == FlowsheetDataType.VO2_MAX)
                    && !(rows.size() > i + 1 && rows.get(i + 1) instanceof FlowsheetFakeMetadataRow)) {
                addRows.add(i);
            }
        }

        FlowsheetFakeMetadataRow newRow;
        for (Integer i : addRows) {
            row = rows.get(i);
            newRow = null;

            FlowsheetDataType dt = FlowsheetDataType.toDataType(row.getDataType());
            if (dt == FlowsheetDataType.BLOOD_GLUCOSE) {
                newRow = new FlowsheetFakeMetadataRow(context, GraphLegend.MetadataType.BLOOD_GLUCOSE, row);
            } else if (dt == FlowsheetDataType.VO2_MAX) {
                newRow = new FlowsheetFakeMetadataRow(context, GraphLegend.MetadataType.VO2_MAX, row);
            }

            if (newRow != null) {
                // The new row goes directly after its source row and is also registered in the map
                // so lookups by id find it.
                rows.add(i + 1, newRow);
                rowsByKey.put(newRow.getId(), newRow);
            }
        }
    }

    /**
     * @return True if the flowsheet is active and not device synced, false otherwise
     */
    boolean isEditable() {
        // A flowsheet can be edited only while it is active, and never when its data comes from a
        // synced device.
        return isActive() && !isDeviceSynced();
    }

    /**
     * @return the End Date for this flowsheet
     */
    Date getEndDate() {
        return endDate;
    }

    /**
     * @return the Entry Mode for this flowsheet
     */
    FlowsheetEntryMode getEntryMode() {
        return entryMode;
    }

    /**
     * @return the Entry Type for this flowsheet
     */
    FlowsheetEntryType getEntryType() {
        return entryType;
    }

    /**
     * @return the Episode Id for this flowsheet
     */
    String getEpisodeId() {
        return episodeId;
    }

    /**
     * @return the id of this flowsheet, its Episode Id
     */
    String getId() {
        return getEpisodeId();
    }

    /**
     * @return the Name value for this flowsheet
     */
    String getName() {
        return name;
    }

    /**
     * @return the Instructions value for this flowsheet
     */
    String getInstructions() {
        return instructions;
    }

    /**
     * Gets data from an XmlPullParser.
     *
     * @param parser the XmlPullParser
     * @param endTag the tag that ends this flowsheet
     * @throws XmlPullParserException XmlPullParserException
     * @throws IOException            IOException
     */
    @Override
    public void readFromXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Reads tokens until XmlUtils.shouldContinueParsing reports the end tag for this
        // flowsheet. Unrecognised elements are ignored.
        while (true) {
            int token = parser.next();
            if (token == XmlPullParser.START_TAG) {
                // Element names are lower-cased so matching against the lower-case constants does
                // not depend on case.
                String currentNodeName = StringUtilities.toLowerCaseSafe(XmlUtils.getElementName(parser));
                switch (currentNodeName) {
                    case XML_NODE_END_DATE: {
                        String dateStr = parser.nextText();
                        // A blank date leaves the current value untouched rather than clearing it.
                        if (!StringUtils.isBlank(dateStr)) {
                            setEndDate(DateUtil.parseDate(dateStr, DateUtil.DateFormatType.SERVER_DATE));
                        }
                        break;
                    }
                    case XML_NODE_START_DATE: {
                        String dateStr = parser.nextText();
                        if (!StringUtils.isBlank(dateStr)) {
                            setStartDate(DateUtil.parseDate(dateStr, DateUtil.DateFormatType.SERVER_DATE));
                        }
                        break;
                    }
                    case XML_NODE_STATUS:
                        // Non-numeric text becomes a negative number, which the enum mapping then
                        // has to handle.
                        setStatus(FlowsheetStatus.toStatus(FlowsheetUtils.parseIntOrNegative(parser.nextText())));
                        break;
                    case XML_NODE_ENTRY_TYPE:
                        setEntryType(epic.mychart.android.library.trackmyhealth.FlowsheetEntryType.toEntryType(FlowsheetUtils.parseIntOrNegative(parser.nextText())));
                        break;
                    case XML_NODE_ENTRY_MODE:
                        setEntryMode(epic.mychart.android.library.trackmyhealth.FlowsheetEntryMode.toEntryMode(FlowsheetUtils.parseIntOrNegative(parser.nextText())));
                        break;
                    case XML_NODE_EPISODE_ID:
                        setEpisodeId(parser.nextText());
                        break;
                    case XML_NODE_NAME:
                        setName(parser.nextText());
                        break;
                    case XML_NODE_INSTRUCTIONS:
                        setInstructions(parser.nextText());
                        break;
                    case XML_NODE_ROW_GROUPS:
                        // The nested list is parsed here and replaces any groups read before.
                        setRowGroups(XmlUtils.parseList(parser, "FlowsheetRowGroup", "RowGroups", FlowsheetRowGroup.class).getItems());
                        break;
                    case XML_NODE_ROWS:
                        setRows(XmlUtils.parseList(parser, "FlowsheetRow", "Rows", FlowsheetRow.class).getItems());
                        break;
                }
            }
            if (!XmlUtils.shouldContinueParsing(parser, token, endTag)) {
                break;
            }
        }
    }

    /**
     * Get a list of pruned rowGroups. When there are exactly two groups and the group that is not
     * unassigned holds only one systolic and one diastolic row, those rows are merged into the front
     * of the unassigned group.
     *
     * @return List of non-empty FlowsheetRowGroups (i.e. no row groups with no FlowsheetRows)
     */
    List<FlowsheetRowGroup> getDisplayRowGroups() {
        // The result is cached on first call, so later changes to rows or groups are not
        // reflected.
        if (displayRowGroups != null) {
            return displayRowGroups;
        }

        buildRowMap();

        // Works on pruned copies, so the merge below never alters rowGroups itself.
        List<FlowsheetRowGroup> visGroups = pruneRowGroups(rowGroups);

        // BP rows require merging of the BP row group into the unassigned group.
        if (visGroups.size() != 2) {
            displayRowGroups = visGroups;
            return visGroups;
        }

        FlowsheetRowGroup realGroup = null;
        FlowsheetRowGroup unassignedGroup = null;
        List<String> rowIds;
        FlowsheetRow row;

        for (FlowsheetRowGroup group : visGroups) {
            if (group.isUnassigned()) {
                unassignedGroup = group;
                continue;
            }

            rowIds = group.getRowIds();

            // The non-unassigned group must hold exactly two rows, both systolic or diastolic.
            // Anything else leaves the groups as they are.
            if (rowIds.size() != 2) {
                displayRowGroups = visGroups;
                return visGroups;
            }

            for (String rowId : rowIds) {
                row = rowsByKey.get(rowId);
                if (!row.isSystolic() && !row.isDiastolic()) {
                    displayRowGroups = visGroups;
                    return visGroups;
                }
            }

            realGroup = group;
        }

        if (unassignedGroup != null) {
            // The blood-pressure rows go to the front of the unassigned group, and their own group
            // is removed. Afterwards a single group remains.
            unassignedGroup.getRowIds().addAll(0, realGroup.getRowIds());
            visGroups.remove(realGroup);
        }

        displayRowGroups = visGroups;
        return visGroups;
    }

    /**
     * Builds the map on first use, so callers always get a non-null map.
     */
    Map<String, FlowsheetRow> getRowMap() {
        buildRowMap();
        return rowsByKey;
    }

    /**
     * @return the FlowsheetRow items for this flowsheet
     */
    List<FlowsheetRow> getRows() {
        return rows;
    }

    /**
     * @return the Start Date for this flowsheet
     */
    Date getStartDate() {
        return startDate;
    }

    /**
     * @return the Status for this flowsheet
     */
    FlowsheetStatus getStatus() {
        return status;
    }

    /**
     * @return true if a display group has exactly one systolic and one diastolic row; false otherwise
     */
    boolean hasPairedRows() {
        // The answer is computed once and cached; it is not recomputed if rows change.
        if (_pairedRowsChecked) {
            return _pairedRowsFound;
        }

        _pairedRowsChecked = true;

        buildRowMap();
        List<String> rowIds;
        FlowsheetRow row;
        int systolicCount, diastolicCount;

        // Checks the display groups, which are already pruned and possibly merged, not the raw
        // rowGroups.
        for (FlowsheetRowGroup group : getDisplayRowGroups()) {
            systolicCount = diastolicCount = 0;
            rowIds = group.getRowIds();

            for (String rowId : rowIds) {
                row = getRowMap().get(rowId);

                if (row.isSystolic()) {
                    ++systolicCount;
                } else if (row.isDiastolic()) {
                    ++diastolicCount;
                }
            }

            // Needs exactly one of each in the same group; two systolic rows, or a pair split
            // across groups, does not count.
            if (systolicCount == 1 && diastolicCount == 1) {
                _pairedRowsFound = true;
                return true;
            }
        }

        _pairedRowsFound = false;
        return false;
    }

    /**
     * Tests if a flowsheet has multiple group layout like the following example:
     * Sys | Diast
     * Bolus | Basal
     *
     * @return True if the flowsheet is of multiple group layout
     */
    boolean hasMultipleGroupLayout() {
        // One group is never a multiple layout. More than three always is. With zero groups, both
        // conditions at the end are true, so the result is true.
        if (rowGroups.size() == 1) {
            return false;
        } else if (rowGroups.size() > 3) {
            return true;
        }

        buildRowMap();

        FlowsheetRow row;
        boolean hasSysDiast = false;
        boolean hasBolusBasal = false;

        // Only two-row groups can form a systolic/diastolic or bolus/basal pair. Unlike the pair
        // checks, this uses the raw rowGroups.
        for (FlowsheetRowGroup group : rowGroups) {
            if (group.getRowIds().size() != 2) {
                continue;
            }

            boolean hasSys = false;
            boolean hasDiast = false;
            boolean hasBolus = false;
            boolean hasBasal = false;
            for (String rowId : group.getRowIds()) {
                row = getRowMap().get(rowId);

                if (row.isSystolic()) {
                    hasSys = true;
                }
                if (row.isDiastolic()) {
                    hasDiast = true;
                }
                if (row.isInsulinBolus()) {
                    hasBolus = true;
                }
                if (row.isInsulinBasal()) {
                    hasBasal = true;
                }
            }

            if (hasSys && hasDiast) {
                hasSysDiast = true;
            }
            if (hasBolus && hasBasal) {
                hasBolusBasal = true;
            }
        }

        // With two groups, the layout is multiple only when neither pair is present. With three
        // groups, it is multiple unless both pairs are present.
        return  (rowGroups.size() != 2 || (!hasSysDiast && !hasBolusBasal)) &&
                (rowGroups.size() != 3 || !(hasSysDiast && hasBolusBasal));
    }

    /**
     * Checks the flowsheet rows to see if there is a second pair of rows (like insulin rows).
     *
     * @return true if this flowsheet has a second pair; false otherwise
     */
    boolean hasSecondPair() {
        // The answer is cached after the first call, in the same way as hasPairedRows.
        if (_secondPairChecked) {
            return _secondPairFound;
        }

        _secondPairChecked = true;

        buildRowMap();
        List<String> rowIds;
        FlowsheetRow row;
        int insulinBolusCount, basalCount;

        for (FlowsheetRowGroup group : getDisplayRowGroups()) {
            insulinBolusCount = basalCount = 0;
            rowIds = group.getRowIds();

            for (String rowId : rowIds) {
                row = getRowMap().get(rowId);

                if (row.isInsulinBolus()) {
                    ++insulinBolusCount;
                } else if (row.isInsulinBasal()) {
                    ++basalCount;
                }
            }

            // A second pair is a group with exactly one bolus and one basal row.
            if (insulinBolusCount == 1 && basalCount == 1) {
                _secondPairFound = true;
                return true;
            }
        }

        _secondPairFound = false;
        return false;
    }

    /**
     * @return True if the status is active, false otherwise
     */
    boolean isActive() {
        return getStatus() == FlowsheetStatus.ACTIVE;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are needed.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor. A null date is written as -1 so the reader can
        // restore it as null.
        dest.writeLong(DateUtil.toMillisOrNegativeOne(endDate));
        dest.writeInt(entryMode.getValue());
        dest.writeInt(entryType.getValue());
        dest.writeString(episodeId);
        dest.writeString(instructions);
        dest.writeString(name);
        dest.writeList(rowGroups);
        dest.writeList(rows);
        dest.writeLong(DateUtil.toMillisOrNegativeOne(startDate));
        dest.writeInt(status.getValue());
    }

    /**
     * @return true if this is the Day flowsheet entry mode
     */
    boolean isDayEntry() {
        return epic.mychart.android.library.trackmyhealth.FlowsheetEntryMode.DAY == getEntryMode();
    }

    /**
     * @return true if this is a device synced entry type
     */
    boolean isDeviceSynced() {
        return epic.mychart.android.library.trackmyhealth.FlowsheetEntryType.DEVICE_SYNCED == getEntryType();
    }
}
