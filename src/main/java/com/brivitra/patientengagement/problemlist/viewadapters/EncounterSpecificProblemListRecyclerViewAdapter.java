/*
 * Turns a list of encounter problems into a flat RecyclerView list of section header strings and
 * problem rows. setProblems splits the input into one principal problem and the other problems
 * sorted by name, then builds the items list that onBindViewHolder and getItemCount read.
 * getItemViewType does not look at items; it infers headers from position alone and relies on the
 * fixed layout setProblems builds, so the two must change together. Header rows get a
 * SectionHeaderViewHolder and problem rows get an EncounterSpecificProblemViewHolder, which wires
 * inline education when a problem is available.
 */
package com.brivitra.patientengagement.problemlist.viewadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.problemlist.R;
import com.brivitra.patientengagement.problemlist.viewholders.EncounterSpecificProblemViewHolder;
import com.brivitra.patientengagement.problemlist.viewholders.SectionHeaderViewHolder;
import com.brivitra.patientengagement.problemlist.viewholders.ProblemListViewHolder;
import com.brivitra.patientengagement.problemlist.models.EncounterSpecificProblem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EncounterSpecificProblemListRecyclerViewAdapter extends RecyclerView.Adapter<ProblemListViewHolder> {

    /**
     * Set by partitionProblems when a principal problem is found; getItemViewType and
     * onBindViewHolder use it to decide whether position 2 is a header.
     */
    private EncounterSpecificProblem principalProblem;
    private List<EncounterSpecificProblem> otherProblems;
    /**
     * Mixed list in which String entries are section headers and EncounterSpecificProblem entries
     * are rows. It starts empty so the item count works before setProblems fills it.
     */
    private List<Object> items = new ArrayList<>();

    private IComponentHost host;
    private Fragment fragment;
    private EncounterContext encounterContext;

    private final IPETheme theme;

    private enum SectionHeaderTextType {
        PRINCIPAL_PROBLEM, OTHER_PROBLEMS, ONLY_OTHER_PROBLEMS
    }

    public EncounterSpecificProblemListRecyclerViewAdapter(Context context, EncounterContext encounterContext, List<EncounterSpecificProblem> encounterSpecificProblems, final IPETheme theme, IComponentHost componentHost, Fragment fragment) {
        this.theme = theme;
        this.fragment = fragment;
        this.host = componentHost;
        this.encounterContext = encounterContext;
        setProblems(context, encounterSpecificProblems);
    }

    private enum EncounterSpecificProblemListViewType {
        /**
         * The int values are what RecyclerView receives as view types; fromInt maps them back and
         * throws for any other number.
         */
        SECTION_HEADER(1), PROBLEM_CARD_CELL(2);

        private final int value;

        EncounterSpecificProblemListViewType(int value) {
            this.value = value;
        }

        public static EncounterSpecificProblemListViewType fromInt(int i) {
            switch (i) {
                case 1: {
                    return SECTION_HEADER;
                }
                case 2: {
                    return PROBLEM_CARD_CELL;
                }
            }
            throw new IllegalArgumentException();
        }
    }

    /**
     * Chooses the header string for the section; for the principal section, when the encounter is
     * a proxy with a known patient, the patient's nickname is formatted into the string.
     */
    private String getSectionHeaderText(Context context, SectionHeaderTextType sectionHeaderTextType) {
        String str = "";
        switch (sectionHeaderTextType) {
            case PRINCIPAL_PROBLEM:
                if (encounterContext.isProxy() && encounterContext.getPatient() != null) {
                    str = StringUtils.getFormattedString(context, R.string.wp_problem_list_header_title_principal_problem_proxy, encounterContext.getPatient().getNickname());
                } else {
                    str = context.getString(R.string.wp_problem_list_header_title_principal_problem);
                }
                break;
            case OTHER_PROBLEMS:
                str = context.getString(R.string.wp_problem_list_header_title_other_problems);
                break;
            case ONLY_OTHER_PROBLEMS:
                str = context.getString(R.string.wp_problem_list_header_title_only_other_problems);
        }
        // The header is upper-cased except when resources exist and the core right-to-left flag is
        // true; with null resources it is upper-cased too.
        return (context.getResources() != null && context.getResources().getBoolean(com.brivitra.patientengagement.core.R.bool.wp_is_right_to_left)) ? str : str.toUpperCase();
    }

    //put principal problem in separate variable, the other problems in a sorted list
    private void partitionProblems(List<EncounterSpecificProblem> encounterSpecificProblems) {
        // A null list changes nothing, so the principal and other problems from an earlier call
        // stay in place.
        if (encounterSpecificProblems == null)
            return;

        List<EncounterSpecificProblem> problems = new ArrayList<>();
        for (EncounterSpecificProblem problem : encounterSpecificProblems) {
            if (problem.isPrincipal()) {
                // If several problems are marked principal, the last one in list order wins and
                // the others are left out of the rows.
                principalProblem = problem;
            } else {
                problems.add(problem);
            }
        }
        sortByName(problems);
        otherProblems = problems;
    }

    //sort alphabetically by name
    private void sortByName(List<EncounterSpecificProblem> problems) {
        Collections.sort(problems, new Comparator<EncounterSpecificProblem>() {
            @Override
            public int compare(EncounterSpecificProblem o1, EncounterSpecificProblem o2) {
                // Plain String.compareTo, so the order is case-sensitive: for the names apple and
                // Zebra, Zebra sorts first because uppercase letters come before lowercase in
                // UTF-16.
                return o1.getName().compareTo(o2.getName());
            }
        });
    }

    @Override
    public void onBindViewHolder(ProblemListViewHolder holder, int position) {
        // Guards the empty list, since items.get would throw for any position.
        if (items.isEmpty()) {
            return;
        }
        Object item = items.get(position);
        String text = "";
        if (item instanceof String) {
            text = (String) item;
        } else if (item instanceof EncounterSpecificProblem) {
            EncounterSpecificProblem problem = (EncounterSpecificProblem) item;
            text = problem.getName();
            // Education is bound only for available problems; headers never reach
            // bindInlineEducation.
            if (problem.isAvailable())
                holder.bindInlineEducation(problem, host, encounterContext, fragment);
        }
        holder.setProblemText(text);
        //the section header that follows the principal problem gets extra top padding
        if (position == 2 && principalProblem != null && holder instanceof SectionHeaderViewHolder) {
            ((SectionHeaderViewHolder) holder).applyDoublePadding();
        }
    }

    @Override
    public ProblemListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ProblemListViewHolder holder;
        if (EncounterSpecificProblemListViewType.fromInt(viewType) == EncounterSpecificProblemListViewType.SECTION_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_problemlist_encounterspecificproblem_sectionheader, parent, false);
            holder = new SectionHeaderViewHolder(view, this.theme, parent.getContext());
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_problemlist_encounterspecificproblem_cell, parent, false);
            holder = new EncounterSpecificProblemViewHolder(view);
        }
        return holder;
    }

    public void setProblems(Context context, List<EncounterSpecificProblem> encounterSpecificProblems) {
        // Without a context or an encounter context, the items list is left as it was.
        if (context != null && encounterContext != null) {
            partitionProblems(encounterSpecificProblems);
            // Worked example: a principal P with others B and A gives header, P, header, A, B, so
            // position 2 is the second header; with no principal, the same others give header, A,
            // B.
            items = new ArrayList<>();
            //principal problem section first if there is a principal problem
            //if there is no principal problem, it's just the Other problems section
            if (principalProblem != null) {
                items.add(getSectionHeaderText(context, SectionHeaderTextType.PRINCIPAL_PROBLEM));
                items.add(principalProblem);
                //if there are no other problems, there is nothing for the other problems section
                if (otherProblems != null && !otherProblems.isEmpty()) {
                    items.add(getSectionHeaderText(context, SectionHeaderTextType.OTHER_PROBLEMS));
                }
            } else if (otherProblems != null && !otherProblems.isEmpty()) {
                items.add(getSectionHeaderText(context, SectionHeaderTextType.ONLY_OTHER_PROBLEMS));
            }
            // This runs in every branch; an empty list adds no rows.
            if (otherProblems != null) {
                items.addAll(otherProblems);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        //there is always a section header in the first cell
        if (position == 0) {
            return EncounterSpecificProblemListViewType.SECTION_HEADER.value;
            //the third cell is only a section header if there is a principal problem section before it
            //otherwise the first cell (at position 0) is the start of the Other problems section
        } else if (position == 2 && principalProblem != null) {
            // Position 2 exists only when items holds at least three entries; with a principal
            // problem and no other problems, the list ends at position 1.
            return EncounterSpecificProblemListViewType.SECTION_HEADER.value;
        } else {
            return EncounterSpecificProblemListViewType.PROBLEM_CARD_CELL.value;
        }
    }

}
