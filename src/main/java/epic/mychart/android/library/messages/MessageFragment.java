/*
 * Shows one inbox message with its task rows and reply button, building on the inherited message
 * body display. Either newInstance stores arguments that onCreate reads back. The overridden
 * displayMessage and onMessageShown lay out tasks, notify the host through MessageActionListener
 * and decide whether a reply is offered. Task rows start scheduling or questionnaire activities,
 * and a reply may first go through a server check before ComposeActivity opens. Results of these
 * activities return through onPostLoginActivityResult, keyed by request codes 1, 2 and 3. The
 * replyInProgress flag is shared between the reply click listener and its callback so only one
 * reply check runs at a time.
 */
package epic.mychart.android.library.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.google.android.material.snackbar.Snackbar;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.AndroidCompat;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.webapp.WebLoginTokens;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A fragment representing a read-only inbox message.
 */
public class MessageFragment extends MessageBodyFragment {
    /**
     * Task section views, looked up in onViewCreated. linkText carries the plain incomplete-task
     * notice, and tasksContainer receives the inflated task rows.
     */
    protected View linksContainer;
    protected TextView linkText;
    protected LinearLayout tasksContainer;
    /**
     * Holds message.isRead() as captured in onViewCreated, and stays false when no message exists
     * yet at that point. While it is false, displayMessage refreshes patient alerts and reports
     * the message as opened to the host.
     */
    private boolean canReply;
    /**
     * The host activity, captured in onAttach and cleared in onDetach. The delete callback checks
     * it for null because the callback can arrive after detach.
     */
    private MessageActionListener listener;

    /* Guards against duplicate reply requests */
    final AtomicBoolean replyInProgress = new AtomicBoolean();

