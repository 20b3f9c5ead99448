/*
 * Shows the patient's flowsheets in a RecyclerView. It fetches them through
 * FlowsheetTasks.getFlowsheets the first time its view is created and reuses the kept list when
 * the view is recreated. The list is shared with the adapter and filled in place. showContent
 * hides the loading view, refreshes the adapter and shows the empty text when the list is empty.
 * Destroying the view cancels a running load, and failures are passed to onWebServiceTaskFailed.
 */
package epic.mychart.android.library.trackmyhealth;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.googlefit.GoogleFitInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The list of the patient's flowsheets, loaded from the server when the screen is shown. Tapping a
 * flowsheet opens its detail.
 */
public class FlowsheetListFragment extends MyChartFragment {

    /**
     * The screen that hosts the list and shows a flowsheet's detail in its place.
     */
    public interface Navigator {
        void openFlowsheet(Flowsheet flowsheet,
                           GoogleFitInfo googleFitInfo,
                           HashMap<Integer, String> rowNames,
                           HashMap<Integer, Integer> rowMinMax,
                           HashMap<Integer, String> rowLinks,
                           boolean isEditable);
    }

    /**
     * Final and filled in place because each adapter holds this same list reference. A new list
     * would not reach the adapter.
     */
    private final List<Flowsheet> flowsheets = new ArrayList<>();
    private FlowsheetAdapter adapter;
    private View loadingView;
    private TextView emptyView;
    /**
     * Kept only so onDestroyView can cancel a running load. Each callback clears it.
     */
    private AsyncTask loadTask;
    /**
     * Outlives the view for as long as the fragment instance lives, so a recreated view shows the
     * kept list without reloading.
     */
    private boolean loaded;

    public static FlowsheetListFragment newInstance() {
        return new FlowsheetListFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.wp_tmh_flowsheet_list_fragment, container, false);
        RecyclerView recyclerView = root.findViewById(R.id.wp_tmh_flowsheet_list);
        loadingView = root.findViewById(R.id.wp_tmh_flowsheet_list_loading);
        emptyView = root.findViewById(R.id.wp_tmh_flowsheet_list_empty);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Each new view gets a new adapter over the same list.
        adapter = new FlowsheetAdapter(flowsheets);
        recyclerView.setAdapter(adapter);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A finished load is shown again without a network call.
        if (loaded) {
            showContent();
        } else {
            loadFlowsheets();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loadTask != null) {
            // The running load is cancelled with its view and cleared. Because loaded is still
            // false, the next onViewCreated starts a new load.
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    private void loadFlowsheets() {
        // Shows the loading view and hides the empty text while the request runs.
        loadingView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        loadTask = FlowsheetTasks.getFlowsheets(new FlowsheetTasks.FlowsheetsCallback() {
            @Override
            public void onSuccess(List<Flowsheet> result) {
                loadTask = null;
                flowsheets.clear();
                // The result replaces any earlier contents.
                flowsheets.addAll(result);
                loaded = true;
                showContent();
            }

            @Override
            public void onEmpty() {
                loadTask = null;
                flowsheets.clear();
                // An empty answer counts as a finished load with no items, so the empty text shows
                // and no reload follows.
                loaded = true;
                showContent();
            }

            @Override
            public void onError(ServerResponse response) {
                loadTask = null;
                // The view may be gone by now, and then the old loading view is left alone.
                if (getView() != null) {
                    loadingView.setVisibility(View.GONE);
                }
                // loaded stays false, so the next time the view is created the load is tried
                // again.
                onWebServiceTaskFailed(response, false);
            }
        });
    }

    private void showContent() {
        // Without a view, only the data is kept. loaded is already set, so the next onViewCreated
        // shows the list.
        if (getView() == null) {
            return;
        }
        loadingView.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(flowsheets.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
