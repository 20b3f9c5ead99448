/*
 * Base for appointment screens that show pages of fragments in a ViewPager. onCreate calls the
 * subclass hook initPagerContent right after the base setup, and prepareContent sets the title,
 * attaches the adapter from createPagerAdapter and selects the page from getCurrentPageIndex.
 * Saving, restoring and loading do nothing here, and the session hooks return false.
 */
package epic.mychart.android.library.appointments;

import android.os.Bundle;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;

public abstract class AppointmentPagerActivity extends TitledMyChartActivity {

    private ViewPager viewPager;

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_apt_pager;
    }

    @Override
    protected void prepareContent() {
        setTitle(BaseFeatureType.APPOINTMENTS_LIST.getName(this));

        viewPager = findViewById(R.id.wp_appointment_view_pager);
        viewPager.setAdapter(createPagerAdapter());
        // Selecting the page after the adapter is attached matters, because a ViewPager without an
        // adapter ignores the index.
        viewPager.setCurrentItem(getCurrentPageIndex());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs on every creation, including after recreation, so subclasses rebuild their pager
        // data here.
        initPagerContent();
    }

    /**
     * Nothing is saved because initPagerContent repopulates the pager on each onCreate.
     */
    @Override
    protected void saveState(Bundle outState) {

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void loadContent() {
    }

    /**
     * Initialize the view pager with the data that it contains.
     */
    abstract void initPagerContent();

    /**
     * Create the pager adapter for this activity.
     *
     * @return  The pager adapter for this activity.
     */
    abstract FragmentStatePagerAdapter createPagerAdapter();

    /**
     * @return  The index of the current page to display.
     */
    abstract int getCurrentPageIndex();

    @Override
    protected boolean hasSession() {
        return false;
    }

    @Override
    protected boolean isSessionRequired() {
        return false;
    }

    @Override
    protected Object getActivityData() {
        return null;
    }

    @Override
    protected boolean handleRestoredData(Object restoredData) {
        return false;
    }

    @Override
    protected void showSignIn() {
    }

}