    /**
     * Creates a fragment showing the given message.
     */
    public static MessageFragment newInstance(Message message) {
        // The message is passed as a parcelable argument. No id is stored, so onCreate reads
        // messageId back as null.
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putParcelable(".messages.MessageService#KEY_MESSAGE", message);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates a fragment that loads the message with the given id.
     */
    public static MessageFragment newInstance(String messageId, boolean isEncrypted, String orgId) {
        // Variant that loads by id. The id and the encrypted flag are always stored, but the
        // organization id is stored only when it is not blank, so onCreate's containsKey check
        // skips blank ids.
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putString(".messages.MessageService#KEY_MESSAGE_ID", messageId);
        args.putBoolean(".messages.MessageService#KEY_MESSAGE_ID_ENCRYPTED", isEncrypted);
        if (!StringUtils.isBlank(orgId)) {
            args.putString(".messages.MessageService#KEY_ORG_ID_", orgId);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MessageBodyFragment.MessageActionListener) {
            listener = (MessageBodyFragment.MessageActionListener) context;
        } else {
            // Hosts must implement MessageActionListener; the listener is used without null checks
            // when a message is shown.
            throw new IllegalArgumentException(context.toString() + " must implement " + MessageBodyFragment.MessageActionListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fixes the folder to INBOX for both factory variants; deleteMessage also passes INBOX
        // explicitly.
        folder = MessageService.MessageFolder.INBOX;

        Bundle args = getArguments();
        if (args != null) {
            messageId = args.getString(".messages.MessageService#KEY_MESSAGE_ID");
            // The encrypted flag from the id-based factory ends up in forceRefresh. getBoolean
            // yields false when the message-based factory was used, because that key is absent.
            forceRefresh = args.getBoolean(".messages.MessageService#KEY_MESSAGE_ID_ENCRYPTED");

            // Guarded with containsKey so organizationId keeps its prior value when no org id was
            // passed.
            if (args.containsKey(".messages.MessageService#KEY_ORG_ID_")) {
                organizationId = args.getString(".messages.MessageService#KEY_ORG_ID_");
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    /**
     * Codes 1 and 2 come from getTaskRequestCode via startTaskActivity, and code 3 comes from
     * openComposeActivity.
     */
    @Override
    protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 1 scheduling, 2 questionnaire, 3 reply
        switch (requestCode) {
            case 2:
            case 1: {
                // A finished task may change the message, so on RESULT_OK the reply button and
                // content are hidden and the message is loaded again. A cancelled task leaves the
                // screen unchanged.
                if (resultCode == Activity.RESULT_OK) {
                    if (replyButton != null) {
                        replyButton.setVisibility(View.INVISIBLE);
                    }

                    scrollView.setVisibility(View.INVISIBLE);
                    loadMessage();
                }

                break;
            }

            case 3: {
                // The compose screen can report on cancel that replying is no longer allowed. Only
                // then is the message marked unrepliable and the reason shown; a cancel without
                // data or without the extra changes nothing.
                if (resultCode == Activity.RESULT_CANCELED && data != null) {
                    boolean disableReply = data.getBooleanExtra("epic.mychart.android.library.messages.MessageFragment#ExtraShouldDisableReply", false);
                    if (disableReply) {
                        message.setCanBeReplied(false);
                        showReplyUnavailable(message);
                    }
                }

                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // displayMessage, hideTasks and showTasks use these views without null checks, so they
        // must be found before any message is displayed.
        linksContainer = rootView.findViewById(R.id.MessageBody_Links);
        linkText = rootView.findViewById(R.id.MessageBody_LinkText);
        tasksContainer = rootView.findViewById(R.id.wp_Messagebody_Tasks_Container);
        if (message != null) {
            canReply = message.isRead();
        }
    }

    @Override
    protected void displayMessage() {
        super.displayMessage();

        // There are three cases. When mobile-optimized web is available, full task rows are drawn,
        // or the section is hidden if there are no tasks. Without it, a message with an incomplete
        // task gets only a text notice, and any other message hides the section.
        if (WebLoginTokens.isMobileOptimizedWebAvailable()) {
            if (!message.getMessageTasks().isEmpty()) {
                showTasks(message);
            } else {
                hideTasks();
            }
        } else if (message.getHasIncompleteTask()) {
            linksContainer.setVisibility(View.VISIBLE);
            linkText.setVisibility(View.VISIBLE);
            linkText.setText(R.string.wp_messagebody_hastask);
        } else {
            hideTasks();
        }

        // Update the unread alerts if needed
        if (!canReply) {
            // canReply is not changed here, so the alert refresh and onMessageOpened repeat on
            // every displayMessage call for this view, such as the reload after a task finishes.
            AlertCache.getInstance().refreshPatient(getContext(), Session.getCurrentPatientAccess());
            listener.onMessageOpened(message);
        }

        // A message with no tasks has none completed, so the host gets onMessageDeleted only when
        // the message has tasks and all of them are completed.
        boolean allCompleted = !message.getMessageTasks().isEmpty();
        for (MessageTask messageTask : message.getMessageTasks()) {
            if (!messageTask.isCompleted()) {
                allCompleted = false;
                break;
            }
        }

        if (allCompleted) {
            // Worked cases: tasks [done, done] reach here with true, while [done, open] breaks out
            // of the loop with false and skips this call.
            listener.onMessageDeleted(message);
        }
    }

    @Override
    protected void onMessageShown() {
        final Message message = this.message;

        // A reply requires that the message allows it. For an external organization with H2G
        // enabled, the user must also have H2G actions. Example: H2G on, external org, no H2G
        // actions and a repliable message still leads to showReplyUnavailable.
        if (Session.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED) && message.getOrganization().getExternal()) {
            if (Session.hasH2GActions() && message.isCanBeReplied()) {
                showReplyButton(message);
            } else {
                showReplyUnavailable(message);
            }
        } else {
            if (message.isCanBeReplied()) {
                showReplyButton(message);
            } else {
                showReplyUnavailable(message);
            }
        }
    }

    @Override
    protected void deleteMessage(Message message) {
        // Confirmation and deletion go through MessageService; only success is acted on, and
        // errors are ignored.
        MessageService.confirmDeleteMessage(getContext(), message, MessageService.MessageFolder.INBOX, new MessageService.DeleteCallback() {
            @Override
            public void onSuccess(String response) {
                // Returning here when detached avoids using the fragment manager or activity of a
                // fragment that is no longer attached.
                if (listener == null) {
                    return;
                }
                // With an empty back stack there is nothing to pop back to, so the activity is
                // finished and the host is not notified. Otherwise the host is told the message
                // moved out of INBOX and this fragment is popped.
                if (getFragmentManager().getBackStackEntryCount() == 0) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                } else {
                    listener.onMessageMoved(MessageFragment.this.message, MessageService.MessageFolder.INBOX);
                    getFragmentManager().popBackStack();
                }
            }

            @Override
            public void onError(ServerResponse response) {
                // no-op
            }
        });
    }

    /**
     * Maps the no-reply reason to a string resource; closed-encounter and cross-deployment share
     * the generic text. Example: for an unlisted reason with the note "Office closed", resId stays
     * 0 and the note is returned; with a blank note, the generic text is used.
     */
    final String getCannotReplyMessage(Message message) {
        int resId = 0;

        String s = null;
        switch (message.getNoReplyReason()) {
            case kNoReplyReasonClosedEncounter:
            case kNoReplyReasonCrossDeployment:
                resId = R.string.wp_messagebody_cannotReplyGenericMessage;
                break;

            case kNoReplyReasonExpired:
                resId = R.string.wp_messagebody_cannotReplyReasonExpired;
                break;

            case kNoReplyReasonMarkedNoReply:
                resId = R.string.wp_messagebody_cannotReplyMarkedNoReply;
                break;

            case kNoReplyReasonWebMessage:
                resId = R.string.wp_messagebody_cannotReplyReasonWebMessage;
                break;

            case kNoReplyReasonMaintenance:
                resId = R.string.wp_messagebody_cannotReplyMaintenance;
                break;

            case kNoReplyReasonAutomatedMessage:
                resId = R.string.wp_messagebody_cannotReplyAutomatedMessage;
                break;

            default:
                s = message.getNote();
                if (StringUtils.isBlank(s)) {
                    resId = R.string.wp_messagebody_cannotReplyGenericMessage;
                }

                break;
        }

        // If a resource was chosen but there is no context, s stays null, so callers can receive
        // null.
        if (resId != 0 && getContext() != null) {
            s = getString(resId);
        }

        return s;
    }

    /**
     * Gives the questionnaire kind passed to WebMessageTasksActivity for types 2 and 3; any other
     * type yields null.
     */
    private String getQuestionnaireType(MessageTask task) {
        switch (task.getType()) {
            case 2:
                return "Questionnaire";
            case 3:
                return "HistoryQuestionnaire";
        }

        return null;
    }

    /**
     * Codes 1 and 2 match the cases handled in onPostLoginActivityResult. The value 0 marks an
     * unknown type, which startTaskActivity reports as a server error.
     */
    private int getTaskRequestCode(MessageTask task) {
        // Task types: 1 appointment, 2 questionnaire, 3 history questionnaire
        switch (task.getType()) {
            case 1:
                return 1;
            case 2:
            case 3:
                return 2;
        }

        return 0;
    }

    /**
     * Each known type is gated by an access check for the current patient. Unknown types,
     * including -1, are never available.
     */
    private boolean isTaskAvailable(MessageTask task) {
        switch (task.getType()) {
            case 1:
                // Appointment tasks need MSGAPPT access without MOBSCHED access
                return Session.hasAccessForCurrent("MSGAPPT") && !Session.hasAccessForCurrent("MOBSCHED");
            case 2:
                return Session.hasAccessForCurrent("GENERALQUESTIONNAIRE");
            case 3:
                return Session.hasAccessForCurrent("HISTORYQUESTIONNAIRE");
        }

        return false;
    }

    /**
     * Does nothing when the layout has no reply button. Each call installs a new listener bound to
     * the given message.
     */
    private void showReplyButton(Message message) {
        if (replyButton == null) {
            return;
        }

        replyButton.setVisibility(View.VISIBLE);
        replyButton.setOnClickListener(new ReplyClickListener(this, message));
    }

    /**
     * Uses GONE so the button frees its space. After 500 ms on the main looper, the reason appears
     * in an indefinite snackbar. Nothing is posted when there is no view yet.
     */
    protected void showReplyUnavailable(final Message message) {
        if (replyButton == null) {
            return;
        }

        replyButton.setVisibility(View.GONE);

        final View view = getView();
        if (view != null) {
            // Show the reason after a short delay
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Snackbar.make(view, getCannotReplyMessage(message), Snackbar.LENGTH_INDEFINITE).show();
                }
            }, 500);
        }
    }

    private void startTaskActivity(MessageTask task, OrganizationInfo org) {
        Intent intent = null;

        // An appointment uses ticket scheduling only when the task has a ticket id and the ticket
        // feature is on; otherwise it uses the message-based scheduling intent.
        if (task.getType() == 1) {
            if (task.getTicketId() != null && Session.hasFeature2017(AuthenticateResponse.Available2017Features.TICKET_SCHEDULING)) {
                intent = WebSchedulingActivity.createTicketIntent(getContext(), task.getTicketId(), message.getObjectId(), task.getObjectId(), org);
            } else {
                intent = WebSchedulingActivity.createMessageIntent(getContext(), message.getObjectId(), task.getObjectId(), org);
            }
        } else {
            // Questionnaire
            String type = getQuestionnaireType(task);
            // Every type other than 1 is treated as a questionnaire, even when
            // getQuestionnaireType returns null.
            intent = WebMessageTasksActivity.createIntent(getContext(), type, message.getObjectId(), task.getObjectId(), org);
        }

        // A null intent or request code 0 (a type other than 1, 2 or 3) shows a generic server
        // error instead of starting an activity.
        int requestCode = getTaskRequestCode(task);
        if (intent != null && requestCode != 0) {
            startActivityForResult(intent, requestCode);
        } else {
            View v = getView();
            if (v != null) {
                Snackbar.make(v, getString(R.string.wp_generic_servererror), Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Hides only the outer container; the header and rows inside keep their state until showTasks
     * rebuilds them.
     */
    private void hideTasks() {
        linksContainer.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the task list from scratch. Old rows are removed, tasks are grouped and reordered,
     * and one row is inflated per task, with its text, icon, button text and click behavior chosen
     * from its completed flag, availability and type.
     */
    private void showTasks(final Message message) {
        View taskHeader;

        linksContainer.setVisibility(View.VISIBLE);

        taskHeader = linksContainer.findViewById(R.id.wp_Messagebody_Tasks_Header);
        taskHeader.setVisibility(View.VISIBLE);

        tasksContainer.setVisibility(View.VISIBLE);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Clear the existing tasks
        tasksContainer.removeAllViews();

        List<MessageTask> tasks = new ArrayList<>();
        List<MessageTask> completedTasks = new ArrayList<>();
        List<MessageTask> unavailableTasks = new ArrayList<>();
        List<MessageTask> availableAppointments = new ArrayList<>();
        List<MessageTask> availableQuestionnaires = new ArrayList<>();
        for (final MessageTask task : message.getMessageTasks()) {
            boolean taskAvailable;

            if (task.isCompleted()) {
                completedTasks.add(task);
            } else {
                taskAvailable = isTaskAvailable(task);

                // Type -1 always counts as unavailable. Example order: [done questionnaire,
                // appointment without access, questionnaire with access, appointment with access]
                // becomes [appointment with access, questionnaire with access, done questionnaire,
                // appointment without access].
                if (!taskAvailable || task.getType() == -1) {
                    unavailableTasks.add(task);
                } else if (task.getType() == 1) {
                    availableAppointments.add(task);
                } else {
                    availableQuestionnaires.add(task);
                }
            }
        }

        // Available appointments and questionnaires come first,
        // then completed tasks,
        // then unavailable tasks.
        tasks.addAll(availableAppointments);
        tasks.addAll(availableQuestionnaires);
        tasks.addAll(completedTasks);
        tasks.addAll(unavailableTasks);

        for (final MessageTask task : tasks) {
            boolean available;
            boolean completed;
            String text;
            int iconRes;
            int buttonTextResId;
            int type;
            boolean enabled;
            TextView textView;
            View taskView;
            ImageView iconView;

            // Availability is computed again for each row; the grouping above only sets the order.
            available = isTaskAvailable(task);
            completed = task.isCompleted();
            type = task.getType();

            iconRes = 0;
            buttonTextResId = 0;

            taskView = inflater.inflate(R.layout.wp_msg_task_row, tasksContainer, false);

            textView = taskView.findViewById(R.id.wp_MessageTask_Name);
            text = task.getName();
            // An incomplete task the user cannot start shows a fixed notice instead of its name,
            // chosen by whether it is an appointment, in the unavailable color. A completed task
            // keeps its name even without access.
            if (!available && !completed) {
                if (type == 1) {
                    text = getString(R.string.wp_messagebody_tasks_unavailable_scheduling);
                } else {
                    text = getString(R.string.wp_messagebody_tasks_unavailable_questionnaire);
                }

                int unavailColor = AndroidCompat.getColorFromResources(getResources(), R.color.wp_message_task_unavailable);
                textView.setTextColor(unavailColor);
            }
            textView.setText(text);

            // Calculate if enabled
            enabled = (available && type != -1);

            // Pick our icon and button description text
            if (completed) {
                // Completed takes precedence over enabled. Only enabled, incomplete rows get
                // button text, so buttonTextResId stays 0 for completed and unavailable rows.
                iconRes = R.drawable.wp_messagetask_complete;
            } else if (enabled) {
                if (type == 1) {
                    iconRes = R.drawable.wp_messagetask_appointment;
                    buttonTextResId = R.string.wp_message_tasks_schedule;
                } else {
                    iconRes = R.drawable.wp_messagetask_questionnaire;
                    buttonTextResId = R.string.wp_message_tasks_answer;
                }
            } else {
                iconRes = R.drawable.wp_messagetask_unavailable;
            }

            // Show the button text (based on what the text should be)
            if (buttonTextResId != 0) {
                textView = taskView.findViewById(R.id.wp_message_task_button_text);
                textView.setText(buttonTextResId);
                textView.setVisibility(View.VISIBLE);

                // When H2G rules block the action, the text is greyed. Otherwise it takes the
                // theme tint if a theme exists, or keeps the layout color if not.
                if (Session.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED) && message.getOrganization().getExternal() && !Session.hasH2GActions()) {
                    // H2G is enabled, the current org is H2G and this is not a H2G user, so disable the button text.
                    textView.setTextColor(AndroidCompat.getColorFromResources(getResources(), R.color.wp_DisabledButtonColor));
                } else {
                    IPETheme theme = ContextProvider.getTheme();
                    if (theme != null) {
                        textView.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
                    }
                }
            }

            // Now finish off the shared tasks
            tasksContainer.addView(taskView);

            // Set up a click listener that acts based on the task's state
            final boolean finalCompleted = completed;
            final boolean finalAvailable = available;
            final boolean finalEnabled = enabled;
            // On click, the checks run in this order: H2G block, completed, startable, and
            // otherwise the unavailable dialog. The H2G check runs at click time, so it reflects
            // the session at that moment.
            taskView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Session.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED) && message.getOrganization().getExternal() && !Session.hasH2GActions()) {
                        // H2G is enabled, the current org is H2G and this is not a H2G user, so disable this feature.
                        String unavailableMessage = getString(R.string.wp_messagebody_external_task_body, message.getOrganization().getOrganizationName());
                        DialogHelper.createMessageDialogText(getContext(), unavailableMessage);
                    } else if (finalCompleted) {
                        // Show a quick message letting the user know that the task is already completed.
                        Snackbar.make(v, R.string.wp_messagebody_tasks_completed, Snackbar.LENGTH_SHORT).show();
                    } else if (finalAvailable && finalEnabled) {
                        // fire resulting task
                        startTaskActivity(task, message.getOrganization());
                    } else {
                        // The task isn't completed and isn't available to the user, alert dialog to tell the user as much.
                        DialogHelper.showMessageDialog(getContext(), R.string.wp_messagebody_unavailable_alert_title, R.string.wp_messagebody_tasks_unavailable);
                    }
                }
            });

            // Only incomplete tasks that can be started get a tinted icon.
            boolean iconEnabled = !completed && enabled;
            if (Session.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED) && message.getOrganization().getExternal() && !Session.hasH2GActions()) {
                // H2G is enabled, the current org is H2G and this is not a H2G user, so disable this feature.
                iconEnabled = false;
            }
            iconView = taskView.findViewById(R.id.wp_message_task_icon);
            // iconRes is non-zero here because every branch above sets it. Only enabled icons are
            // loaded as a Drawable and tinted with the theme.
            if (iconEnabled) {
                Drawable icon = getContext().getDrawable(iconRes);
                UiUtil.tintDrawableWithTheme(getContext(), icon);
                iconView.setImageDrawable(icon);
            } else {
                iconView.setImageResource(iconRes);
            }

        }

    }

