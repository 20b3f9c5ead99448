/*
 * Supplies a RecyclerView with a flat list of mixed items. Position 0 holds an information header
 * string, followed for each day by a date header string and that day's changes. updateChanges
 * rebuilds the list from a response, inserting a date header whenever the day changes between
 * consecutive changes. getItemViewType maps each position to a view type, onCreateViewHolder
 * builds the matching holder, and onBindViewHolder binds it and forwards clicks on change rows to
 * the registered listener.
 */
package com.brivitra.patientengagement.todo.changes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.ToDoChange;
import com.brivitra.patientengagement.todo.models.response.ToDoChangesResponse;
import com.brivitra.patientengagement.todo.tasks.DateItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Adapter for To-Do changes.
 */
public class ToDoChangesAdapter extends RecyclerView.Adapter<ChangeViewHolder> {

    private List<Object> items;
    private ChangeClickListener clickListener;
    private PatientContext patientContext;

    /**
     * The int values are what getItemViewType returns and onCreateViewHolder receives.
     */
    public enum ToDoChangeViewType {
        UNKNOWN(0),
        INFORMATION_HEADER(1),
        HEADER(2),
        TO_DO_CHANGE_ITEM(3);

        private final int value;

        ToDoChangeViewType(int value) {
            this.value = value;
        }

        /**
         * Scans every constant for a matching value. Any unmatched int, such as 7, yields UNKNOWN.
         */
        public static ToDoChangeViewType fromInt(int value) {
            for (ToDoChangeViewType viewType : values()) {
                if (viewType.getValue() == value) {
                    return viewType;
                }
            }

            return UNKNOWN;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The information header is added here so that position 0 exists even before updateChanges
     * runs.
     */
    public ToDoChangesAdapter(@NonNull Context context, PatientContext patientContext) {
        this.patientContext = patientContext;
        items = new ArrayList<>();
        items.add(context.getResources().getString(R.string.wp_todo_changes_header));
    }

    interface ChangeClickListener {
        void onChangeClick(ToDoChange change);
    }

    @Override
    public void onBindViewHolder(ChangeViewHolder holder, final int position) {
        holder.bind(items.get(position));
        // A new listener is set on every bind. It captures the bound position and reads the item
        // at that position when clicked.
        holder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (items.get(position) instanceof ToDoChange) {
                    if (clickListener != null) {
                        ToDoChange toDoChange = (ToDoChange) items.get(position);
                        clickListener.onChangeClick(toDoChange);
                        // The row is rebound after the listener runs, so it redraws from the
                        // item's current state.
                        notifyItemChanged(position);
                    }
                }
            }
        });
    }

    @Override
    public ChangeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ChangeViewHolder holder = null;

        // An int with no matching type becomes UNKNOWN, which falls through the switch.
        ToDoChangeViewType toDoChangeViewType = ToDoChangeViewType.fromInt(viewType);
        View view;
        switch (toDoChangeViewType) {
            case TO_DO_CHANGE_ITEM:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_todo_change_item, parent, false);
                holder = new ToDoChangeViewHolder(view, patientContext);
                break;
            case HEADER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_todo_day_header, parent, false);
                holder = new HeaderViewHolder(view, patientContext);
                break;
            case INFORMATION_HEADER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_todo_changes_info_header, parent, false);
                holder = new InfoHeaderViewHolder(view);
                break;
            // No layout is inflated for UNKNOWN, so holder stays null.
            case UNKNOWN:
                break;
        }
        return holder;
    }

    public void updateChanges(Context context, @Nullable ToDoChangesResponse changesResponse) {
        if (context == null) {
            return;
        }

        // A fresh list replaces the old one, again starting with the information header, so
        // repeated calls never pile up items.
        items = new ArrayList<>();
        items.add(context.getResources().getString(R.string.wp_todo_changes_header));

        Date previousDate = null;
        if (changesResponse != null && changesResponse.getToDoChanges() != null) {
            for (int i = 0; i < changesResponse.getToDoChanges().size(); i++) {
                // A date header goes before the first change and before each change on a different
                // day from the last header. For changes on day A, day A and day B, the items
                // become info header, A, change, change, B, change.
                if (previousDate == null || !DateUtil.isSameDay(previousDate, changesResponse.getToDoChanges().get(i).getChangeInstant())) {
                    previousDate = DateUtil.toDate(changesResponse.getToDoChanges().get(i).getChangeInstant());
                    String dateString = DateItem.formatDate(context, previousDate);
                    items.add(dateString);
                }
                items.add(changesResponse.getToDoChanges().get(i));
            }
        }
        // Header positions can all shift, so the whole list is redrawn.
        notifyDataSetChanged();
    }

    public void setClickListener(@NonNull ChangeClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        // Counts the information header, each date header and each change.
        return items == null ? 1 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is also a String, so it is checked first to get the information header layout
        // rather than a date header.
        if (position == 0) {
            return ToDoChangeViewType.INFORMATION_HEADER.value;
        } else if (items.get(position) instanceof String) {
            return ToDoChangeViewType.HEADER.value;
        } else if (items.get(position) instanceof ToDoChange) {
            return ToDoChangeViewType.TO_DO_CHANGE_ITEM.value;
        }

        // Any other item falls back to the base adapter's type, 0, which maps to UNKNOWN.
        return super.getItemViewType(position);
    }
}
