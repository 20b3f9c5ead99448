package epic.mychart.android.library.customactivities;

/**
 * A library activity that is only shown after login.
 */
public abstract class PostLoginMyChartActivity extends TitledMyChartActivity {
}
