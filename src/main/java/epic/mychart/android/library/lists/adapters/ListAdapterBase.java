package epic.mychart.android.library.lists.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.model.PEIndexRange;
import com.brivitra.patientengagement.core.mvvmObserver.IPEListEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEListObservable;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter made of rows of sections: each {@link IRowAdapter} gives a number of
 * list rows (for a section, an optional header row followed by one row per item) and binds them.
 * The adapter lays the sections one after another.
 */
public abstract class ListAdapterBase extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type of a section header that the section does not type itself; its view comes from
     * {@link #createSectionHeaderView(Context)}.
     */
    public static final int DEFAULT_SECTION_HEADER_VIEW_TYPE = Integer.MIN_VALUE + 1;

    /**
     * One part of the list. Positions passed in are relative to the part.
     */
    public interface IRowAdapter {
        int getRowCount();

        int getRowItemViewType(int position);

        /** Whether the row at position is the part's header row. */
        boolean isHeaderRow(int position);

        void bindViewHolder(RecyclerView.ViewHolder holder, int position);

        void setParentAdapter(ListAdapterBase adapter);
    }

    private final Context context;
    private final List<IRowAdapter> rows = new ArrayList<>();

    public ListAdapterBase(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Replaces all rows of the list.
     */
    public void setRows(List<? extends IRowAdapter> newRows) {
        // Detach the old sections first so their later list changes no longer refresh this
        // adapter.
        for (IRowAdapter row : rows) {
            row.setParentAdapter(null);
        }
        rows.clear();
        rows.addAll(newRows);
        for (IRowAdapter row : rows) {
            row.setParentAdapter(this);
        }
        // Every later row's position can shift, so the whole list is refreshed rather than a
        // range.
        notifyDataSetChanged();
    }

    protected abstract View createSectionHeaderView(Context context);

    protected abstract void bindSectionHeaderView(int position, View parent);

    @Override
    public int getItemCount() {
        int count = 0;
        for (IRowAdapter row : rows) {
            count += row.getRowCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Walks the sections, turning the list position into one relative to each section. With
        // sections of 3 and 4 rows, position 5 is row 2 of the second section.
        for (IRowAdapter row : rows) {
            int size = row.getRowCount();
            if (position < size) {
                return row.getRowItemViewType(position);
            }
            position -= size;
        }
        // Only reached for a position at or past getItemCount().
        return RecyclerView.INVALID_TYPE;
    }

    /**
     * Makes the views of untyped section headers; subclasses make every other view type and call
     * this for {@link #DEFAULT_SECTION_HEADER_VIEW_TYPE}.
     */
    protected RecyclerView.ViewHolder createDefaultSectionHeaderViewHolder(ViewGroup parent) {
        View header = createSectionHeaderView(parent.getContext());
        header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(header) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The absolute position is kept for bindSectionHeaderView, because position becomes
        // relative to the section in the loop.
        int listPosition = position;
        for (IRowAdapter row : rows) {
            int size = row.getRowCount();
            if (position < size) {
                // A header row is bound twice: first by the list's header binding, then by the
                // section's own bindViewHolder.
                if (row.isHeaderRow(position)) {
                    bindSectionHeaderView(listPosition, holder.itemView);
                }
                row.bindViewHolder(holder, position);
                return;
            }
            position -= size;
        }
    }

    /**
     * A section: an optional header row and one row per element of an observable list. Changes to
     * the list refresh the parent adapter.
     */
    public abstract static class SectionAdapterBase<T> implements IRowAdapter {
        private PEListObservable<T> items;
        private ListAdapterBase parentAdapter;

        public SectionAdapterBase(PEListObservable<T> items) {
            setItems(items);
        }

        /**
         * Shows the elements of another list; the previous list is no longer observed.
         */
        public void setItems(PEListObservable<T> newItems) {
            // Stop observing the old list so its events no longer refresh this section.
            if (items != null) {
                items.removeObserver(this);
            }
            items = newItems;
            if (items != null) {
                // Every kind of change refreshes the whole list; the ranges given are not used.
                items.subscribe(this, new IPEListEventListener<SectionAdapterBase<T>, T>() {
                    @Override
                    public void onListReset(SectionAdapterBase<T> observer, List<T> oldItems, List<T> newItems) {
                        observer.notifyChanged();
                    }

                    @Override
                    public void onItemsInserted(SectionAdapterBase<T> observer, List<T> oldItems, List<T> newItems, PEIndexRange insertedRange) {
                        observer.notifyChanged();
                    }

                    @Override
                    public void onItemsRemoved(SectionAdapterBase<T> observer, List<T> oldItems, List<T> newItems, PEIndexRange removedRange) {
                        observer.notifyChanged();
                    }

                    @Override
                    public void onItemsReplaced(SectionAdapterBase<T> observer, List<T> oldItems, List<T> newItems, PEIndexRange oldRange, PEIndexRange newRange) {
                        observer.notifyChanged();
                    }
                });
            }
            // When called from the constructor there is no parent adapter yet, so nothing is
            // refreshed.
            notifyChanged();
        }

        public PEListObservable<T> getItems() {
            return items;
        }

        /**
         * Redraws the whole list this section is part of.
         */
        public void notifyChanged() {
            if (parentAdapter != null) {
                parentAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void setParentAdapter(ListAdapterBase adapter) {
            parentAdapter = adapter;
        }

        public boolean shouldShowHeader() {
            return true;
        }

        public int getHeaderViewType() {
            return DEFAULT_SECTION_HEADER_VIEW_TYPE;
        }

        /** Binds a header view made by the list's createSectionHeaderView. */
        public void bindHeaderView(View parent) {
        }

        public void bindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            bindHeaderView(holder.itemView);
        }

        public abstract int getRowViewType(int position, T item);

        public abstract void bindRowViewHolder(RecyclerView.ViewHolder holder, int position, T item);

        private int itemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public int getRowCount() {
            int count = itemCount();
            // An empty section shows no header either.
            if (count == 0) {
                return 0;
            }
            // E.g. 3 items with a header make 4 rows; without a header they make 3.
            return shouldShowHeader() ? count + 1 : count;
        }

        @Override
        public boolean isHeaderRow(int position) {
            return shouldShowHeader() && position == 0;
        }

        @Override
        public int getRowItemViewType(int position) {
            if (isHeaderRow(position)) {
                return getHeaderViewType();
            }
            // The header takes row 0, so with a header, row 1 shows item 0.
            int index = shouldShowHeader() ? position - 1 : position;
            // Rows only exist when items is non-null and non-empty, because getRowCount is 0
            // otherwise.
            return getRowViewType(index, items.get(index));
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (isHeaderRow(position)) {
                bindHeaderViewHolder(holder);
                return;
            }
            int index = shouldShowHeader() ? position - 1 : position;
            bindRowViewHolder(holder, index, items.get(index));
        }
    }
}
