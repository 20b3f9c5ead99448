/*
 * Turns a list of titles into RecyclerView rows and binds each row to a holder class chosen by
 * cell type. setTitles rebuilds a flat row list, sorted newest first by display date, and then
 * refreshes the whole view. With headers on, titles split into an in-progress section and a
 * complete section, each led by a header row and each sorted; without headers, every title uses
 * the incomplete cell. getItemViewType, onCreateViewHolder and onBindViewHolder all agree through
 * the CellType int values.
 */
package com.brivitra.patientengagement.education.titles;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.education.R;
import com.brivitra.patientengagement.education.model.EducationTitle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class EducationTitlesRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnTitleClickListener {
        void onTitleClick(EducationTitle title);
    }

    /**
     * Each value's int is the RecyclerView view type; fromInt maps it back and turns any other int
     * into UNKNOWN.
     */
    private enum CellType {
        INCOMPLETE_TITLES_HEADER(0),
        INCOMPLETE_TITLE(1),
        COMPLETE_TITLES_HEADER(2),
        COMPLETE_TITLE(3),
        UNKNOWN(-1);

        private final int value;
        CellType(int value) {
            this.value = value;
        }

        static CellType fromInt(int n) {
            switch (n) {
                case 0:
                    return INCOMPLETE_TITLES_HEADER;
                case 1:
                    return INCOMPLETE_TITLE;
                case 2:
                    return COMPLETE_TITLES_HEADER;
                case 3:
                    return COMPLETE_TITLE;
            }
            return UNKNOWN;
        }
    }

    /**
     * One visible row; header rows carry a null title.
     */
    private class RowItem {
        private EducationTitle title;
        private CellType cellType;

        RowItem(CellType cellType, EducationTitle title) {
            this.cellType = cellType;
            this.title = title;
        }

        EducationTitle getTitle() {
            return title;
        }
        CellType getCellType() {
            return cellType;
        }
    }

    private class TitleComparator implements Comparator<EducationTitle> {

        @Override
        public int compare(EducationTitle title1, EducationTitle title2) {
            // Missing dates become the earliest possible date, so those titles sort last.
            Date date1 = title1.getDisplayDate();
            Date date2 = title2.getDisplayDate();

            if (date1 == null) {
                date1 = new Date(Long.MIN_VALUE);
            }
            if (date2 == null) {
                date2 = new Date(Long.MIN_VALUE);
            }
            // The arguments are swapped to sort in descending order, so a title completed
            // yesterday lands before one assigned last week.
            return date2.compareTo(date1);
        }
    }

    private final OnTitleClickListener clickListener;
    private List<EducationTitle> titles;
    /**
     * Rebuilt from scratch on each setTitles call; positions in this list are the adapter
     * positions.
     */
    private List<RowItem> rows = new ArrayList<>();
    private final IPETheme theme;

    EducationTitlesRecyclerViewAdapter(OnTitleClickListener listener, IPETheme theme) {
        this.clickListener = listener;
        this.theme = theme;
    }

    private void buildRows(boolean sortByStatus) {
        // Clearing first means a null or empty title list leaves no rows at all.
        rows.clear();
        if (titles == null || titles.size() == 0) {
            return;
        }

        if (sortByStatus) {
            ArrayList<EducationTitle> complete = new ArrayList<>();
            ArrayList<EducationTitle> incomplete = new ArrayList<>();
            for (EducationTitle title : titles) {
                if (title.isComplete()) {
                    complete.add(title);
                } else {
                    incomplete.add(title);
                }
            }

            Comparator<EducationTitle> comparator = new TitleComparator();
            Collections.sort(complete, comparator);
            Collections.sort(incomplete, comparator);

            // A header appears only for a non-empty section, so three titles with one complete
            // give five rows: a header, two titles, a header and one title.
            if (incomplete.size() > 0) {
                rows.add(new RowItem(CellType.INCOMPLETE_TITLES_HEADER, null));
                for (EducationTitle title : incomplete) {
                    rows.add(new RowItem(CellType.INCOMPLETE_TITLE, title));
                }
            }

            if (complete.size() > 0) {
                rows.add(new RowItem(CellType.COMPLETE_TITLES_HEADER, null));
                for (EducationTitle title : complete) {
                    rows.add(new RowItem(CellType.COMPLETE_TITLE, title));
                }
            }
        } else {
            // Sorts the given list in place, and every row uses the incomplete cell, so complete
            // titles are drawn by EducationTitleViewHolder too.
            Collections.sort(titles, new TitleComparator());
            for (EducationTitle title : titles) {
                rows.add(new RowItem(CellType.INCOMPLETE_TITLE, title));
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Positions past the end bind nothing.
        if (rows != null && rows.size() > position) {
            RowItem item = rows.get(position);
            // Each cast relies on onCreateViewHolder having built the holder class for this row's
            // cell type.
            switch (item.getCellType()) {
                case COMPLETE_TITLES_HEADER:
                    ((TitleHeaderViewHolder)viewHolder)
                            .bindTextResId(R.string.wp_education_titles_section_header_Complete);
                    break;
                case INCOMPLETE_TITLES_HEADER:
                    ((TitleHeaderViewHolder)viewHolder)
                            .bindTextResId(R.string.wp_education_titles_section_header_InProgress);
                    break;
                case COMPLETE_TITLE:
                    ((CompletedTitleViewHolder)viewHolder).bind(item.getTitle(), clickListener);
                    break;
                case INCOMPLETE_TITLE:
                    ((EducationTitleViewHolder)viewHolder).bind(item.getTitle(), clickListener);
                    break;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        // UNKNOWN and INCOMPLETE_TITLE both fall through to the default incomplete row layout.
        CellType cellType = CellType.fromInt(type);
        View view;
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        switch (cellType) {
            case COMPLETE_TITLES_HEADER:
            case INCOMPLETE_TITLES_HEADER:
                // The header layout's root view is used directly as the TextView.
                view = inflater.inflate(R.layout.wp_education_titles_sectionheader, viewGroup, false);
                return new TitleHeaderViewHolder((TextView)view, theme);
            case COMPLETE_TITLE:
                view = inflater.inflate(R.layout.wp_education_titles_completetitle, viewGroup, false);
                return new CompletedTitleViewHolder(view, theme);
            default:
                view = inflater.inflate(R.layout.wp_education_titles_incompletetitle, viewGroup, false);
                return new EducationTitleViewHolder(view);
        }
    }

    /**
     * showHeaders is passed to buildRows as its sort-by-status switch.
     */
    void setTitles(List<EducationTitle> items, boolean showHeaders) {
        this.titles = items;
        buildRows(showHeaders);
        // Notifies a full data set change, since rows can move between sections.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return rows == null ? 0 : rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Out-of-range positions report -1, which fromInt maps to UNKNOWN.
        if (rows != null && rows.size() > position) {
            return rows.get(position).getCellType().value;
        }
        return -1;
    }
}
