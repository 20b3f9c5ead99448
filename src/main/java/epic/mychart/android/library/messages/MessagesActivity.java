/*
 * Hosts the Messages screen in a single fragment container. On setup it either opens one message,
 * when an ID arrives through query parameters or intent extras, or builds the folder list
 * fragment, optionally flagged to open a new-message pane. Choosing a message adds a details
 * fragment over the hidden list in a back-stack transaction with slide, fade and shared-element
 * transitions. Reads, moves and deletions reported by the details fragment and the message service
 * are passed on to the list fragment. The title follows the folder only when folder support is on.
 */
package epic.mychart.android.library.messages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.transition.Fade;
import android.transition.Slide;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;

public class MessagesActivity extends TitledMyChartActivity implements MessageBodyFragment.MessageActionListener, MessageTabbarFragment.FolderSelectionListener, MessageService.MessageCallback {

    /**
     * Query parameter name for a message ID.
     */
    public static String MESSAGE_ID_PARAM = "mid";

    /**
     * Query parameter name for an encrypted message ID.
     */
    public static String ENCRYPTED_MESSAGE_ID_PARAM = "emid";

    /**
     * Key that indicates that an "Ask Question" (new message) frame should be opened immediately.
     */
    public static String ASK_QUESTION_PARAM = "ASK_QUESTION";

    /**
     * Adds a "ask question" parameter to the given Intent.  Used to short-circuit Messages to open a "new message"
     * pane.
     *
     * @param intent The intent with extras put into it.
     * @return The given intent, with ASK_QUESTION_PARAM extra added.
     */
    public static Intent putAskQuestionExtra(Intent intent) {
        // The stored value is true. prepareContent checks that the extra exists and is true before
        // passing it on to the list fragment.
        intent.putExtra(ASK_QUESTION_PARAM, true);
        return intent;
    }

    /**
     * Adds the message ID and whether it is encrypted to the given Intent.  Used to short-circuit Messages to a
     * particular message.
     *
     * @param intent The intent with extras put into it.
     * @param messageId The message ID to put into the intent
     * @param isEncryptedMessageId Whether or not the passed in messageId is encrypted
     * @return The given intent, with the message ID extras added.
     */
    public static Intent putMessageIdExtras(Intent intent, String messageId, boolean isEncryptedMessageId) {
        // These extras are read in prepareContent only when no message ID came through the query
        // parameters.
        intent.putExtra(".messages.MessageService#KEY_MESSAGE_ID", messageId);
        intent.putExtra(".messages.MessageService#KEY_MESSAGE_ID_ENCRYPTED", isEncryptedMessageId);
        return intent;
    }

