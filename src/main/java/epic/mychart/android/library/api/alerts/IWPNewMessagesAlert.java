package epic.mychart.android.library.api.alerts;

/**
 * The alert of new messages.
 */
public interface IWPNewMessagesAlert extends IWPAlert {
    /**
     * WPAPIActivity.MessageDetails takes this ID to build the message's deep link.
     */
    String getMessageId();

    String getMessageSubject();

    String getProviderName();
}
