package com.brivitra.patientengagement.todo.bottomsheet;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

public abstract class ItemViewHolder extends RecyclerView.ViewHolder
{
    private TextView headerView;
    private TextView helperView;
    private ImageView iconView;
    private int iconColor;

    public ItemViewHolder(View view)
    {
        super(view);
        // Resolved once per holder, so every bind tints icons with this same colour.
        iconColor = view.getContext().getResources().getColor(R.color.wp_Black);

        iconView = view.findViewById(R.id.wp_todo_bottomsheet_item_icon);
        headerView = view.findViewById(R.id.wp_todo_bottomsheet_item_header_text);
        helperView = view.findViewById(R.id.wp_todo_bottomsheet_item_helper_text);
    }

    public void bind(ToDoBottomSheetItem item)
    {
        iconView.setImageDrawable(ToDoUtils.DrawableTintUtils.tintDrawable(item.getIcon(), iconColor));
        headerView.setText(item.getHeader());
        helperView.setText(item.getHelper());
    }
}
