/*
 * Shows one message folder as a paged, swipeable list, with pull-to-refresh, a compose button and
 * a banner for organizations that could not be reached. onViewCreated builds the adapter and then
 * calls reloadMessages, whose first page replaces the list; loadNextPage then appends pages while
 * canLoadMore allows it, or when the list reports a scroll to its end. The messages list, the
 * organizationInfos list and the paging fields are shared by the service callbacks, the adapter
 * (through messagesState) and the swipe handler. A trailing null entry in messages acts as a
 * placeholder row and is removed before each appended page. The compose flow picks medical advice
 * or customer service from session access and feature flags, and it can ask the user to choose an
 * organization first.
 */
package epic.mychart.android.library.messages;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.BottomButton;

import epic.mychart.android.library.R;
import epic.mychart.android.library.community.CommunityStatusManager;
import epic.mychart.android.library.community.OrganizationPickerDialogFragment;
import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.customviews.GrowableRecyclerView;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.community2.CommunityDataSourceDialogFragment;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.ThemeUiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment responsible for showing a list of messages
 */
public class MessageListFragment extends MyChartFragment {

    /**
     * True while a list request is in flight; loadNextPage returns early while it is set, so the
     * scroll listener and the auto-chaining cannot start overlapping page requests.
     */
    private boolean isLoading;
    /**
     * Set from the server's load-more flag on each successful load. It decides whether another
     * page is fetched and whether a placeholder row is appended.
     */
    private boolean hasMoreMessages;

    private MessageService.MessageFolder messageFolder;
    private View loadingView;
    private View communityLoadingView;
    private TextView emptyView;
    /**
     * Paging cursor from the last non-H2G response; it is sent back by loadNextPage to get the
     * following page.
     */
    private String positionInfo;

    private LinearLayout errorBannerContainer;
    private TextView h2gErrorBanner;

    private SwipeRefreshLayout refreshLayout;
    private GrowableRecyclerView recyclerView;
    private MessageListAdapter adapter;
    private BottomButton newMessageButton;

    /**
     * Backing list shared with the adapter through messagesState. It may end with a null
     * placeholder row, which isListEmpty and loadNextPage handle.
     */
    private final List<Message> messages = new ArrayList<>();
    private final List<IncrementalLoadingTracker> loadingTrackers = new ArrayList<>();
    /**
     * Built in the field initializer, so it gets positionInfo while still null and hasMoreMessages
     * while still false. Later values reach it only through the setters called in
     * handleLoadedMessages.
     */
    private final MessagesState messagesState = new MessagesState(messages, positionInfo, hasMoreMessages, loadingTrackers);
    private final List<OrganizationInfo> organizationInfos = new ArrayList<>();
    private AlertDialog dialog;

