/*
 * Fills the shared change action row for a message sent action, always with the same message sent
 * icon. When a message was sent, the title names the recipient's role and the detail line names
 * the escalation provider. When none was sent, the title is a generic string and no detail text is
 * given.
 */
package com.brivitra.patientengagement.todo.changes;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.MessageSentChangeAction;

/**
 * Class for displaying a message sent action of a ToDo change.
 */
public class MessageSentChangeView extends ChangeActionView<MessageSentChangeAction> {

    public MessageSentChangeView(@NonNull Context context) {
        super(context);
    }

    @Override
    public Drawable getIcon(@NonNull Context context, MessageSentChangeAction changeAction) {
        return context.getDrawable(R.drawable.wp_icon_message_sent);
    }

    @Override
    public String getTitle(@NonNull Context context, MessageSentChangeAction changeAction) {
        // The sent flag picks between a recipient-specific title and a generic one.
        if (changeAction.getMessageSent()) {
            String recipientRole = changeAction.getEscalationProvider().getProviderRoleText(context).toString();

            // A blank role is replaced with a default recipient title string before being
            // formatted into the title, so the title always names some recipient.
            if (StringUtils.isBlank(recipientRole)) {
                recipientRole = context.getResources().getString(R.string.wp_todo_change_message_sent_recipient_default_title);
            }

            return context.getResources().getString(R.string.wp_todo_change_message_sent_recipient_title, recipientRole);
        } else {
            return context.getResources().getString(R.string.wp_todo_change_message_sent_title);
        }
    }

    @Override
    public String getDetailText(@NonNull Context context, MessageSentChangeAction changeAction) {
        // Only a sent message has a provider to name, so an unsent one gets null detail text.
        if (changeAction.getMessageSent()) {
            return context.getResources().getString(R.string.wp_todo_change_message_sent_detail, changeAction.getEscalationProvider().getName());
        } else {
            return null;
        }
    }
}