    /**
     * Assigned only on the list path of prepareContent and stays null when the activity opens
     * straight to one message, which is why the callbacks check it first.
     */
    private MessageTabbarFragment listFragment;
    /**
     * Replaced each time showMessageDetails runs, so handleActivityResult hands attachment
     * locations to the most recently shown details fragment.
     */
    private MessageBodyFragment detailsFragment;
    /**
     * Kept so onOffsetChanged can adjust its bottom margin as the app bar moves.
     */
    private FrameLayout fragmentContainer;

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_msg_main_activity;
    }

    /**
     * Together with canShowContent, this always reports data as loaded and content as showable.
     * The data and state hooks below are all empty.
     */
    @Override
    protected boolean hasLoadedData() {
        return true;
    }

    @Override
    protected boolean canShowContent() {
        return true;
    }

    @Override
    public void onMessageOpened(Message message) {
        // Without a list fragment, the read notification is dropped.
        if (listFragment != null) {
            listFragment.onMessageRead(message);
        }
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // No op.
    }

    @Override
    protected void loadData() {
        // No op.
    }

    @Override
    protected Object getRetainedData() {
        // No op.
        return null;
    }

    @Override
    protected void refreshData() {
        // No op.
    }

    @Override
    protected void saveState(Bundle results) {
        // No op.
    }

    @Override
    protected boolean restoreRetainedData(Object data) {
        // No op.
        return false;
    }

    /**
     * Sent messages get a sent-message fragment and every other folder gets the inbox fragment.
     * The title changes only when folder support is on.
     */
    public void showMessageDetails(final MessageService.MessageFolder messageFolder, Message message, View view) {
        if (messageFolder == MessageService.MessageFolder.SENT) {
            if (MessageService.hasMessageFoldersSupport()) {
                setTitle(R.string.wp_messages_tabbar_sent_title);
            }
            detailsFragment = SentMessageFragment.newInstance(message);
        } else {
            if (MessageService.hasMessageFoldersSupport()) {
                setTitle(R.string.wp_messages_tabbar_inbox_title);
            }
            detailsFragment = MessageFragment.newInstance(message);
        }

        // Set the transitions.
        Slide slideAnimation = new Slide();
        // On entry the details pane slides in. On return the shared view moves back while the list
        // fades in over 250 ms.
        detailsFragment.setEnterTransition(slideAnimation);

        MessageDetailsTransition moveTransition = new MessageDetailsTransition();
        detailsFragment.setSharedElementReturnTransition(moveTransition);

        Fade fadeAnimation = new Fade();
        fadeAnimation.setDuration(250);
        listFragment.setReenterTransition(fadeAnimation);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.wp_message_fragment_container, detailsFragment);
        // Pairs the tapped row view with the details view whose transition name is
        // messageanimation.
        transaction.addSharedElement(view, "messageanimation");

        // Hiding the list rather than removing it keeps the list fragment alive. The back-stack
        // entry lets Back undo the add and the hide together.
        transaction.hide(listFragment);

        transaction.show(detailsFragment);
        transaction.addToBackStack(""); // Add the transaction to the back stack.

        // Allowing state loss avoids the exception a normal commit throws after the activity state
        // is saved, at the cost that this transaction may not survive a restore.
        transaction.commitAllowingStateLoss();
    }

    public void showMessageListById(String messageId, boolean encrypted, String organizationId) {
        // This single-message fragment is not added to the back stack, and no list fragment is
        // created on this path.
        MessageFragment messageFragment = MessageFragment.newInstance(messageId, encrypted, organizationId);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.wp_message_fragment_container, messageFragment);
        transaction.show(messageFragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onFolderSelected(MessageService.MessageFolder messageFolder) {
        // Without folder support, the title stays as the feature name set in prepareContent.
        if (!MessageService.hasMessageFoldersSupport()) {
            return;
        }
        if (messageFolder == MessageService.MessageFolder.SENT) {
            setTitle(R.string.wp_messages_tabbar_sent_title);
        } else {
            setTitle(R.string.wp_messages_tabbar_inbox_title);
        }
    }

    @Override
    public void onMessageMoved(Message message, MessageService.MessageFolder destinationFolder) {
        if (listFragment != null) {
            listFragment.removeMessageFromFolder(message, destinationFolder);
        }
    }

    @Override
    protected void prepareContent() {
        fragmentContainer = findViewById(R.id.wp_message_fragment_container);

        if (MessageService.hasMessageFoldersSupport()) {
            setTitle(R.string.wp_messages_tabbar_inbox_title);
        } else {
            setTitle(BaseFeatureType.MESSAGES_LIST.getName(this));
        }

        Intent intent = getIntent();
        String mid = null;
        String orgId = null;
        boolean isEmid = false;

        // Parameter names match ignoring case, and a later match overwrites an earlier one. Only
        // emid sets the encrypted flag.
        if (intent.hasExtra("queryparameters")) {
            ArrayList<Parameter> parameters = intent.getParcelableArrayListExtra("queryparameters");
            for (Parameter parameter : parameters) {
                if (parameter.getName().equalsIgnoreCase(MESSAGE_ID_PARAM)) {
                    mid = parameter.getValue();
                }
                if (parameter.getName().equalsIgnoreCase(ENCRYPTED_MESSAGE_ID_PARAM)) {
                    mid = parameter.getValue();
                    isEmid = true;
                }
                if (parameter.getName().equalsIgnoreCase("h2g_org_id")) {
                    orgId = parameter.getValue();
                }
            }
        }

        // Extras written by putMessageIdExtras are the fallback, and they also set the encrypted
        // flag.
        if (mid == null) {
            mid = intent.getStringExtra(".messages.MessageService#KEY_MESSAGE_ID");
            isEmid = intent.getBooleanExtra(".messages.MessageService#KEY_MESSAGE_ID_ENCRYPTED", false);
        }

        if (mid != null) {
            // If a fragment already fills the container, no second message fragment is added.
            if (getSupportFragmentManager().findFragmentById(R.id.wp_message_fragment_container) == null) {
                showMessageListById(mid, isEmid, orgId);
            }
        }
        else {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // Any fragment already in the container is removed and replaced by a new list fragment
            // in the same transaction.
            Fragment tempFragment = getSupportFragmentManager().findFragmentById(R.id.wp_message_fragment_container);
            boolean messageQuestionShown = false;
            if (tempFragment != null) {
                transaction.remove(tempFragment);

                //remember if the question is already showing
                if (tempFragment instanceof MessageTabbarFragment) {
                    // Remembering whether the old list was already showing the question stops the
                    // ask-question pane from opening a second time.
                    messageQuestionShown = ((MessageTabbarFragment) tempFragment).isQuestionShown();
                }
            }

            listFragment = new MessageTabbarFragment();

            // Example: ASK_QUESTION true with no question already shown gives the new fragment the
            // argument. If the old list was showing it, the new one gets no arguments.
            if (intent.hasExtra(ASK_QUESTION_PARAM) && intent.getBooleanExtra(ASK_QUESTION_PARAM, false) && !messageQuestionShown) {
                Bundle args = new Bundle();
                args.putBoolean(ASK_QUESTION_PARAM, true);
                listFragment.setArguments(args);
            }

            if (!listFragment.isAdded()) {
                transaction.add(R.id.wp_message_fragment_container, listFragment);
            }

            transaction.show(listFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onMessageDeleted(Message message) {
        if (listFragment != null) {
            // The message is removed from the folder the message itself reports.
            listFragment.removeMessageFromFolder(message, message.getFolder());
        }
    }

    @Override
    public void onMessage(final Message message, final MessageService.MessageFolder messageFolder, final MessageViewHolder messageViewHolder) {
        // On failure the list refreshes that row in its folder. On success the message is removed
        // from the folder it was listed under, by way of onMessageMoved.
        MessageService.confirmDeleteMessage(this, message, messageFolder, new MessageService.DeleteCallback() {
            @Override
            public void onError(ServerResponse result) {
                if (listFragment != null) {
                    listFragment.refreshMessageInFolder(message, messageFolder, messageViewHolder);
                }
            }

            @Override
            public void onSuccess(String title) {
                onMessageMoved(message, messageFolder);
            }
        });
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        super.onOffsetChanged(appBarLayout, verticalOffset);
        // The bottom margin is the app bar's measured height plus the offset, which is zero or
        // negative. Example: height 168 and offset -60 give a 108-pixel margin.
        if (fragmentContainer != null && appBarLayout != null) {
            ((ViewGroup.MarginLayoutParams) fragmentContainer.getLayoutParams()).setMargins(0, 0, 0, appBarLayout.getMeasuredHeight() + verticalOffset);
            fragmentContainer.requestLayout();
        }
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        // Only a successful result for request 733 with a non-null URI reaches the details
        // fragment. A null intent, a null URI or a missing details fragment is ignored.
        if (requestCode == 733 && resultCode == RESULT_OK) {
            Uri uri = null;
            if (data != null) {
                uri = data.getData();
            }

            if (uri != null && detailsFragment != null) {
                detailsFragment.saveAttachment(uri);
            }
        }
    }
}