    /**
     * A listener for clicks on the reply button.
     */
    private static class ReplyClickListener implements View.OnClickListener {
        /**
         * The message is the one bound when the reply button was set up, not re-read from the
         * fragment at click time.
         */
        final MessageFragment fragment;
        final Message message;

        ReplyClickListener(MessageFragment fragment, Message message) {
            this.fragment = fragment;
            this.message = message;
        }

        @Override
        public void onClick(View view) {
            // With the CheckMessageReply feature, the server is asked first. Without it, compose
            // opens directly, with no loading view and no in-progress flag.
            if (Session.hasFeature2015(AuthenticateResponse.Available2015Features.CheckMessageReply)) {
                // getAndSet tests and sets the flag in one atomic step, so a second tap while a
                // check is pending returns here. Every callback path resets the flag to false.
                if (fragment.replyInProgress.getAndSet(true)) {
                    return;
                }

                fragment.loadingView.setVisibility(View.VISIBLE);
                MessageService.checkReply(message.getObjectId(), message.getOrganization(), new ReplyCallback(this));
            } else {
                fragment.openComposeActivity(message);
            }
        }
    }

    /**
     * A callback for starting the message reply check process.
     */
    private static class ReplyCallback implements MessageService.CheckReplyCallback {
        /**
         * Reaches the fragment and the message through the click listener that started the check.
         */
        final ReplyClickListener listener;

