package epic.mychart.android.library.customactivities;

/**
 * A library activity of the login flow (splash, organization choice, terms), shown without a
 * session.
 */
public abstract class PreLoginMyChartActivity extends TitledMyChartActivity {

    @Override
    protected boolean isLoginRequired() {
        return false;
    }

    @Override
    protected boolean shouldShowActionBar() {
        return false;
    }

    /**
     * No patient switch before login; this also keeps a patient name out of the title.
     */
    @Override
    protected boolean usesSingleAccount() {
        return true;
    }
}
