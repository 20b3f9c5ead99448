/*
 * Shows a ConversationFeedItem: the subject goes in the header and, when there is a body preview,
 * a provider text bubble is built from sender, date, tab color and a patient context. The person
 * comes from the container view holder, which FeedAdapter sets before each bind. A patient context
 * is looked up only when that person is an IPEPatient; otherwise null is passed to the bubble.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.views.ProviderTextBubbleControl;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.ConversationFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.ProviderTextBubbleViewModel;

public class ConversationFeedCell extends FeedCell {

    private ProviderTextBubbleControl bubbleControl;

    public ConversationFeedCell(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ConversationFeedCell(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initViews() {
        super.initViews();
        bubbleControl = findViewById(R.id.wp_text_bubble_control);
    }

    @Override
    public void bindItem(AbstractFeedItem item) {
        // Runs initViews on the first bind so bubbleControl is found before use.
        super.bindItem(item);

        if (item instanceof ConversationFeedItem) {
            ConversationFeedItem conversation = (ConversationFeedItem)item;
            displayText.setSemiBoldText(conversation.getSubjectDisplayText());
            // Depends on setContainerViewHolder having been called when the holder was created,
            // and on the holder still being reachable.
            IPEPerson person = getContainerViewHolder().getPerson();
            PatientContext patientContext = null;
            if(person instanceof IPEPatient) {
                // The context is built from the current organization, the first entry of its
                // users, and this patient.
                patientContext = ContextProvider.getInstance().getPatientContext(ContextProvider.getInstance().getOrganizationContext().getOrganization(), ContextProvider.getInstance().getOrganizationContext().getUsers().get(0), (IPEPatient) person);
            }

            // A blank preview hides the bubble. The bubble's visibility is set either way, so a
            // recycled cell is reset.
            if (!StringUtils.isBlank(conversation.getBodyPreviewDisplayText())) {
                bubbleControl.setVisibility(View.VISIBLE);
                bubbleControl.bindModel(new ProviderTextBubbleViewModel(conversation.getBodyPreviewDisplayText(), conversation.hasNoPreview(), conversation.getSenderDisplayText(), conversation, conversation.getTabColor(),
                        conversation.getDateSentDisplayText(), conversation.getIsSenderMyChartUser(), conversation.getSenderWprId(), patientContext));
            } else {
                bubbleControl.setVisibility(View.GONE);
            }
        }
    }
}
