package epic.mychart.android.library.testresults.detail;

import android.content.Context;
import android.view.View;

import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.listeners.TestResultListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemAction;
import epic.mychart.android.library.utilities.Session;

/**
 * Handles the logic for presenting an action button on a test result detail. An action will only be
 * presented if medical advice is enabled, the user Session has sufficient actions for the organization
 * and the detail has recipients.
 */
public class ActionSection extends TestResultDetailSection<TestResultDetail> {

    public ActionSection(TestResultDetail detail, TestResultListener listener) {
        super(detail, listener);
    }

    @Override
    protected View createContentView(Context context) {
        TestResultDetailItemAction actionView = new TestResultDetailItemAction(context);
        actionView.setOnActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Listener is held weakly, so it may be gone by click time.
                if (getListener() != null) {
                    getListener().composeMessage();
                }
            }
        });
        return actionView;
    }

    @Override
    public String getTitle(Context context) {
        // No title is given because this section never shows a header.
        return null;
    }

    @Override
    public boolean isAvailable() {
        // Needs medical advice enabled, an organization that is absent, not H2G, or backed by H2G
        // actions in the Session, and at least one recipient.
        return ComposeActivity.isMedicalAdviceEnabled() &&
                (detail.getOrganization() == null || !detail.getOrganization().isH2G() || Session.hasH2GActions()) &&
                (detail.getRecipients() != null && detail.getRecipients().hasRecipients());
    }

    @Override
    public boolean hasHeader() {
        return false;
    }
}
