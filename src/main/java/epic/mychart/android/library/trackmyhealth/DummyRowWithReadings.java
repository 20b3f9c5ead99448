package epic.mychart.android.library.trackmyhealth;

/**
* A row that has only a row id
*/
 final class DummyRowWithReadings extends FlowsheetRowWithReadings {
    private String rowId;

    DummyRowWithReadings(String row) {
        rowId = row;
    }

    public String getRowId() {
        return rowId;
    }
}
