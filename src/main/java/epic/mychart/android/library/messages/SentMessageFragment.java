/*
 * Shows one sent message using the inherited message body display, and hides the reply button
 * after each display. The host must implement MessageActionListener, which onAttach enforces.
 * Deletion is confirmed through MessageService; on success the host is told the message left the
 * SENT folder and this fragment is popped.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import epic.mychart.android.library.customobjects.ServerResponse;

/**
 * A fragment representing a read-only sent message.
 */
public class SentMessageFragment extends MessageBodyFragment {
    /**
     * Set in onAttach and cleared in onDetach; the delete callback does nothing when it is null.
     */
    private MessageActionListener listener;

    /**
     * Creates a fragment showing the given message.
     */
    public static SentMessageFragment newInstance(Message message) {
        SentMessageFragment fragment = new SentMessageFragment();
        Bundle args = new Bundle();
        args.putParcelable(".messages.MessageService#KEY_MESSAGE", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MessageBodyFragment.MessageActionListener) {
            listener = (MessageBodyFragment.MessageActionListener) context;
        } else {
            throw new IllegalArgumentException(context.toString() + " must implement " + MessageBodyFragment.MessageActionListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the folder is set; unlike the inbox fragment, no id or organization arguments are
        // read.
        folder = MessageService.MessageFolder.SENT;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void displayMessage() {
        super.displayMessage();
        // Runs after the base display, so a sent message never offers a reply.
        replyButton.setVisibility(View.GONE);
    }

    @Override
    protected void deleteMessage(Message message) {
        MessageService.confirmDeleteMessage(getContext(), message, MessageService.MessageFolder.SENT, new MessageService.DeleteCallback() {
            @Override
            public void onSuccess(String response) {
                if (listener == null) return;
                // The host is notified before this fragment is popped from the back stack.
                listener.onMessageMoved(SentMessageFragment.this.message, MessageService.MessageFolder.SENT);
                getFragmentManager().popBackStack();
            }

            @Override
            public void onError(ServerResponse response) {
                // no-op
            }
        });
    }
}