    /**
     * Registered only for the SENT folder; reloads the list when a compose screen broadcasts that
     * a message was sent.
     */
    private BroadcastReceiver messageSentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadMessages();
        }
    };

    /**
     * @return True if new messages can be composed
     */
    public static boolean canCompose() {
        // Composing is possible with medical advice access or with the customer service feature.
        // This is the same pair of checks that onComposeClicked branches on.
        boolean csWorkflowExists = BaseFeatureType.GET_CUSTOMER_SERVICE.isFeatureEnabled();
        return Session.hasAccessForCurrent("MEDICALADVICE") || csWorkflowExists;
    }

    /**
     * @return newInstance of MessageListFragment
     */
    public static MessageListFragment newInstance(MessageService.MessageFolder folder) {
        MessageListFragment fragment = new MessageListFragment();
        Bundle args = new Bundle();
        // The folder travels as its int value and is turned back into the enum in onCreate.
        args.putInt(".messages.MessageService#KEY_MESSAGE_FOLDER", folder.getValue());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // A missing key falls back to the INBOX value.
            messageFolder = MessageService.MessageFolder.getEnum(
                    args.getInt(".messages.MessageService#KEY_MESSAGE_FOLDER", MessageService.MessageFolder.INBOX.getValue()));

            // Registration is conditional; onDestroy checks the same folder condition, so each
            // register has a matching unregister.
            if (messageFolder == MessageService.MessageFolder.SENT) {
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(messageSentReceiver,
                        new IntentFilter("epic.mychart.android.library.messages.ComposeActivity#MESSAGE_SENT"));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wp_msg_list_fragment, container, false);

        loadingView = rootView.findViewById(R.id.wp_messages_Loading);
        refreshLayout = rootView.findViewById(R.id.wp_messages_root);
        recyclerView = rootView.findViewById(R.id.wp_Messages);
        emptyView = rootView.findViewById(R.id.wp_Messages_Empty);
        errorBannerContainer = rootView.findViewById(R.id.wp_msg_h2g_error_banner_container);
        h2gErrorBanner = rootView.findViewById(R.id.wp_msg_h2g_error_banner);
        newMessageButton = rootView.findViewById(R.id.wp_message_new);
        communityLoadingView = rootView.findViewById(R.id.wp_community_list_loading);

        // Pull-to-refresh starts a full reload, which replaces the whole list rather than
        // appending to it.
        refreshLayout.setOnRefreshListener(() -> reloadMessages());

        // The button stays in its layout-defined state unless composing is allowed. When it is
        // shown, it is linked to the list it sits over.
        if (canCompose()) {
            newMessageButton.setVisibility(View.VISIBLE);
            newMessageButton.setRecyclerView(recyclerView);
            newMessageButton.setOnClickListener(view -> {
                onComposeClicked(getContext());
            });
        }

        IPETheme theme = ContextProvider.getTheme();
        // The refresh spinner is tinted only when a theme is available.
        if (theme != null) {
            refreshLayout.setColorSchemeColors(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (messageFolder == MessageService.MessageFolder.SENT) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(messageSentReceiver);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        
        // The adapter must exist before reloadMessages can complete, because handleLoadedMessages
        // calls adapter.notifyDataSetChanged.
        setupList();
        reloadMessages();
    }

    public void reloadMessages() {
        // NO_LIST folders never contact the server. Only visibility is updated, which hides the
        // list and the empty text because messages stays empty.
        if (messageFolder == MessageService.MessageFolder.NO_LIST) {
            updateViewVisibility();
            return;
        }

        recyclerView.resetLoading();
        isLoading = true;
        // No cursor or trackers are sent, so the server returns the first page. The old entries
        // stay on screen until the response clears them.
        MessageService.getInboxMessageList(null, null, messageFolder, new MessageService.MessageListCallback() {
            @Override
            public void onSuccess(ServerListResult<Message> messages,
                                  List<IncrementalLoadingTracker> trackers, List<OrganizationInfo> organizationInfos) {
                // Both lists are cleared only on success, so a failed reload keeps whatever was
                // shown before.
                MessageListFragment.this.messages.clear();
                MessageListFragment.this.organizationInfos.clear();

                if (organizationInfos != null && !organizationInfos.isEmpty()) {
                    MessageListFragment.this.organizationInfos.addAll(organizationInfos);
                }

                handleLoadedMessages(messages, trackers);

                // Chains page requests right away. For example, a first page of 10 messages plus
                // the placeholder gives size 11, which is under 25, so loadNextPage runs.
                if (canLoadMore()) {
                    loadNextPage();
                }
            }

            @Override
            public void onError(ServerResponse errorResponse) {
                isLoading = false;

                // A failed full reload is treated as fatal for the screen: dismissing the dialog
                // finishes the hosting activity.
                DialogHelper.createMessageDialogWithListener(getContext(), 0, R.string.wp_generic_servererror, 0, new DialogHelper.OkListener() {
                    @Override
                    public void onOkClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        getActivity().finish();
                    }
                });
            }
        });
    }

    /**
     * Finds the given message and marks it as read.
     * @param messageId message that should be marked as read.
     */
    public void markMessageRead(Message messageId) {
        // Lookup goes through Message equality, so the argument only needs to equal a listed
        // message. Unknown messages are ignored.
        int idx = messages.indexOf(messageId);
        if (idx >= 0) {
            messages.get(idx).setRead(true);
            adapter.notifyItemChanged(idx);
        }
    }
    public void markMessageUnread(Message messageId) {
        int idx = messages.indexOf(messageId);
        if (idx >= 0) {
            // Clears the incomplete-task flag on the matching entry and redraws that row only.
            messages.get(idx).setHasIncompleteTask(false);
            adapter.notifyItemChanged(idx);
        }
    }


    /**
     * @return True if more messages can be loaded
     */
    private boolean canLoadMore() {
        // The size counts the null placeholder too, so automatic chaining stops once the list
        // holds 25 entries. After that, further pages come only from scrolling.
        return hasMoreMessages && messages.size() < 25;
    }

    /**
     * Load the next page of messages
     */
    private void loadNextPage() {
        if (isLoading) {
            return;
        }

        // Set before the request so that scroll events during the call are ignored by the guard
        // above.
        isLoading = true;

        // The request sends the stored cursor and trackers so the server can continue from the
        // last page. Which of the two matters depends on the H2G branch in handleLoadedMessages.
        MessageService.getInboxMessageList(positionInfo, loadingTrackers, messageFolder, new MessageService.MessageListCallback() {
            @Override
            public void onSuccess(ServerListResult<Message> messages,
                                  List<IncrementalLoadingTracker> trackers, List<OrganizationInfo> organizationInfos) {
                // pull out temp empty message
                if (MessageListFragment.this.messages.get(MessageListFragment.this.messages.size() - 1) == null) {
                    // Drops the placeholder row added by the previous load so that new messages
                    // follow the real last message.
                    MessageListFragment.this.messages.remove(MessageListFragment.this.messages.size() - 1);
                }

                // Organization problems are replaced with those from the latest page instead of
                // accumulating.
                MessageListFragment.this.organizationInfos.clear();
                if (organizationInfos != null && !organizationInfos.isEmpty()) {
                    MessageListFragment.this.organizationInfos.addAll(organizationInfos);
                }

                handleLoadedMessages(messages, trackers);

                if (canLoadMore()) {
                    loadNextPage();
                }
            }

            @Override
            public void onError(ServerResponse errorResponse) {
                // A failed page only shows a snackbar; the loaded entries stay and isLoading is
                // cleared so a later scroll can retry.
                ThemeUiUtil.showServerErrorSnackbar(recyclerView);

                isLoading = false;
            }
        });
    }

    private boolean isListEmpty() {
        // A list holding only the null placeholder row counts as empty.
        return messages.isEmpty() ||
                ((messages.size() == 1) && messages.get(0) == null);
    }

    /**
     * Handle the loaded list of messages
     * @param loadedMessages The server list result
     * @param loadingTrackers The list of loading trackers
     */
    private void handleLoadedMessages(ServerListResult<Message> loadedMessages, List<IncrementalLoadingTracker> loadingTrackers) {
        // Each loaded message is tagged with this fragment's folder before it joins the shared
        // list.
        for (Message message : loadedMessages.getItems()) {
            message.setFolder(messageFolder);
        }

        messages.addAll(loadedMessages.getItems());
        // With H2G enabled, paging state is the list of per-organization trackers plus an
        // all-organizations load-more flag. Otherwise it is a single PositionInfo cursor plus a
        // LoadMore flag.
        if (Session.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED)) {
            this.loadingTrackers.clear();
            this.loadingTrackers.addAll(loadingTrackers);
            messagesState.setLoadingTrackers(this.loadingTrackers);
            // Boolean.valueOf yields false for a missing key or any text other than "true" (case
            // ignored), so missing data ends paging.
            hasMoreMessages = Boolean.valueOf(loadedMessages.getExtraElements().get(".messages.MessageService#KEY_LOAD_MORE_FOR_ALL_ORGS"));
        } else {
            positionInfo = loadedMessages.getExtraElements().get("PositionInfo");
            messagesState.setPositionInfo(positionInfo);
            hasMoreMessages = Boolean.valueOf(loadedMessages.getExtraElements().get("LoadMore"));
        }
        messagesState.setLoadMore(hasMoreMessages);

        // Appends the null placeholder row when more pages exist or the user has medical advice
        // access, even if no page follows.
        if (hasMoreMessages || Session.hasAccessForCurrent("MEDICALADVICE")) {
            this.messages.add(null);
        }
        
        adapter.notifyDataSetChanged();
        // Cleared only after the adapter is notified; the callers check canLoadMore right after
        // this returns.
        isLoading = false;
        updateViewVisibility();
    }

    /**
     * Updates the view visibility
     */
    protected void updateViewVisibility() {
        // Runs after every outcome that ends loading, so both the initial spinner and the
        // pull-to-refresh indicator are stopped here.
        loadingView.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);

        if (isListEmpty()) {
            refreshLayout.setVisibility(View.GONE);

            // NO_LIST folders show neither the list nor the empty-folder text.
            if (messageFolder == MessageService.MessageFolder.NO_LIST) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
            showOrganizationBanner();
        } else {
            emptyView.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
            showOrganizationBanner();
        }

    }

    private void showOrganizationBanner() {
        // The banner is made visible only when the last load reported organizations; this method
        // never hides it.
        if (organizationInfos.isEmpty()) {
            return;
        }

        errorBannerContainer.setVisibility(View.VISIBLE);
        h2gErrorBanner.setText(getString(R.string.wp_community_msg_error));
        errorBannerContainer.setOnClickListener(view -> {
            String title = getString(R.string.wp_community_msg_popup_title);
            // Tapping the banner lists the reported organizations in a dialog.
            CommunityDataSourceDialogFragment dataSourceFragment = CommunityDataSourceDialogFragment.newInstance(organizationInfos, title);
            dataSourceFragment.show(getActivity().getSupportFragmentManager(), "OrganizationInfoPopup");

        });
        // For right-to-left layouts the banner text aligns to the end edge through gravity.
        if (getResources().getBoolean(R.bool.wp_is_right_to_left)) {
            h2gErrorBanner.setGravity(Gravity.END);
            h2gErrorBanner.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        }
    }

    /**
     * Set up the RecyclerView, Adapter, Onclick Listener
     */
    private void setupList() {
        adapter = new MessageListAdapter(getContext(), messagesState, messageFolder, new MessageService.MessageActionCallback() {
            @Override
            public void onView(Message message, View cellView) {
                FragmentActivity activity = getActivity();
                // Opens details only when the host is MessagesActivity and the message is still in
                // the list.
                if (activity instanceof MessagesActivity && messages.indexOf(message) >= 0) {
                    ((MessagesActivity)activity).showMessageDetails(messageFolder, message, cellView);
                }
            }

            @Override
            public void onConfirm(Message message, MessageViewHolder viewHolder) {
                FragmentActivity activity = getActivity();
                // Actions are forwarded only to a host that implements MessageCallback, and only
                // for messages still in the list.
                if (activity instanceof MessageService.MessageCallback && messages.indexOf(message) >= 0) {
                    ((MessageService.MessageCallback) activity).onMessage(message, messageFolder, viewHolder);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.setLoadMoreListener(new GrowableRecyclerView.LoadMoreListener() {
            @Override
            public void onNotAtTop() {
                // Pull-to-refresh is enabled only while the list is scrolled to its top, so
                // scrolling up within the list does not start a reload.
                refreshLayout.setEnabled(false);
            }
            @Override
            public void onAtTop() {
                refreshLayout.setEnabled(true);
            }

            @Override
            public void onLoadMore() {
                // Scroll-driven paging goes through the same isLoading guard as the chained loads.
                loadNextPage();
            }
        });

        ItemTouchHelper.SimpleCallback callback =
                new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                    @Override
                    public boolean onMove(RecyclerView rView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        // not used, we don't implement drag-n-drop
                        return false;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                        FragmentActivity activity = getActivity();
                        if(activity instanceof MessageService.MessageCallback && viewHolder instanceof MessageViewHolder) {
                            // The adapter position indexes straight into messages, which holds the
                            // same entries the adapter shows. A swipe is handled the same way as a
                            // confirm action.
                            int pos = viewHolder.getAdapterPosition();
                            Message message = messages.get(pos);
                            ((MessageService.MessageCallback) activity).onMessage(message, messageFolder, (MessageViewHolder) viewHolder);
                        }
                    }

                    @Override
                    public void onChildDraw(Canvas canvas, RecyclerView recyclerView,
                                            RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState,
                                            boolean isCurrentlyActive) {
                        if (viewHolder instanceof MessageViewHolder) {
                            // A left swipe gives a negative dX and marks the swipe as revealed; a
                            // right swipe clears it. When dX is 0 the previous state is kept.
                            if (dX != 0) {
                                ((MessageViewHolder) viewHolder).setSwipeRevealed(dX < 0);
                            }
                            // Only the cell's root view is moved, so the content behind it can be
                            // uncovered by the swipe.
                            ItemTouchHelper.Callback.getDefaultUIUtil().onDraw(canvas, recyclerView, ((MessageViewHolder) viewHolder).getMessageCellRoot(), dX, dY,
                                    actionState, isCurrentlyActive);
                        }
                    }
                };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Handles the visibility of the alert dialog used to select a new message to 
     * either the medical advice or customer service type
     * @param context context used to create the dialog
     */
    public void showComposeTypeDialog(final Context context)
    {
        // The item order matters: index 0 is medical advice and index 1 is customer service,
        // matching the switch below.
        CharSequence typeNames[] = new CharSequence[] {
                CustomStrings.lookupString(context, CustomStrings.StringType.MED_ADVICE_TYPE),
                CustomStrings.lookupString(context, CustomStrings.StringType.CUST_SVC_TYPE) };

        dialog = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setTitle(R.string.wp_message_type_title);
        builder.setItems(typeNames, (dialogInterface, selectedType) -> {
            switch (selectedType) {
                case 0:
                    // The medical advice choice follows the same H2G check as onComposeClicked.
                    if (Session.hasH2GActions()) {
                        openMedicalAdviceCompose();
                    } else {
                        startActivity(ComposeActivity.createIntentForType(context, Message.MessageType.kMessageTypeMedicalAdvice));
                    }
                    break;
                case 1:
                    startActivity(ComposeActivity.createIntentForType(context, Message.MessageType.kMessageTypeCustomerService));
                    break;
            }
        });

        builder.setNegativeButton(R.string.wp_generic_cancel, (dialogInterface, i) -> {
            // The cancel handler reads the dialog field, which is assigned before the dialog is
            // shown.
            dialog.cancel();
        });
        dialog = builder.create();
        dialog.show();
    }

    public void onComposeClicked(final Context context) {
        final boolean hasCSWorkflow = BaseFeatureType.GET_CUSTOMER_SERVICE.isFeatureEnabled();
        final boolean hasMedicalAdvice = Session.hasAccessForCurrent("MEDICALADVICE");
        // With both options the user picks a type. With one option compose opens directly. With
        // neither, nothing happens.
        if (hasMedicalAdvice && hasCSWorkflow) {
            showComposeTypeDialog(context);
        } else if (hasCSWorkflow) {
            startActivity(ComposeActivity.createIntentForType(context, Message.MessageType.kMessageTypeCustomerService));
        } else if (hasMedicalAdvice) {
            if (Session.hasH2GActions()) {
                openMedicalAdviceCompose();
            } else {
                startActivity(ComposeActivity.createIntentForType(context, Message.MessageType.kMessageTypeMedicalAdvice));
            }
        }
    }

    public void openMedicalAdviceCompose() {
        // The loading view stays visible while organizations are fetched.
        communityLoadingView.setVisibility(View.VISIBLE);
        CommunityStatusManager.getOrganizationsWithFeature(new CommunityStatusManager.OrganizationsCallback() {
            @Override
            public void onOrganizationsLoaded(List<OrganizationInfo> organizations) {
                // With zero or one organization, compose opens without choosing an organization;
                // otherwise a picker decides which organization the message goes to.
                if (organizations.size() <= 1) {
                    startActivity(ComposeActivity.createIntentForType(getContext(), Message.MessageType.kMessageTypeMedicalAdvice));
                } else {
                    final OrganizationPickerDialogFragment dialogFragment = OrganizationPickerDialogFragment.newInstance(
                            organizations, getString(R.string.wp_msg_organization_select));

                    dialogFragment.setListener(new OrganizationPickerDialogFragment.OrganizationSelectedListener() {
                        @Override
                        public void onSelection(OrganizationInfo organizationInfo) {
                            startActivity(ComposeActivity.createIntentForOrganization(getContext(),
                                    Message.MessageType.kMessageTypeMedicalAdvice, organizationInfo));
                            // The picker closes only after the compose screen has been started for
                            // the chosen organization.
                            dialogFragment.dismiss();
                        }
                    });
                    dialogFragment.show(getActivity().getSupportFragmentManager(), "OrganizationInfoFragment");
                }
                communityLoadingView.setVisibility(View.GONE);
            }

            @Override
            public void onFailure() {
                // As in reloadMessages, dismissing the error dialog finishes the hosting activity.
                DialogHelper.createMessageDialogWithListener(getContext(), 0, R.string.wp_generic_servererror, 0, new DialogHelper.OkListener() {
                    @Override
                    public void onOkClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        getActivity().finish();
                    }
                });
            }
        }, "51");
    }

    public void refreshMessageItem(Message message, MessageViewHolder holder) {
        // Returns the swiped cell to its resting position before the list is redrawn.
        holder.resetCellPosition();

        int messageIdx = messages.indexOf(message);
        // Messages no longer in the list are ignored; for listed ones the whole list is redrawn.
        if (messageIdx >= 0) {
            adapter.notifyItemRemoved(messageIdx);
            adapter.notifyDataSetChanged();
        }
    }
    public void removeMessage(Message message) {
        int messageIdx = messages.indexOf(message);
        if (messageIdx >= 0) {
            // Removing from the shared list before notifying keeps the adapter's count matching
            // the list.
            messages.remove(messageIdx);
            adapter.notifyItemRemoved(messageIdx);
        }
    }
}
