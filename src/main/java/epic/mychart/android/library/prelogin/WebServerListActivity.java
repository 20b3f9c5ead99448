/*
 * Shows the organization directory so the user can pick one organization. The directory is loaded
 * from the server in showSignIn, handed to the adapter in loadContent, and narrowed by the search
 * field as the user types. A tap on a row returns that WebServer to the caller with RESULT_OK and
 * closes the screen. The loaded flag is set only after a successful load, and it is what both
 * isSessionRequired and hasSession report.
 */
package epic.mychart.android.library.prelogin;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;

import java.util.ArrayList;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.customobjects.ServerResponse;

/**
 * The organization directory: every organization, searched by name, brand, location or state.
 * The chosen organization is given back to the organization list (PreferredProvidersActivity).
 */
public class WebServerListActivity extends PreLoginMyChartActivity {

    /** The result extra holding the chosen WebServer (the key PreferredProvidersActivity reads). */
    static final String EXTRA_ADDED_ORGANIZATION = "epic.mychart.android.library.prelogin.PreferredProvidersActivity.Extra_addorgid";

    private WebServerAdapter adapter;
    /**
     * One list instance, given to the adapter when it is created; a load refills it in place
     * (clear, then addAll) and never replaces it.
     */
    private final ArrayList<WebServer> servers = new ArrayList<>();
    /**
     * False until a load succeeds; a failed load leaves it false.
     */
    private boolean loaded;
    private View loadingView;

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_prelogin_web_server_list;
    }

    @Override
    protected boolean shouldShowActionBar() {
        return true;
    }

    @Override
    protected void prepareContent() {
        setTitle(R.string.wp_prelogin_selected_organization_list_title);
        loadingView = findViewById(R.id.wp_web_server_list_loading);
        ListView listView = findViewById(R.id.wp_web_server_list);
        adapter = new WebServerAdapter(this, servers, true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // A null item is ignored: no result is set and the screen stays open.
            WebServer server = adapter.getItem(position);
            if (server != null) {
                Intent result = new Intent();
                result.putExtra(EXTRA_ADDED_ORGANIZATION, server);
                setResult(RESULT_OK, result);
                finish();
            }
        });
        EditText searchText = findViewById(R.id.wp_web_server_list_search);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke with the whole field text, and the adapter's Filter does
                // the matching; a null filter leaves the rows as they are.
                Filter filter = adapter.getFilter();
                if (filter != null) {
                    filter.filter(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /** The organization directory is the data of the screen. */
    @Override
    protected boolean isSessionRequired() {
        return loaded;
    }

    @Override
    protected boolean hasSession() {
        // Both checks return loaded, so they turn true together after the first successful load.
        return loaded;
    }

    @Override
    protected void showSignIn() {
        // Stays visible until one of the callbacks hides it: loadContent on success, or the
        // failure branch.
        loadingView.setVisibility(View.VISIBLE);
        LoginOrganizations.loadOrganizationServer(this, new LoginOrganizations.ServerLoadListener() {
            @Override
            public void onServersLoaded(ServerListResult<WebServer> result) {
                // Refilling in place keeps the list the adapter holds current; loaded is set
                // before loadContent, so the session checks already report true when the rows are
                // shown.
                servers.clear();
                servers.addAll(result.getObjectList());
                loaded = true;
                loadContent();
            }

            @Override
            public void onServersFailed(ServerResponse serverResponse) {
                // On failure the list keeps its old rows (none on a first load) and loaded stays
                // false.
                loadingView.setVisibility(View.GONE);
                showServerError(serverResponse);
            }
        });
    }

    @Override
    protected void loadContent() {
        loadingView.setVisibility(View.GONE);
        // Hands the loaded list to the adapter, then notifies it so the rows redraw.
        adapter.setOriginalServers(servers);
        adapter.notifyDataSetChanged();
    }
}
