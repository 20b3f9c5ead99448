/*
 * Binds a test result feed item: the result details become the main text. When the result has a
 * comment, a provider text bubble shows the comment preview and the provider. For a patient, the
 * bubble also gets a patient context built from the current organization and its first user.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.content.Context;
import android.util.AttributeSet;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.views.ProviderTextBubbleControl;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.ProviderTextBubbleViewModel;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.TestResultFeedItem;

public class TestResultFeedCell extends FeedCell {

    private ProviderTextBubbleControl textBubbleControl;

    public TestResultFeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TestResultFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void bindItem(final AbstractFeedItem item) {
        super.bindItem(item);

        if (item instanceof TestResultFeedItem) {
            TestResultFeedItem testResultFeedItem = (TestResultFeedItem)item;

            displayText.setDisplayText(testResultFeedItem.getResultDetailsDisplayText());

            // Without a comment the bubble is hidden, and it keeps whatever model it had before.
            if (testResultFeedItem.hasComment()) {

                // Stays null when the holder's person is not a patient, and is passed on as null
                // in that case.
                PatientContext mContext = null;

                // Requires a container view holder. The organization context must also list at
                // least one user, since the first one is taken.
                if (getContainerViewHolder().getPerson() instanceof IPEPatient) {
                    mContext = ContextProvider.getInstance().getPatientContext(ContextProvider.getInstance().getOrganizationContext().getOrganization(), ContextProvider.getInstance().getOrganizationContext().getUsers().get(0), (IPEPatient) getContainerViewHolder().getPerson());
                }
                textBubbleControl.setVisibility(VISIBLE);
                // Only the preview text, the provider text, the item and the patient context come
                // from this cell; the other arguments are fixed values.
                textBubbleControl.bindModel(new ProviderTextBubbleViewModel(testResultFeedItem.getCommentPreviewDisplayText(),
                        false, testResultFeedItem.getProviderDisplayText(), testResultFeedItem, -1, null, false, null, mContext));
            } else {
                textBubbleControl.setVisibility(GONE);
            }
        }
    }

    @Override
    public void initViews() {
        super.initViews();

        textBubbleControl = findViewById(R.id.wp_text_bubble_control);
    }
}