        ReplyCallback(ReplyClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onError(ServerResponse response) {
            // An error only clears the loading state. Reply stays offered, so the user can tap
            // again.
            listener.fragment.loadingView.setVisibility(View.GONE);
            listener.fragment.replyInProgress.set(false);
        }

        @Override
        public void onSuccess(String response) {
            // If everything checks out, fire up the compose activity.
            listener.fragment.loadingView.setVisibility(View.GONE);
            listener.fragment.replyInProgress.set(false);
            listener.fragment.openComposeActivity(listener.message);
        }

        @Override
        public void onFailure(String response) {
            // We can't reply to this message :(
            listener.message.setCanBeReplied(false);
            listener.fragment.loadingView.setVisibility(View.GONE);
            listener.fragment.replyInProgress.set(false);
            // This hides the button and schedules the delayed indefinite snackbar, while the long
            // snackbar below shows the same reason immediately.
            listener.fragment.showReplyUnavailable(listener.message);

            final View view = listener.fragment.getView();
            if (view != null) {
                Snackbar.make(view, listener.fragment.getCannotReplyMessage(listener.message), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds the reply compose screen: the sender becomes the single provider, the viewers are
     * copied into a new list, and display fields and ids go in as extras. Request code 3 lets
     * onPostLoginActivityResult handle a cancel that reports replying as disallowed.
     */
    void openComposeActivity(Message message) {
        ArrayList<MessageRecipient> providers = new ArrayList<>(1);
        providers.add(message.getFromRecipient());

        ArrayList<MessageViewer> viewers = new ArrayList<>(message.getMessageViewers());

        Intent intent = new Intent(getContext(), ComposeActivity.class);
        intent.putExtra("extras_messagetype", Message.MessageType.kMessageTypeReply.toString());
        intent.putExtra("fromActivity", 1);
        intent.putExtra("extras_body", message.getBody());
        intent.putParcelableArrayListExtra("extras_providers", providers);
        intent.putExtra("extras_to_name", MessageViewerFormatter.getRecipientDisplayName(message.getToRecipient()));
        intent.putExtra("extras_subject", message.getSubject());
        intent.putExtra("extras_datesent", DateUtil.formatDateOfType(getContext(), message.getDate(), DateUtil.DateFormatType.DATETIME));
        intent.putExtra("extras_original", message.getObjectId());
        intent.putExtra("extras_allow_attachments", message.isAllowAttachmentsForReply());
        intent.putExtra("extras_viewers", viewers);
        intent.putExtra("extras_msgOrganization", message.getOrganization());
        intent.putExtra("extras_viewers_userwpr", message.getUserWpr());
        intent.putExtra("extras_viewers_patientwpr", message.getPatientWpr());
        // Skipped when the message has no type, so the extra is absent rather than null.
        if (message.getMessageType() != null) {
            intent.putExtra("extras_original_message_type", message.getMessageType().getValue());
        }
        startActivityForResult(intent, 3);
    }
}
