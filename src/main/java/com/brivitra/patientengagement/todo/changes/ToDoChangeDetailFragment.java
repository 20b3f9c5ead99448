package com.brivitra.patientengagement.todo.changes;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.EscalationProvider;
import com.brivitra.patientengagement.todo.models.MessageSentChangeAction;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TasksAddedChangeAction;
import com.brivitra.patientengagement.todo.models.ToDoChange;
import com.brivitra.patientengagement.todo.models.ToDoChangeAction;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment that houses the detail information for a ToDo change.
 */

public class ToDoChangeDetailFragment extends Fragment {

    /**
     * Returns the patient context stored by newInstance, or null when the fragment has no
     * arguments or the key is absent.
     */
    private PatientContext getPatientContext() {
        if (this.getArguments() != null && this.getArguments().containsKey("ToDo_PatientContext")) {
            return this.getArguments().getParcelable("ToDo_PatientContext");
        }

        return null;
    }

    /**
     * The argument keys written here must match those read back in onCreateView and
     * getPatientContext.
     */
    public static ToDoChangeDetailFragment newInstance(PatientContext patientContext, ToDoChange change, boolean viewedByUser) {
        ToDoChangeDetailFragment fragment = new ToDoChangeDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("ToDoChangeDetailFragment.toDoChange", change);
        bundle.putParcelable("ToDo_PatientContext", patientContext);
        bundle.putBoolean("ToDoChangeDetailFragment.viewedByUser", viewedByUser);
        fragment.setArguments(bundle);

        return fragment;
    }

