package com.brivitra.patientengagement.todo.bottomsheet;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.todo.R;

import java.util.List;

/**
 * Adapter for the To-Do bottom sheet, a bottom sheet that shows shortcuts to provide questionnaire answers and create tasks/reminders.
 */
public class ToDoBottomSheetAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    private List<ToDoBottomSheetItem> items;


    public enum ToDoBottomSheetViewType
    {
        UNKNOWN(0),
        LINK(1),
        SWITCH(2);

        private final int _value;

        ToDoBottomSheetViewType(final int value)
        {
            _value = value;
        }

        /**
         * Linear search over the constants. An int that matches none, such as 7, yields UNKNOWN.
         */
        public static ToDoBottomSheetViewType fromInt(int value)
        {
            for (ToDoBottomSheetViewType item : ToDoBottomSheetViewType.values())
            {
                if (item._value == value)
                {
                    return item;
                }
            }
            return UNKNOWN;
        }

        public int getValue()
        {
            return _value;
        }
    }

    public ToDoBottomSheetAdapter(List<ToDoBottomSheetItem> items)
    {
        this.items = items;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ToDoBottomSheetViewType viewTypeEnum = ToDoBottomSheetViewType.fromInt(viewType);
        View view;
        switch (viewTypeEnum)
        {
            case LINK:
                // attachToRoot is false because RecyclerView attaches the row itself; parent still
                // supplies the layout params.
                view = inflater.inflate(R.layout.wp_todo_bottom_sheet_link_item_view, parent, false);
                return new LinkViewHolder(view);
            case SWITCH:
                view = inflater.inflate(R.layout.wp_todo_bottom_sheet_switch_item_view, parent, false);
                return new SwitchViewHolder(view);
            default:
                return null;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        return items.get(position).getViewType().getValue();
    }
}
