package epic.mychart.android.library.trackmyhealth;

/**
 * Title-only entry placed among flowsheets for list headers.
 */
class FlowsheetSectionHeader extends Flowsheet
{
    private final String title;

    public FlowsheetSectionHeader(String title)
    {
        this.title = title;
    }

    public String getTitle()
    {
        return title;
    }
}
