/*
 * Shows a message item's subject in semi-bold in the display text control. When a body preview
 * exists, it also shows a provider text bubble with the preview, the no-preview flag and the
 * sender. For a patient person, the bubble gets a patient context built from the organization's
 * first user; for anyone else, it gets null.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.views.ProviderTextBubbleControl;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.MessageFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.ProviderTextBubbleViewModel;

/**
 * Display for {@link MessageFeedItem}s.
 */
public class MessageFeedCell extends FeedCell {

    private ProviderTextBubbleControl textBubble;

    public MessageFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageFeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void bindItem(AbstractFeedItem item) {
        super.bindItem(item);
        if (item instanceof MessageFeedItem) {
            MessageFeedItem noItem = (MessageFeedItem) item;
            displayText.setSemiBoldText(noItem.getSubjectDisplayText());
            String previewText = noItem.getBodyPreviewDisplayText();

            PatientContext patientContext = null;

            // A patient context is built only when the person is an IPEPatient; the organization
            // context must list at least one user for get(0).
            if (getContainerViewHolder().getPerson() instanceof IPEPatient) {
                patientContext = ContextProvider.getInstance().getPatientContext(ContextProvider.getInstance().getOrganizationContext().getOrganization(), ContextProvider.getInstance().getOrganizationContext().getUsers().get(0), (IPEPatient) getContainerViewHolder().getPerson());
            }

            // A blank preview hides the bubble; the else branch makes it visible again for
            // recycled cells.
            if (StringUtils.isBlank(previewText)) {
                textBubble.setVisibility(View.GONE);
            } else {
                textBubble.setVisibility(View.VISIBLE);
                // The remaining constructor arguments are fixed here as -1, null, false and null,
                // and the patient context may be null.
                textBubble.bindModel(new ProviderTextBubbleViewModel(
                        previewText,
                        noItem.hasNoPreview(),
                        noItem.getSenderDisplayText(),
                        noItem,
                        -1,
                        null,
                        false,
                        null,
                        patientContext));
            }
        }
    }

    @Override
    public void initViews() {
        super.initViews();
        textBubble = findViewById(R.id.wp_text_bubble_control);
    }
}
