package epic.mychart.android.library.messages;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.BottomNavigationView;
import com.brivitra.patientengagement.core.ui.INavigationItemClickListener;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment responsible for showing the message tab bar and the inbox or sent messages
 * depending on the selection.
 */
public class MessageTabbarFragment extends MyChartFragment implements INavigationItemClickListener {
    private BottomNavigationView bottomNavigation;
    private View bottomNavigationLayout;

    private MessageListFragment inboxFragment;
    private MessageListFragment sentFragment;
    private MessageListFragment noListFragment;
    private MessageService.MessageFolder currentFolder;
    private FolderSelectionListener folderListener;
    private int unreadCount;
    private boolean hasShownQuestion = false;
    private static String SHOWED_ASKED_QUESTION_KEY = "SHOWED_ASKED_QUESTION";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement FolderSelectionListener. Attaching anywhere else fails
        // at once.
        if (context instanceof FolderSelectionListener) {
            folderListener = (FolderSelectionListener) context;
        } else {
            throw new IllegalArgumentException(context.toString() + " must implement " +
                    FolderSelectionListener.class.getName());
        }
    }

    public boolean isQuestionShown() {
        return hasShownQuestion;
    }

    public interface FolderSelectionListener {
        void onFolderSelected(MessageService.MessageFolder folder);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the first fragment that exists receives the compose request. When both folders
        // exist, the inbox handles it.
        if (inboxFragment != null) {
            handleComposeArgument(getArguments(), inboxFragment);
        } else if (sentFragment != null) {
            handleComposeArgument(getArguments(), sentFragment);
        } else if (noListFragment != null) {
            handleComposeArgument(getArguments(), noListFragment);
        }
    }

    private void handleComposeArgument(Bundle args, MessageListFragment targetFragment) {
        // If no compose argument is present, the flag is still set, so a later resume never opens
        // compose.
        if (args != null && args.containsKey(MessagesActivity.ASK_QUESTION_PARAM) && !hasShownQuestion) {
            boolean open = args.getBoolean(MessagesActivity.ASK_QUESTION_PARAM, false);
            if (open && !hasShownQuestion) {
                targetFragment.onComposeClicked(getContext());
                hasShownQuestion = true;
            }
        } else {
            hasShownQuestion = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wp_msg_tabbar_fragment, container, false);

        View layoutRoot = rootView.findViewById(R.id.wp_message_layout_root);

        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            layoutRoot.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        bottomNavigation = rootView.findViewById(R.id.wp_messages_navigation);
        bottomNavigationLayout = rootView.findViewById(R.id.wp_messages_bottom_navigation_layout);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (Session.hasAccessForCurrent("INBOX")) {
            inboxFragment = MessageListFragment.newInstance(MessageService.MessageFolder.INBOX);
            FragmentManager fm = getChildFragmentManager();
            // Both list fragments are added to the same container. showFolder then picks which one
            // is visible.
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.wp_msg_list_container, inboxFragment);
            ft.commitAllowingStateLoss();
        }

        if (Session.hasFeature2018(AuthenticateResponse.Available2018Features.SENT_MESSAGES)) {
            if (Session.hasAccessForCurrent("OUTBOX")) {
                sentFragment = MessageListFragment.newInstance(MessageService.MessageFolder.SENT);
                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.wp_msg_list_container, sentFragment);
                ft.commitAllowingStateLoss();
            }
        }
        // This restores whether compose was already opened, so recreating the fragment does not
        // open compose a second time.
        hasShownQuestion = (savedInstanceState != null && savedInstanceState.containsKey(SHOWED_ASKED_QUESTION_KEY) && savedInstanceState.getBoolean(SHOWED_ASKED_QUESTION_KEY));

        if (inboxFragment != null && sentFragment != null) {
            showFolder(MessageService.MessageFolder.INBOX);

            bottomNavigation.setListener(this);
            List<BottomNavigationView.NavigationItem> items = new ArrayList<>();
            BottomNavigationView.NavigationItem inbox = new BottomNavigationView.NavigationItem(MessageService.MessageFolder.INBOX.getValue(),
                    getContext().getDrawable(R.drawable.wp_inbox_messages),
                    getString(R.string.wp_messages_tabbar_inbox_title), 0);
            items.add(inbox);

            BottomNavigationView.NavigationItem sent = new BottomNavigationView.NavigationItem(MessageService.MessageFolder.SENT.getValue(),
                    getContext().getDrawable(R.drawable.wp_sent_messages), getString(R.string.wp_messages_tabbar_sent_title), 0);
            items.add(sent);
            // This call reads the theme without a null check, unlike onCreateView.
            bottomNavigation.setItems(items, MessageService.MessageFolder.INBOX.getValue(), ContextProvider.getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));

            updateUnreadBadge();
        } else if (inboxFragment != null){
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // With a single folder it is made visible directly and the tab bar is hidden.
            // currentFolder stays null.
            ft.show(inboxFragment);
            ft.commitAllowingStateLoss();

            bottomNavigationLayout.setVisibility(View.GONE);
        } else if (sentFragment != null) {
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.show(sentFragment);
            ft.commitAllowingStateLoss();

            bottomNavigationLayout.setVisibility(View.GONE);
        } else {
            //customer service message users with no inbox or outbox      
            if (MessageListFragment.canCompose()) {
                noListFragment = MessageListFragment.newInstance(MessageService.MessageFolder.NO_LIST);
                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.wp_msg_list_container, noListFragment);
                // NO_LIST users get a list fragment that shows only the compose button.
                ft.show(noListFragment);
                ft.commitAllowingStateLoss();
                bottomNavigationLayout.setVisibility(View.GONE);
            } else {
                // With no folder access and no compose rights there is nothing to show, so the
                // activity closes.
                getActivity().finish();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        //clean up
        folderListener = null;
    }

    private void showFolder(final MessageService.MessageFolder folder) {
        // Selecting the tab that is already shown does no fragment transaction. Only INBOX and
        // SENT are handled.
        if (currentFolder != folder) {
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            if (folder == MessageService.MessageFolder.INBOX) {
                ft.show(inboxFragment);
                ft.hide(sentFragment);
                ft.commitAllowingStateLoss();
            } else if (folder == MessageService.MessageFolder.SENT) {
                ft.show(sentFragment);
                ft.hide(inboxFragment);
                ft.commitAllowingStateLoss();
            }

            currentFolder = folder;
        }
    }

    @Override
    public void onItemClick(int position) {
        // The tab position is the folder's int value, as set when the navigation items were
        // created.
        MessageService.MessageFolder folder = MessageService.MessageFolder.getEnum(position);
        if (folder == MessageService.MessageFolder.INBOX) {
            showFolder(MessageService.MessageFolder.INBOX);
        } else if (folder == MessageService.MessageFolder.SENT) {
            showFolder(MessageService.MessageFolder.SENT);
        }

        // The listener is told about every click, including folders that showFolder ignores.
        folderListener.onFolderSelected(folder);
    }

    public void onMessageRead(Message message) {
        if (inboxFragment != null) {
            inboxFragment.markMessageRead(message);
            // Each read notification lowers the badge by one whether or not the message was
            // unread, so the count can go below zero.
            bottomNavigation.setBadgeCount(MessageService.MessageFolder.INBOX.getValue(), --unreadCount);
        }
    }

    public void onMessageUnread(Message message) {
        if (inboxFragment != null) {
            inboxFragment.markMessageUnread(message);
        }
    }

    public void refreshMessageInFolder(Message message, MessageService.MessageFolder folder,
                                       MessageViewHolder viewHolder) {
        if (folder == MessageService.MessageFolder.INBOX && inboxFragment != null) {
            inboxFragment.refreshMessageItem(message, viewHolder);
        }

        if (folder == MessageService.MessageFolder.SENT && sentFragment != null) {
            sentFragment.refreshMessageItem(message, viewHolder);
        }
    }

    public void removeMessageFromFolder(Message message, MessageService.MessageFolder folder) {
        if (folder == MessageService.MessageFolder.INBOX && inboxFragment != null) {
            inboxFragment.removeMessage(message);
        }

        if (folder == MessageService.MessageFolder.SENT && sentFragment != null) {
            sentFragment.removeMessage(message);
        }
    }

    private void updateUnreadBadge() {
        // The starting badge count is the sum of cached NEW_MESSAGE alert counts for the current
        // patient.
        List<BaseAlert> newMessageAlerts = AlertCache.getInstance().getAlerts(Session.getCurrentPatientAccess());
        unreadCount = 0;
        for (BaseAlert alert : newMessageAlerts) {
            if (alert.getAlertType().equals(AlertType.NEW_MESSAGE)) {
                unreadCount += alert.getCount();
            }
        }

        bottomNavigation.setBadgeCount(MessageService.MessageFolder.INBOX.getValue(), unreadCount);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean(SHOWED_ASKED_QUESTION_KEY, hasShownQuestion);
    }

}
