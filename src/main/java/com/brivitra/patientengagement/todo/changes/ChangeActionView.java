package com.brivitra.patientengagement.todo.changes;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

/**
 * Base View for ToDo Change Actions.
 */
public abstract class ChangeActionView<T> {

    private TextView nameView;
    private ImageView iconView;
    private TextView detailsView;
    private View itemView;


    public ChangeActionView(@NonNull Context context) {
        // The view is inflated with no parent; the caller attaches it with getView().
        itemView = LayoutInflater.from(context).inflate(R.layout.wp_todo_change_action_item, null, false);
        nameView = itemView.findViewById(R.id.wp_todo_change_name);
        detailsView = itemView.findViewById(R.id.wp_todo_change_details);
        iconView = itemView.findViewById(R.id.wp_todo_change_icon);
    }

    /**
     * Bind data to a action view.
     * @param model a ToDoAction
     */
    public void bind(T model) {
        nameView.setText(getTitle(nameView.getContext(), model));
        String detailText = getDetailText(detailsView.getContext(), model);
        // Null and blank detail text both hide the detail row; VISIBLE is set again so reused
        // views show it.
        if (StringUtils.isBlank(detailText)) {
            detailsView.setVisibility(View.GONE);
        } else {
            detailsView.setVisibility(View.VISIBLE);
            detailsView.setText(detailText);
        }

        // With no theme the icon is never set, so the layout default shows.
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            int tintColor = theme.getBrandedColor(iconView.getContext(), IPETheme.BrandedColor.TINT_COLOR);
            iconView.setImageDrawable(ToDoUtils.DrawableTintUtils.tintDrawable(getIcon(iconView.getContext(), model), tintColor));
        }
    }

    /**
     * Get the icon to display on a action view.
     * @param context Context to get icon resource.
     * @param changeAction a ToDoAction
     * @return Drawable task icon drawable.
     */
    public abstract Drawable getIcon(@NonNull Context context, T changeAction);

    /**
     * Get the title to display for a given action.
     * @param changeAction a ToDoAction
     * @return String task title.
     */
    public abstract String getTitle(@NonNull Context context, T changeAction);


    /**
     * Get the detail text to display with a title.
     * @param changeAction a ToDoAction
     * @return String task detail text.
     */
    public abstract String getDetailText(@NonNull Context context, T changeAction);

    /**
     * Get the task change view
     * @return View ToDoChangeView view.
     */
    public View getView() {
        return itemView;
    }
}
