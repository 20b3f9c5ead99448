/*
 * Binds one change row in the changes list. It rebuilds the row's inner container with one summary
 * row covering all tasks added actions, followed by one row per message sent action. It shows an
 * unread indicator for changes the user has not viewed, colored from the theme when one exists.
 * Clicks are attached to the container rather than the whole item view.
 */
package com.brivitra.patientengagement.todo.changes;

import android.view.View;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.MessageSentChangeAction;
import com.brivitra.patientengagement.todo.models.TasksAddedChangeAction;
import com.brivitra.patientengagement.todo.models.ToDoChange;

import java.util.List;

/**
 * View holder for a ToDo Change.
 */

public class ToDoChangeViewHolder extends ChangeViewHolder<ToDoChange> {
    private LinearLayout container;
    private View unreadView;
    private PatientContext patientContext;

    public ToDoChangeViewHolder(View view, PatientContext patientContext) {
        super(view);
        container = view.findViewById(R.id.wp_todo_change_container);
        unreadView = view.findViewById(R.id.wp_unread_view);
        this.patientContext = patientContext;
    }

    @Override
    public void setClickListener(View.OnClickListener listener) {
        container.setOnClickListener(listener);
    }

    @Override
    public void bind(ToDoChange model) {
        // Holders are recycled, so the container is emptied first. Without this, each rebind would
        // stack new action rows on top of the old ones.
        container.removeAllViews();

        List tasksAddedActions = model.getActionsOfType(TasksAddedChangeAction.class);
        List messageSentActions = model.getActionsOfType(MessageSentChangeAction.class);

        // All tasks added actions share a single row, so a change with two such actions still gets
        // one tasks row listing every task.
        if (tasksAddedActions.size() > 0) {
            ChangeActionView<List<TasksAddedChangeAction>> changeActionView = new TasksAddedChangeView(container.getContext());
            changeActionView.bind(tasksAddedActions);
            container.addView(changeActionView.getView());
        }

        // Each message sent action gets its own row, added after the tasks row.
        for (MessageSentChangeAction action : (List<MessageSentChangeAction>) messageSentActions) {
            ChangeActionView<MessageSentChangeAction> changeActionView = new MessageSentChangeView(container.getContext());
            changeActionView.bind(action);
            container.addView(changeActionView.getView());
        }

        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            unreadView.setBackgroundColor(theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.UNREAD_INDICATOR_COLOR));
        }
        // INVISIBLE rather than GONE keeps the indicator's space, so the row layout is the same
        // whether viewed or not.
        unreadView.setVisibility(model.isViewedByUser() ? View.INVISIBLE : View.VISIBLE);
    }
}
