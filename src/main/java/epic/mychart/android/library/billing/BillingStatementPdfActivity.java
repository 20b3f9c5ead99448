package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.pdfviewer.pdf.IOnPdfScrollChangeListener;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;

/**
 * A class that handles displaying the PDF Statement to a user.  This class extends the
 * {@link TitledMyChartActivity}.
 *
 */
public class BillingStatementPdfActivity extends TitledMyChartActivity implements BillingStatementFragment.PdfShownListener,
        IOnPdfScrollChangeListener {

    /**
     * The extra key is built from another activity's name plus a suffix, so the key must match
     * between createIntent and onSetupActivity but carries no meaning of its own.
     */
    private static final String ROUTE_TO = "epic.mychart.android.library.customactivities.WPPdfDisplayActivity#";

    private static final String KEY_STATEMENT = ROUTE_TO + "billingStatement";

    private Statement statement;

    BillingStatementFragment pdfFragment;

    /**
     * Marking the statement viewed sets the result code to 1 so the caller can tell a view was
     * recorded; a failure leaves the result untouched.
     */
    private BillingWebRequests.StatementViewCallback statementListener = new BillingWebRequests.StatementViewCallback() {

        @Override
        public void onStatementViewed() {
            setResult(1);
        }

        @Override
        public void onStatementViewFailed() {
        }
    };

    /**
     * Create a new Intent of this Activity Class
     *
     * @param context The Context of which to create this Intent
     * @param statement The Statement to be displayed in this Activity
     * @return Returns an Intent that will start this Activity when
     * started
     */
    public static Intent createIntent(Context context, Statement statement) {
        Intent intent = new Intent(context, BillingStatementPdfActivity.class);
        // A null statement is simply not put in the intent, so onSetupActivity then reads null and
        // the fragment is created with a null statement.
        if (statement != null) {
            intent.putExtra(KEY_STATEMENT, statement);
        }

        return intent;
    }

    /**
     * Kick off the statements view web request for the currently shown statement.
     */
    private void loadStatement() {
        BillingWebRequests.markStatementViewed(statement, statementListener);
    }

    // region BillingStatementFragment.PdfShownListener Implementation

    @Override
    public void onPdfShown() {
        // The viewed request is sent only after the fragment reports the PDF as shown, not when
        // the activity opens.
        loadStatement();
    }

    // endregion

    // region IOnPdfScrollChangeListener Implementation
    @Override
    public void onScrollChanged(int scrollY) {
        // Collapse the app bar once, the first time the PDF is scrolled down
        if (appBarLayout != null && toolbar != null && scrollY > 0 && !dismissOnBack) {
            // Setting dismissOnBack first makes later scroll events skip this block, so the app
            // bar collapses at most once.
            dismissOnBack = true;
            appBarLayout.setExpanded(false, true);
        }
    }
    // endregion

    @Override
    protected void loadContent() {
    }

    @Override
    protected void showSignIn() {
    }

    @Override
    protected Object getActivityData() {
        return null;
    }

    @Override
    protected boolean handleRestoredData(Object object) {
        return false;
    }

    @Override
    protected boolean hasSession() {
        return false;
    }

    @Override
    protected boolean isSessionRequired() {
        return false;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_activity_frame;
    }

    @Override
    protected void onRestoreState(Bundle savedState) {

    }

    @Override
    protected void prepareContent() {
        // The null check keeps the fragment from being added twice if prepareContent runs again on
        // the same activity instance.
        if (pdfFragment == null) {
            pdfFragment = BillingStatementFragment.newInstance(statement);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.wp_frame, pdfFragment);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    protected void saveState(Bundle outState) {
    }

    @Override
    protected void onSetupActivity(Bundle savedInstanceState) {
        // The superclass setup runs before the statement is read; prepareContent relies on
        // statement being set by then.
        super.onSetupActivity(savedInstanceState);

        // Get the initial data
        Intent intent = getIntent();
        if (intent != null) {
            statement = (Statement) intent.getParcelableExtra(KEY_STATEMENT);
        }
    }
}