    private void addMessageSentViews(View view, ToDoChange change) {
        List<MessageSentChangeAction> messageSentChangeActions = new ArrayList<>();
        // Keeps only the MessageSentChangeAction instances, in the order the change lists them.
        for (ToDoChangeAction action : change.getActions()) {
            if (action instanceof MessageSentChangeAction) {
                messageSentChangeActions.add((MessageSentChangeAction) action);
            }
        }

        LinearLayout messageSentContainer = view.findViewById(R.id.wp_todo_change_detail_message_sent_container);
        for (final MessageSentChangeAction messageSentChangeAction : messageSentChangeActions) {
            // Each action gets its own inflated message layout, added to the container in action
            // order, so three actions give three stacked rows.
            LinearLayout messageView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.wp_todo_changes_details_message_action, null);
            TextView messageTextView = messageView.findViewById(R.id.wp_todo_change_detail_message_sent);

            // A sent message shows the recipient role, a provider card and possibly a message
            // button. An unsent one hides the recipient area and shows the clinic text instead.
            if (messageSentChangeAction.getMessageSent()) {
                String recipientRole = messageSentChangeAction.getEscalationProvider().getProviderRoleText(getContext()).toString();

                // A blank role falls back to the default recipient message string, which is a
                // different resource from the default title used in the list row.
                if (StringUtils.isBlank(recipientRole)) {
                    recipientRole = getContext().getResources().getString(R.string.wp_todo_change_message_sent_recipient_default_message);
                }

                messageTextView.setText(getResources().getString(R.string.wp_todo_changes_details_message_sent_recipient, recipientRole));

                final EscalationProvider provider = messageSentChangeAction.getEscalationProvider();
                // The provider card is built by the component registered under MyChartRef. It
                // receives the provider's identity, photo, out-of-office end date, messaging and
                // PCP details, role text and specialty text.
                IMyChartRefComponentAPI myChartRefComponentAPI =
                        ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
                View refView = myChartRefComponentAPI.createMyChartRefView(getContext(), provider.getObjectId(), provider.getName(),
                        provider.getPhotoUrl(), provider.getPhotoId(), provider.getOocEndDate(), provider.canMessage(), false,
                        provider.hasPhotoOnBlob(), provider.isPcp(), provider.getPcpType(), provider.isPrimaryOrgFlag(), provider.getProviderRoleText(getContext()).toString(), provider.getSpecialtyText().toString());
                ((FrameLayout) messageView.findViewById(R.id.wp_todo_change_detail_message_sent_recipient_frame)).addView(refView);

                TextView messageButton = messageView.findViewById(R.id.wp_todo_message_button);
                // The button shows only when the provider can be messaged and is not flagged as
                // primary organization. Every other combination hides it.
                if (provider.canMessage() && !provider.isPrimaryOrgFlag()) {
                    messageButton.setVisibility(View.VISIBLE);
                    messageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //Generate a JSON representation of the provider and URL encode it in a new deep link
                            com.google.gson.Gson gson = new com.google.gson.Gson();
                            // The provider is serialized with Gson at click time, so the link
                            // reflects the provider object as it is when tapped.
                            String providerJson = gson.toJson(provider);
                            HashMap<String, String> argsMap = new HashMap<>();
                            try {
                                // URL encoding lets the JSON travel as a single link argument.
                                // UTF-8 is a charset every Java platform must support, so the
                                // catch only satisfies the checked exception.
                                argsMap.put("provider", URLEncoder.encode(providerJson, "UTF-8"));
                            } catch (UnsupportedEncodingException ignored) {
                                //Ignore
                            }
                            IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IDeepLinkComponentAPI.class);

                            // Nothing is built or opened when no application deep link component
                            // is registered.
                            if (deepLinkComponentAPI != null) {
                                String medAdviceDeepLink = deepLinkComponentAPI.buildUrl("medadvice", argsMap);
                                // The link is opened from the current activity for the patient in
                                // the stored patient context.
                                deepLinkComponentAPI.openDeepLink(getActivity(), getPatientContext().getPatient(), medAdviceDeepLink, null);
                            }
                        }
                    });
                } else {
                    messageButton.setVisibility(View.GONE);
                }
            } else {
                messageView.findViewById(R.id.wp_todo_change_detail_message_sent_recipient).setVisibility(View.GONE);
                messageTextView.setText(getResources().getString(R.string.wp_todo_changes_details_message_sent_clinic));
            }

            messageSentContainer.addView(messageView);
        }
    }

    /**
     * Gathers the tasks of every tasks added action, skipping actions whose task list is null,
     * then adds one TaskChangeView row per task.
     */
    private void addTaskViews(View view, ToDoChange change) {
        List<Task> tasks = new ArrayList<>();
        for (ToDoChangeAction action : change.getActions()) {
            if (action instanceof TasksAddedChangeAction) {
                TasksAddedChangeAction tasksAction = (TasksAddedChangeAction) action;
                if (tasksAction.getTasks() != null) {
                    tasks.addAll(tasksAction.getTasks());
                }
            }
        }

        LinearLayout tasksContainer = view.findViewById(R.id.wp_todo_change_detail_task_container);
        // With no tasks, both the tasks heading and its container are hidden rather than leaving
        // an empty section.
        if (tasks.size() == 0) {
            view.findViewById(R.id.wp_todo_change_detail_tasks).setVisibility(View.GONE);
            tasksContainer.setVisibility(View.GONE);
        } else {
            for (Task task : tasks) {
                // Each task gets a fresh TaskChangeView whose inflated row is added to the
                // container in task order.
                ChangeActionView<Task> taskChangeView = new TaskChangeView(tasksContainer.getContext());
                taskChangeView.bind(task);
                tasksContainer.addView(taskChangeView.getView());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_todo_changes_detail_fragment, container, false);
        ToDoChange change = null;
        if (getArguments() != null) {
            // The change is read back under the same key newInstance used to store it.
            change = getArguments().getParcelable("ToDoChangeDetailFragment.toDoChange");
            getArguments().getBoolean("ToDoChangeDetailFragment.viewedByUser");
        }

        // Without a change there is nothing to show, so the fragment returns no view at all.
        if (change == null) {
            return null;
        }

        // When a theme is available, the why and next steps headings take its branded tint color.
        // Otherwise they keep their layout colors.
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            int tintColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
            ((TextView) view.findViewById(R.id.wp_todo_change_why_change)).setTextColor(tintColor);
            ((TextView) view.findViewById(R.id.wp_todo_change_next_steps)).setTextColor(tintColor);
        }

        ((TextView) view.findViewById(R.id.wp_todo_change_detail_why_the_change_details)).setText(change.getChangeReasonText());

        // Both helpers look up their containers inside the view just inflated, so they run after
        // inflation and before the view is returned.
        addMessageSentViews(view, change);
        addTaskViews(view, change);

        return view;
    }
}
