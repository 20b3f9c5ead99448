/*
 * Owns the bottom sheet's rows and keeps its open/closed state in step with the fragment back
 * stack. The constructor builds one item per Identifier, sorts them and shares the list with an
 * adapter. bind must run before expand, collapse or the state queries, because it sets up the
 * BottomSheetBehavior, scrim and RecyclerView they use. expand pushes a named back stack entry so
 * that navigation can close the sheet. onBackStackChanged, the behavior callback and
 * dismissIfShown then pop that entry or collapse the sheet so both agree.
 */
package com.brivitra.patientengagement.todo.bottomsheet;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.bottomsheet.ToDoBottomSheetItem.Identifier;
import com.brivitra.patientengagement.todo.models.QuestionnaireSeries;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Controller for the To-Do bottom sheet, a bottom sheet that shows shortcuts to provide questionnaire answers and create tasks/reminders.
 */
public class ToDoBottomSheetController implements FragmentManager.OnBackStackChangedListener
{
    /**
     * Null until bind runs; every state query and state change dereferences it.
     */
    private BottomSheetBehavior<LinearLayout> bottomSheetBehavior;
    private List<ToDoBottomSheetItem> items;
    private RecyclerView recyclerView;

    private Context context;

    private ToDoBottomSheetListener actionListener;
    private FragmentManager fragmentManager;
    private BottomSheetDismissListener dismissListener;

    private View scrimView;
    /**
     * True when the last back stack change left the sheet's entry on top. The next change of any
     * kind is then taken as the sheet being dismissed and leads to collapse.
     */
    private boolean pendingCollapse = false;

    private AccessibilityManager accessibilityManager;

    private ToDoBottomSheetAdapter adapter;

    /**
     * Constructor for creating a ToDoBottomSheetController.
     * @param itemIds The item identifiers for the bottom sheet.
     * @param context The context.
     * @param fragmentManager The FragmentManager.
     * @param actionListener The listener for bottom sheet events.
     */
    public ToDoBottomSheetController(List<Identifier> itemIds, Context context, FragmentManager fragmentManager, ToDoBottomSheetListener actionListener)
    {
        accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        this.context = context;
        this.actionListener = actionListener;
        this.fragmentManager = fragmentManager;
        this.items = new ArrayList<>();
        // Duplicate ids are not filtered here, unlike in addItem, so a repeated id gives two rows.
        for (Identifier itemId : itemIds)
        {
            this.items.add(createItem(itemId));
        }
        // Sorting by Identifier number makes row order independent of itemIds. For
        // [SHOW_FINISHED_TASKS, CREATE_TASK] the create task row (3) comes before the switch (6).
        Collections.sort(this.items);
        // The adapter keeps this same list, so addItem's in-place changes reach it after
        // notifyDataSetChanged.
        this.adapter = new ToDoBottomSheetAdapter(items);
    }

