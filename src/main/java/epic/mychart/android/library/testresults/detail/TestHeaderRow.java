/*
 * Renders the top header of a test result detail screen as one untitled section that is always
 * shown. The constructor stores the host, activity, header title and patient context.
 * createContentView passes them, together with the detail and the listener, into a
 * TestResultDetailItemTestHeader when the view is built.
 */
package epic.mychart.android.library.testresults.detail;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.listeners.TestResultListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemTestHeader;

/**
 * TestDetailRow that displays the Test header
 */
public class TestHeaderRow extends TestResultDetailSection<TestResultDetail> {
    /**
     * These four fields are read only when createContentView hands them to the header view's bind
     * call.
     */
    private IComponentHost componentHost;
    private FragmentActivity activity;
    private String headerTitle;
    private PatientContext patientContext;

    public TestHeaderRow(TestResultDetail detail, TestResultListener listener, IComponentHost componentHost, FragmentActivity activity, String headerTitle, PatientContext patientContext) {
        super(detail, listener);
        this.componentHost = componentHost;
        this.activity = activity;
        this.headerTitle = headerTitle;
        this.patientContext = patientContext;
    }

    @Override
    protected View createContentView(Context context) {
        TestResultDetailItemTestHeader header = new TestResultDetailItemTestHeader(context, getListener());
        header.bind(detail, componentHost, activity, headerTitle, patientContext);
        return header;
    }

    @Override
    public String getTitle(Context context) {
        // There is no section title: headerTitle goes to the header view instead, and hasHeader
        // below returns false.
        return null;
    }

    @Override
    public boolean hasHeader() {
        return false;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
