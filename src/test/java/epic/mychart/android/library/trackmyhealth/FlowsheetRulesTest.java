/*
 * Checks flowsheet rules directly on the app's classes. The range and number checks run through an
 * AddFlowsheetReadingsFragment attached to a small Host activity, and the expected messages are
 * built from the same app texts. Rows and whole flowsheets are read from XML made by the helpers
 * at the end, which put a pull parser on the root tag before readFromXml. Unit conversion is
 * called on FlowsheetDataType constants with no setup.
 */
package epic.mychart.android.library.trackmyhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Xml;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import epic.mychart.android.library.R;

/**
 * The rules of flowsheet readings: a value's range and number checks (the add-readings screen's
 * own), numbers read from the server, blood pressure rows paired, and units converted into the
 * row's unit.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowsheetRulesTest {

    /** A screen to hold the add-readings fragment (its checks take their messages from the app's texts). */
    public static class Host extends FragmentActivity implements AddFlowsheetReadingsFragment.AddReadingsListener {
        /**
         * The listener callbacks are left empty because these tests only call validateValue.
         */
        @Override
        public void onAddReadingFailed() {
        }

        @Override
        public void onDialogDismissed() {
        }

        @Override
        public void onToastShown() {
        }
    }

    @Test
    public void aValueIsCheckedAgainstTheRowsRangeAndMustBeANumber() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // The fragment is added with its lifecycle capped at CREATED, so it is attached to the
        // host and can read its texts while its view is never built. commitNow makes this happen
        // before the checks.
        AddFlowsheetReadingsFragment readings = AddFlowsheetReadingsFragment.newInstanceForEpisode("F1");
        host.getSupportFragmentManager().beginTransaction().add(readings, "readings")
                .setMaxLifecycle(readings, Lifecycle.State.CREATED).commitNow();
        // numeric rows: within 20..300, the limits themselves included
        assertNull(readings.validateValue("120", true, true, 300, true, 20, "Systolic", 0));
        // The arguments are the text, whether the row is numeric, has-maximum and maximum,
        // has-minimum and minimum, the row name, and the decimals. Since 300 equals the maximum
        // and passes, the limits are inclusive.
        assertNull(readings.validateValue("300", true, true, 300, true, 20, "Systolic", 0));
        assertEquals(host.getString(R.string.wp_flowsheet_valueoutofrange, "350", "Systolic", "20", "300"),
                readings.validateValue("350", true, true, 300, true, 20, "Systolic", 0));
        // With one decimal the limits print as 20.0 and 300.0, while the value keeps its typed
        // form, 10.5.
        assertEquals(host.getString(R.string.wp_flowsheet_valueoutofrange, "10.5", "Weight", "20.0", "300.0"),
                readings.validateValue("10.5", true, true, 300, true, 20, "Weight", 1));
        // one limit only
        assertEquals(host.getString(R.string.wp_flowsheet_valueabovemaximum, "350", "Systolic", "300"),
                readings.validateValue("350", true, true, 300, false, -1, "Systolic", 0));
        assertEquals(host.getString(R.string.wp_flowsheet_valuebelowminimum, "10", "Systolic", "20"),
                readings.validateValue("10", true, false, -1, true, 20, "Systolic", 0));
        // With both limit flags false, 5000 passes even though the limits given are -1.
        assertNull(readings.validateValue("5000", true, false, -1, false, -1, "Steps", 0));
        // not a number, and text rows that take any text
        assertEquals(host.getString(R.string.wp_flowsheet_valuenotnumeric, "abc", "Systolic"),
                readings.validateValue("abc", true, true, 300, true, 20, "Systolic", 0));
        // With the numeric flag false, abc passes although limits are set, so the number and range
        // checks apply only to numeric rows.
        assertNull(readings.validateValue("abc", false, true, 300, true, 20, "Comment", 0));
    }

    @Test
    public void rowLimitsAndKindsAreReadFromTheServersNumbers() throws Exception {
        FlowsheetRow row = row("<ID>FR1</ID><Name>Systolic</Name><ValueType>1</ValueType><DataType>32007</DataType>"
                + "<Decimals>0</Decimals><MinValue>20</MinValue><MaxValue>300.5</MaxValue><WarningMaxValue>140</WarningMaxValue>");
        assertTrue(row.isNumeric() && row.isSystolic() && row.hasMinValue() && row.hasMaxValue() && row.hasWarningMaxValue());
        // MaxValue keeps its fraction, so 300.5 comes back as read.
        assertEquals(300.5, row.getMaxValue(), 0);
        assertEquals(0, row.getDecimals());
        // what is not a number reads as no limit (and no decimals, no kind)
        FlowsheetRow text = row("<ID>FR9</ID><ValueType>2</ValueType><DataType>x</DataType><Decimals>two</Decimals>"
                + "<MinValue>none</MinValue><MaxValue></MaxValue>");
        assertTrue(text.isString() && !text.isNumeric());
        // An empty MaxValue counts as missing just as the word none does, and the unreadable
        // DataType maps to UNKNOWN.
        assertFalse(text.hasMinValue() || text.hasMaxValue() || text.hasWarningMinValue());
        assertEquals(FlowsheetDataType.UNKNOWN, FlowsheetDataType.toDataType(text.getDataType()));
    }

    @Test
    public void systolicAndDiastolicRowsPairAsBloodPressure() throws Exception {
        // FR1 and FR4 are both systolic rows, FR2 is the diastolic one, and FR3 is neither. Each
        // call below chooses which of them meet in a group.
        String rows = "<Rows>" + rowXml("FR1", 32007) + rowXml("FR2", 32008) + rowXml("FR3", 32001) + rowXml("FR4", 32007) + "</Rows>";
        // one group holding one systolic and one diastolic row
        assertTrue(flowsheet(rows, group("-1", "FR1", "FR2", "FR3")).hasPairedRows());
        // a pair in its own group joins the unassigned rows, in front
        Flowsheet grouped = flowsheet(rows, group("-1", "FR3") + group("G1", "FR1", "FR2"));
        assertEquals(1, grouped.getDisplayRowGroups().size());
        // The -1 group takes in the pair and puts FR1 and FR2 ahead of its own FR3, leaving a
        // single display group.
        assertEquals(Arrays.asList("FR1", "FR2", "FR3"), grouped.getDisplayRowGroups().get(0).getRowIds());
        assertTrue(grouped.hasPairedRows());
        // a group keeps one systolic row (the last), and a pair split over groups is no pair
        List<String> kept = flowsheet(rows, group("-1", "FR1", "FR2", "FR4")).getDisplayRowGroups().get(0).getRowIds();
        // FR4 comes after FR1 in the group and replaces it, so FR2 and FR4 remain, in that order.
        assertEquals(Arrays.asList("FR2", "FR4"), kept);
        assertFalse(flowsheet(rows, group("-1", "FR1", "FR3") + group("G1", "FR2") + group("G2", "FR4")).hasPairedRows());
        // A group holding only FR3 has neither a systolic nor a diastolic row, so there is nothing
        // to pair.
        assertFalse(flowsheet(rows, group("-1", "FR3")).hasPairedRows());
    }

    @Test
    public void metadataRowsComeOutAgainLeavingTheGroupsRows() throws Exception {
        // a blood glucose row gets a metadata row while readings are added; taking it out keeps the group
        Flowsheet flowsheet = flowsheet("<Rows>" + rowXml("FR1", 32012) + rowXml("FR3", 32001) + "</Rows>", group("-1", "FR1", "FR3"));
        flowsheet.addFakeMetadataRows(RuntimeEnvironment.getApplication());
        flowsheet.removeFakeMetadataRows();
        assertEquals(2, flowsheet.getRows().size());
        assertEquals(Arrays.asList("FR1", "FR3"), flowsheet.getDisplayRowGroups().get(0).getRowIds());
    }

    @Test
    public void fitnessValuesAreConvertedIntoTheRowsUnit() {
        // weight comes in kilograms
        assertEquals(70, FlowsheetDataType.WEIGHT.googleFitToCache(70, "kg"), 1e-9);
        // 70 kg times about 2.2046 pounds per kilogram gives about 154.32; the full word Pounds
        // gives the same.
        assertEquals(154.32, FlowsheetDataType.WEIGHT.googleFitToCache(70, "lbs"), 0.01);
        assertEquals(154.32, FlowsheetDataType.WEIGHT.googleFitToCache(70, "Pounds"), 0.01);
        // height comes in meters
        assertEquals(1.8, FlowsheetDataType.HEIGHT.googleFitToCache(1.8, "m"), 1e-9);
        // 1.8 m is 180 cm, and the upper-case CM is still recognised.
        assertEquals(180, FlowsheetDataType.HEIGHT.googleFitToCache(1.8, "CM"), 1e-9);
        // 1.8 / 0.3048 gives about 5.91 feet. 1.8 / 0.0254 gives about 70.87 inches, and the
        // unknown unit furlongs yields that same inch value.
        assertEquals(5.91, FlowsheetDataType.HEIGHT.googleFitToCache(1.8, "feet"), 0.01);
        assertEquals(70.87, FlowsheetDataType.HEIGHT.googleFitToCache(1.8, "in"), 0.01);
        assertEquals(70.87, FlowsheetDataType.HEIGHT.googleFitToCache(1.8, "furlongs"), 0.01);
    }

    // region helpers

    private static XmlPullParser parser(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        // next moves past the document start onto the root element's start tag, so readFromXml
        // begins on the root element.
        parser.next();
        return parser;
    }

    private static FlowsheetRow row(String fields) throws Exception {
        FlowsheetRow row = new FlowsheetRow();
        row.readFromXml(parser("<FlowsheetRow>" + fields + "</FlowsheetRow>"), "FlowsheetRow");
        return row;
    }

    /**
     * Each row is numeric (ValueType 1) and named after its id, so only its data type varies.
     */
    private static String rowXml(String id, int dataType) {
        return "<FlowsheetRow><ID>" + id + "</ID><Name>" + id + "</Name><ValueType>1</ValueType><DataType>" + dataType
                + "</DataType></FlowsheetRow>";
    }

    /**
     * The group's id also serves as its name. Its row ids are listed as string elements under
     * RowIDs, in the order given.
     */
    private static String group(String id, String... rowIds) {
        StringBuilder xml = new StringBuilder("<FlowsheetRowGroup><ID>" + id + "</ID><Name>" + id + "</Name><RowIDs>");
        for (String rowId : rowIds) {
            xml.append("<string>").append(rowId).append("</string>");
        }
        return xml.append("</RowIDs></FlowsheetRowGroup>").toString();
    }

    private static Flowsheet flowsheet(String rows, String groups) throws Exception {
        Flowsheet flowsheet = new Flowsheet();
        // Rows and groups are placed in one Flowsheet element with a fixed episode, name and
        // status, then read as a whole.
        flowsheet.readFromXml(parser("<Flowsheet><EpisodeID>F9</EpisodeID><Name>Vitals</Name><Status>1</Status>" + rows
                + "<RowGroups>" + groups + "</RowGroups></Flowsheet>"), "Flowsheet");
        return flowsheet;
    }

    // endregion
}