    private boolean hasItem(Identifier itemId) {
        for (ToDoBottomSheetItem item : items) {
            if (item.getIdentifier() == itemId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the row for one Identifier, reading its icon and texts from the context's resources.
     * Each link row first calls dismissIfShown to remove the sheet's back stack entry, then
     * reports the tap to actionListener.
     */
    private ToDoBottomSheetItem createItem(Identifier itemId)
    {
        switch(itemId) {
            case ANSWER_QUESTIONNAIRE:
                return new LinkItem(itemId,
                        context.getDrawable(R.drawable.wp_icon_questionnaire),
                        context.getResources().getString(R.string.wp_todo_bottom_sheet_answer_questionnaire_header_text),
                        context.getResources().getString(R.string.wp_todo_bottom_sheet_answer_questionnaire_helper_text),
                        view -> {
                            dismissIfShown();
                            actionListener.onQuestionnaireClicked(QuestionnaireSeries.PersistentQuestionnaireSeriesType.GENERAL);
                        });
            case RECORD_SYMPTOM:
                return new LinkItem(itemId,
                        context.getDrawable(R.drawable.wp_icon_doctorwithpencil),
                        context.getResources().getString(R.string.wp_todo_bottom_sheet_record_symptom_header_text),
                        context.getResources().getString(R.string.wp_todo_bottom_sheet_record_symptom_helper_text),
                        view -> {
                            dismissIfShown();
                            actionListener.onQuestionnaireClicked(QuestionnaireSeries.PersistentQuestionnaireSeriesType.SYMPTOM_CHECK_IN);
                        });
            case CREATE_TASK:
                return new LinkItem(itemId,
                        context.getDrawable(R.drawable.wp_icon_plus),
                        context.getResources().getString(R.string.wp_todo_patientcreatedtask_create),
                        context.getResources().getString(R.string.wp_todo_bottomsheet_create_task_helper_text),
                        view -> {
                            dismissIfShown();
                            actionListener.onCreateTaskClicked();
                        });
            case MANAGE_CREATED_TASKS:
                return new LinkItem(itemId,
                        context.getDrawable(R.drawable.wp_icon_pct),
                        context.getResources().getString(R.string.wp_manage_todo_reminders_label_patientcreatedtasks),
                        context.getResources().getString(R.string.wp_manage_todo_reminders_section_footer_patientcreatedtasks),
                        view -> {
                            dismissIfShown();
                            actionListener.onManageCreatedTasksClicked();
                        });
            case MANAGE_REMINDERS:
                return new LinkItem(itemId,
                        context.getDrawable(R.drawable.wp_icon_clock),
                        context.getResources().getString(R.string.wp_todo_manage_reminders),
                        context.getResources().getString(R.string.wp_todo_bottomsheet_manage_reminders_helper_text),
                        view -> {
                            dismissIfShown();
                            actionListener.onManageRemindersClicked();
                        });
            case SHOW_FINISHED_TASKS:
                // The switch's starting state is read from the listener once, when the item is
                // created. Later toggles are reported through onShowFinishedTasksChanged.
                return new SwitchItem(itemId,
                        context.getDrawable(R.drawable.wp_checkmark),
                        context.getResources().getString(R.string.wp_todo_bottomsheet_show_finished_tasks_header_text),
                        context.getResources().getString(R.string.wp_todo_bottomsheet_show_finished_tasks_helper_text),
                        actionListener.isShowFinishedTasks(),
                        checked -> actionListener.onShowFinishedTasksChanged(checked));
            // Each of the six Identifier constants has a case, so no current constant reaches this
            // branch.
            default:
                throw new IllegalArgumentException("The itemId provided is not supported: " + itemId);
        }
    }

    private ToDoBottomSheetItem findItem(Identifier identifier)
    {
        for (ToDoBottomSheetItem item : items)
        {
            if (item.getIdentifier() == identifier)
            {
                return item;
            }
        }
        return null;
    }

    /**
     * Checks only the topmost entry, so it returns false once another entry has been pushed above
     * the sheet's. A null FragmentManager also gives false.
     */
    private boolean isSheetOnBackStack()
    {
        boolean isSheetOnBackStack = false;
        if (fragmentManager != null)
        {
            int count = fragmentManager.getBackStackEntryCount();
            if (count > 0)
            {
                FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(count - 1);
                String name = entry.getName();
                // Must match the name expand gives its back stack entry.
                if (name != null && name.equals("Todo.more.ToDoBottomSheet"))
                {
                    isSheetOnBackStack = true;
                }
            }
        }
        return isSheetOnBackStack;
    }

    /**
     * Pops the sheet's back stack entry if it is on top. It does nothing once the FragmentManager
     * has saved state, because popping then throws an IllegalStateException. registerListener
     * retries the pop later if pendingCollapse is still set and the sheet is closed.
     */
    private void dismissIfShown()
    {
        if (fragmentManager == null || fragmentManager.isStateSaved())
        {
            return;
        }
        if (isSheetOnBackStack())
        {
            fragmentManager.popBackStack();
        }
    }

    /**
     * Set whether or not the show finished tasks switch is checked
     * @param checked The new checked value.
     */
    public void setFinishedTasksChecked(boolean checked)
    {
        ToDoBottomSheetItem item = findItem(Identifier.SHOW_FINISHED_TASKS);
        if (item != null)
        {
            // The cast holds because SHOW_FINISHED_TASKS is always built as a SwitchItem, and such
            // rows get a SwitchViewHolder. Only a row that is currently laid out is updated;
            // without a holder nothing changes, and the SwitchItem keeps its creation value. The
            // holder's change listener stays attached, so a changed value is also passed to
            // onShowFinishedTasksChanged.
            SwitchViewHolder holder = (SwitchViewHolder)recyclerView.findViewHolderForAdapterPosition(items.indexOf(item));
            if (holder != null)
            {
                holder.setChecked(checked);
            }
        }
    }

    /**
     * A two-step handshake with expand. The change caused by expand's commit finds the sheet's
     * entry on top and sets pendingCollapse. The next change, such as a back press popping that
     * entry, collapses the sheet and clears the flag. Pushing another entry above the sheet's also
     * counts as a change. Example: expand, then back; the first call sets the flag true, the
     * second collapses the expanded sheet and resets it to false.
     */
    @Override
    public void onBackStackChanged() {
        if (pendingCollapse) {
            collapse();
            pendingCollapse = false;
        } else {
            pendingCollapse = isSheetOnBackStack();
        }
    }

    /**
     * Add an item to the bottom sheet.
     * @param identifier The new item identifier.
     */
    public void addItem(Identifier identifier) {
        // An identifier already present is ignored, so each id appears once. Otherwise the new row
        // is placed by Identifier order and the whole list is redrawn.
        if (!hasItem(identifier)) {
            items.add(createItem(identifier));
            Collections.sort(items);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Collapse the bottom sheet.
     */
    public void collapse() {
        // Acts only on an expanded sheet, so calls made while it is collapsed, hidden, dragging or
        // settling do nothing.
        if (!isExpanded()) {
            return;
        }
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Expand the bottom sheet.
     */
    public void expand() {
        // Opens only from the collapsed or hidden state, so a second expand while the sheet is
        // open does not push a second back stack entry.
        if (!isHidden()) {
            return;
        }
        scrimView.setVisibility(View.VISIBLE);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        if (fragmentManager != null) {
            // The transaction holds no operations. Its only effect is a named back stack entry, so
            // a back press pops that entry and fires onBackStackChanged. The commit is applied
            // later, so that callback arrives after expand returns.
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.addToBackStack("Todo.more.ToDoBottomSheet");
            ft.commit();
        }
    }

    /**
     * Binds to the view for the bottom sheet.
     * @param view The view to bind to.
     */
    public void bind(View view) {
        // Must run before any other state method. The view must contain the sheet, scrim and list
        // ids.
        bottomSheetBehavior = BottomSheetBehavior.from(view.findViewById(R.id.wp_todo_bottom_sheet));
        bottomSheetBehavior.addBottomSheetCallback(new ScrimBottomSheetCallback());

        scrimView = view.findViewById(R.id.wp_todo_bottom_sheet_scrim);
        // Starts transparent to match the closed sheet; onSlide raises the alpha as the sheet
        // opens.
        scrimView.setAlpha(0.0f);
        scrimView.setOnClickListener(view1 -> collapse());

        recyclerView = view.findViewById(R.id.wp_todo_bottom_sheet_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
    }

    /**
     * Returns true if the bottom sheet is hidden.
     * @return True if hidden or collapsed.
     */
    public boolean isHidden() {
        // Collapsed counts as hidden here, so expand and registerListener treat a collapsed sheet
        // as closed.
        return bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED
                || bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN;
    }

    /**
     * Returns true if the bottom sheet is expanded.
     * @return True if expanded.
     */
    public boolean isExpanded() {
        return bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    /**
     * Registers to listen for events.
     */
    public void registerListener() {
        // Catches up on a pop that dismissIfShown skipped while state was saved. If the sheet's
        // entry was last seen on top and the sheet is closed, the stale entry is popped now.
        if (fragmentManager != null) {
            fragmentManager.addOnBackStackChangedListener(this);
            if (pendingCollapse && isHidden()) {
                dismissIfShown();
            }
        }
    }

    /**
     * Unregisters from listening to events.
     */
    public void unregisterListener() {
        if (fragmentManager != null) {
            fragmentManager.removeOnBackStackChangedListener(this);
        }
        // Collapsing leads the behavior callback to try popping the sheet's entry. If state is
        // already saved, that pop is skipped and left to registerListener.
        collapse();
    }

    /**
     * Causes Android to announce the bottom sheet items for accessibility
     */
    public void announceAccessibilityFocus()
    {
        // Moves accessibility focus to the first laid-out row, so a screen reader starts reading
        // from the sheet's items.
        if (accessibilityManager != null && accessibilityManager.isEnabled())
        {
            View firstChild = recyclerView.getChildAt(0);
            int action = AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId();
            firstChild.performAccessibilityAction(action, null);
        }
    }

    /**
     * Set the listener for when the bottom sheet is dismissed
     * @param listener The listener
     */
    public void setDismissListener(BottomSheetDismissListener listener)
    {
        this.dismissListener = listener;
    }

    /**
     * Listener for when the bottom sheet is dismissed
     */
    public interface BottomSheetDismissListener
    {
        void onDismissed();
    }

    /**
     * Listener for bottom sheet item events.
     */
    public interface ToDoBottomSheetListener {
        void onQuestionnaireClicked(QuestionnaireSeries.PersistentQuestionnaireSeriesType questionnaireType);
        void onManageCreatedTasksClicked();
        void onCreateTaskClicked();
        void onManageRemindersClicked();
        void onShowFinishedTasksChanged(boolean checked);
        boolean isShowFinishedTasks();
    }

    /**
     * Keeps the scrim and back stack in line with the sheet. On reaching COLLAPSED or HIDDEN, from
     * a drag or a collapse call, it hides the scrim, pops the sheet's entry if it is still on top
     * and notifies dismissListener.
     */
    private class ScrimBottomSheetCallback extends BottomSheetBehavior.BottomSheetCallback {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_COLLAPSED || newState == BottomSheetBehavior.STATE_HIDDEN) {
                scrimView.setVisibility(View.GONE);
                dismissIfShown();

                if (dismissListener != null)
                {
                    dismissListener.onDismissed();
                }
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
            // slideOffset goes from 0 when collapsed to 1 when expanded, so the scrim's alpha
            // tracks how far open the sheet is; halfway open gives 0.5.
            scrimView.setAlpha(slideOffset);
        }
    }


}
