package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPNewMessagesAlert;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtilities;

import java.util.HashMap;

/**
 * An alert object for pending messages.
 */
public class MessagesAlert extends BaseAlert implements IWPNewMessagesAlert {

    private String messageId;
    private String messageSubject;
    private String providerName;

    public MessagesAlert(DummyAlert dryAlert) {
        super(dryAlert);
        messageSubject = dryAlert.getAlertInfo().getSubject();
        providerName = dryAlert.getAlertInfo().getProviderName();
        messageId = dryAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.KEY);
    }

    @Override
    protected boolean isSuppressed() {
        return false;
    }

    @Override
    public boolean isActionable() {
        return false;
    }

    @Override
    public boolean isDismissible() {
        return false;
    }

    /**
     * A single message deep-links straight to its detail; any other count opens the message list.
     */
    @Override
    public Intent createIntent(Context context) {
        if (getCount() == 1) {
            HashMap<String, String> params = new HashMap<>();
            // Relies on messageId from the alert's KEY value; it is only meaningful when exactly
            // one message is pending.
            params.put("messageid", getMessageId());
            params.put("isencrypted", Boolean.toString(false));
            return DeepLinkManager.getIntentForUrl(context, DeepLinkManager.buildDeepLinkUrl("messagedetail", params));
        }
        return DeepLinkManager.getIntentForUrl(context, DeepLinkManager.buildDeepLinkUrl("messages", null));
    }

    @Override
    public Bitmap getFeatureBitmap() {
        return BaseFeatureType.MESSAGES_LIST.getBitmap();
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_messages;
    }

    /**
     * Adapts this alert into a human-readable string.  The wording depends on whether the subject
     * and provider of the message are known and on whether the patient's nickname is shown.
     */
    @Override
    public String getDisplayString(Context context) {
        int cnt = getCount();

        // Both subject and provider must be present for the detailed wording; if either is empty
        // it falls back to the count-only wording.
        if (!StringUtilities.isEmpty(getMessageSubject()) &&
                !StringUtilities.isEmpty(getProviderName())) {
            // Whether the nickname is shown is left to the session, so the same alert reads
            // differently per patient.
            if (SessionUtil.shouldShowNickname(getPatient())) {
                // Argument order must match the plural resource: nickname, provider, subject, then
                // count.
                return context.getResources().getQuantityString(R.plurals.wp_alerts_newmessage_pt,
                        cnt, getPatient().getNickname(), getProviderName(), getMessageSubject(), cnt);
            }
            return context.getResources().getQuantityString(R.plurals.wp_alerts_newmessage, cnt,
                    getProviderName(), getMessageSubject(), cnt);
        }

        if (SessionUtil.shouldShowNickname(getPatient())) {
            return context.getResources().getQuantityString(R.plurals.wp_alerts_newmessage_pt_2010, cnt,
                    getPatient().getNickname(), cnt);
        }
        // The count is passed twice, once to pick the plural form and once as the format argument.
        return context.getResources().getQuantityString(R.plurals.wp_alerts_newmessage_2010, cnt,
                cnt);
    }


    /**
     * Returns the ID of the message this card is associated with.
     */
    @Override
    public String getMessageId() {
        return messageId;
    }

    /**
     * Returns the subject of the message this card is associated with.
     */
    @Override
    public String getMessageSubject() {
        return messageSubject;
    }

    /**
     * Returns the name of the provider that sent the message associated with this card.
     */
    @Override
    public String getProviderName() {
        return providerName;
    }

}
