package epic.mychart.android.library.trackmyhealth;

/**
 * The entry-screen row that goes right after a blood glucose or VO2 max row, for choosing the
 * metadata option of the reading (for example when a glucose reading was taken). It has no
 * readings of its own on the server.
 */
class FlowsheetFakeMetadataRowWithReadings extends FlowsheetRowWithReadings {

    /**
     * Only the row is passed to the superclass, and no readings are given here.
     */
    FlowsheetFakeMetadataRowWithReadings(FlowsheetFakeMetadataRow row) {
        super(row);
    }
}
