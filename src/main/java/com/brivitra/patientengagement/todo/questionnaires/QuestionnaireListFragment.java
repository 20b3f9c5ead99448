package com.brivitra.patientengagement.todo.questionnaires;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.QuestionnaireSeries;
import com.brivitra.patientengagement.todo.models.QuestionnaireTaskCollection;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.tasks.ToDoHostFragment;

import java.util.ArrayList;
import java.util.List;

public class QuestionnaireListFragment extends Fragment implements QuestionnaireListAdapter.ItemClickListener{

    /**
     * These are the Bundle keys shared by newInstance, which writes the arguments, and onCreate,
     * which reads them back.
     */
    private static final String ARG_PATIENT_CONTEXT = "ARG_PATIENT_CONTEXT";
    private static final String ARG_PERSISTENT_QUESTIONNAIRE_TYPE = "ARG_PERSISTENT_QUESTIONNAIRE_TYPE";

    /**
     * Creates a new instance of {@link QuestionnaireListFragment}.
     * @param patientContext Patient context.
     * @param persistentType Indicates the type of questionnaires to be displayed.
     * @return Questionnaire list fragment.
     */
    public static QuestionnaireListFragment newInstance(PatientContext patientContext, QuestionnaireSeries.PersistentQuestionnaireSeriesType persistentType){
        QuestionnaireListFragment fragment = new QuestionnaireListFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PATIENT_CONTEXT, patientContext);
        args.putSerializable(ARG_PERSISTENT_QUESTIONNAIRE_TYPE, persistentType);
        fragment.setArguments(args);
        return fragment;
    }

    private PatientContext patientContext;
    private QuestionnaireSeries.PersistentQuestionnaireSeriesType seriesType;
    private List<Task> tasks;
    private QuestionnaireListAdapter adapter;
    private QuestionnaireHost host;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The title is set only when both the activity and the context are present.
        Activity activity = getActivity();
        Context context = getContext();
        if (activity != null && context != null) {
            activity.setTitle(context.getString(R.string.wp_todo_questionnaires_list_activity_title));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The lookup succeeds only if a fragment was added under this exact tag. Any fragment
        // found under the tag that does not implement QuestionnaireHost makes attach throw.
        FragmentManager fragmentManager = getFragmentManager();
        if(fragmentManager != null){
            Fragment fragment = fragmentManager.findFragmentByTag("ToDo.tasks.ToDoHostFragment");
            if(fragment instanceof QuestionnaireHost){
                host = (QuestionnaireHost)fragment;
            }
            else{
                throw new IllegalArgumentException(ToDoHostFragment.class.getName() + " must implement " + QuestionnaireHost.class.getName());
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null){
            patientContext = getArguments().getParcelable(ARG_PATIENT_CONTEXT);
            seriesType = (QuestionnaireSeries.PersistentQuestionnaireSeriesType) getArguments().getSerializable(ARG_PERSISTENT_QUESTIONNAIRE_TYPE);
        }
        // This line needs host to be set already. The fragment lifecycle runs onAttach before
        // onCreate.
        tasks = host.getQuestionnaireTaskCollection().getTasksOfType(seriesType);
        List<String> titles = new ArrayList<>();
        // The titles are built in task order, so adapter position i names tasks.get(i).
        for(Task task : tasks){
            titles.add(task.getTitle());
        }
        adapter = new QuestionnaireListAdapter(titles, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wp_todo_questionnaires_list_fragment, container, false);

        Context context = getContext();
        RecyclerView recyclerView = rootView.findViewById(R.id.wp_todo_questionnaires_list_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        // The divider needs a Context, so it is added only when getContext() returned one.
        if(context != null) {
            recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        }

        TextView emptyText = rootView.findViewById(R.id.wp_todo_questionnaires_list_empty_text);
        // Nothing here hides the empty text. It is only made visible when no task matched, because
        // tasks is fixed once in onCreate.
        if(tasks.size() == 0){
            emptyText.setVisibility(View.VISIBLE);
        }

        // Branded background and tint colors are applied only when the patient context has an
        // organization. Otherwise the layout's own colors stay.
        if(patientContext.getOrganization() != null) {
            IPETheme theme = patientContext.getOrganization().getTheme();
            rootView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            emptyText.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }

        return rootView;
    }

    @Override
    public void onItemClick(int position) {
        // The position from the holder is used directly as an index into tasks, which works
        // because titles and tasks share order.
        host.onTaskSelected(tasks.get(position));

        FragmentManager fragmentManager = getFragmentManager();
        if(fragmentManager != null){
            // After the selection is handed off, the latest back stack entry is popped
            // immediately.
            fragmentManager.popBackStackImmediate();
        }
    }

    /**
     * The host must supply the task collection that onCreate reads, and it receives the selected
     * task in onItemClick.
     */
    public interface QuestionnaireHost{
        QuestionnaireTaskCollection getQuestionnaireTaskCollection();
        void onTaskSelected(Task task);
    }
}
