package epic.mychart.android.library.prelogin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.ItemRangeListener;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.ThisDeviceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the activity that allows users to add and remove their preferred organizations on the Login screen.
 */
public class PreferredProvidersActivity extends PreLoginMyChartActivity implements ItemRangeListener
{
    /**
     * Display order of the organizations. Saved through WebServerPreferences on every change and
     * kept across recreation by saveState.
     */
    private final ArrayList<WebServer> preferredServers = new ArrayList<>();
    private ReorderableOrganizationListView organizationList;
    private WebServerAdapter organizationAdapter;
    private MenuItem editMenuItem;
    private View loadingView;
    private int selectedPosition = 0;
    /**
     * Adapter index of the row being dragged, or -1 when no drag has started. It is updated as the
     * row moves, so it always names the row's current slot.
     */
    private int pendingDragPosition = -1;
    private boolean editMode = false;
    /**
     * Lets the server search open on its own only once when no servers are saved. After that, an
     * empty list is shown as it is.
     */
    private boolean isFirstLoad = true;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_preferred_providers);

        View view = findViewById(R.id.PreferredProviders_List);
        registerForContextMenu(view);
    }

    /**
     * Returns true if the Preferred Providers activity should be skipped.
     */
    public static boolean shouldSkipProviderList()
    {
        // Branded apps skip this list unless they use the phonebook server type. onStart finishes
        // the activity in that case.
        return MyChartManager.isBrandedApp() && WebServer.getCustomServerType() != WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK;
    }

    /**
     * Create a context menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Adapter positions run past the servers into the "add organization" footer. Positions at
        // or beyond count minus footers are not servers.
        if (v.getId() == R.id.PreferredProviders_List)
        {
            // Determine which list item is being pressed
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

            // Don't show a menu for non-servers, like the "add org" option
            if (info.position >= (organizationList.getCount() - organizationList.getFooterViewsCount()))
            {
                return;
            }

            WebServer selectedServer = organizationAdapter.getItem(info.position);
            menu.setHeaderTitle(selectedServer.getName());

            String serverId = selectedServer.getOrgId();
            // Branding_OrganizationID is compared against org ids only when the app is branded. In
            // other builds a matching id can still be removed.
            boolean isBrandedServer = MyChartManager.isBrandedApp() &&
                    serverId.equals(getResources().getString(R.string.Branding_OrganizationID));

            // If this is a custom server or branded server, remove the option to remove from defaults
            if(!serverId.contains("custom") && !isBrandedServer)
            {
                menu.add(Menu.NONE, CONTEXTMENU_POSITION_DELETE, 1, R.string.wp_webserver_remove_from_defaults);
            }

            menu.add(Menu.NONE, CONTEXTMENU_POSITION_SELECT, 2, R.string.wp_webserver_select);
        }
    }

    @Override
    protected boolean shouldShowActionBar()
    {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu can be built more than once. Inflating only when the edit item is missing keeps
        // it from being added twice and keeps editMenuItem pointing at the live item.
        if (menu.findItem(R.id.myc_preferredprovidersmenu_edit) == null)
        {
            MenuInflater inflator = getMenuInflater();
            inflator.inflate(R.menu.wp_preferred_providers, menu);

            editMenuItem = menu.findItem(R.id.myc_preferredprovidersmenu_edit);
            // Sets the edit item's content description, so TalkBack reads the accessibility text
            // instead of the title.
            androidx.core.view.MenuItemCompat.setContentDescription(editMenuItem, getString(R.string.wp_prelogin_edit_organization_accessibility_text));
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles the default and custom options menu items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.myc_preferredprovidersmenu_add)
        {
            openServerSearch();
            return true;
        }
        else if (id == R.id.myc_preferredprovidersmenu_edit)
        {
            toggleEditMode(item);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Object getActivityData()
    {
        return null;
    }

    // Adds items to the menu if there is an item for Edit depending on Branding
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // If this is the branding app and there isn't the need to have edit, then don't show the option.
        if (MyChartManager.isBrandedApp() &&
            organizationAdapter.getCount() == 1  &&
            ((WebServer)organizationList.getItemAtPosition(0)).getOrgId().equals(getString(R.string.Branding_OrganizationID)))
        {
            menu.removeItem(R.id.myc_preferredprovidersmenu_edit);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean hasSession()
    {
        return false;
    }

    @Override
    protected void showSignIn()
    {
        List<String> serverIds = WebServerPreferences.getWebServers(this);

        // First visit with no saved servers goes straight to search. On any later visit the
        // (possibly empty) list is loaded instead.
        if (!serverIds.isEmpty() || !isFirstLoad)
        {
            isFirstLoad = false;
            fetchServers(serverIds);
        }
        else
        {
            isFirstLoad = false;
            openServerSearch();
        }
    }

    @Override
    protected int getPreferencesRequestCode()
    {
        return 0;
    }

    /**
     * Load the org for the given org Ids. Then, loads the preferred org list when loaded.
     */
    private void fetchServers(final List<String> orgIds)
    {
        LoginOrganizations.loadOrganizationServer(this, new LoginOrganizations.ServerLoadListener()
        {
            @Override
            public void onServersLoaded(ServerListResult<WebServer> result)
            {
                // Put the servers into the order that they
                // appear in the webserver list
                int serverCount = orgIds.size();
                // One slot per saved id, so each server lands at its saved index. Ids the server
                // did not return leave null slots, which are skipped below.
                WebServer[] servers = new WebServer[serverCount];

                for (WebServer server : result.getItems())
                {
                    int loc = orgIds.indexOf(server.getOrgId());

                    if (loc >= 0)
                    {
                        servers[loc] = server;
                    }
                }

                // This pinned entry is added ahead of the saved servers, so it stays first. The
                // contains check keeps a saved copy of it from appearing twice.
                if (MyChartManager.isEpicSubmittedApp())
                {
                    WebServer pinned = WebServer.getBrandedInstance(PreferredProvidersActivity.this);
                    if (!preferredServers.contains(pinned))
                    {
                        preferredServers.add(pinned);
                    }
                }
                else if (!MyChartManager.isBrandedApp() && WebServer.getCustomServerType() == WebServer.CustomServerType.CUSTOM_SERVER_WEBSERVER)
                {
                    WebServer pinned = WebServer.createCustomServer(PreferredProvidersActivity.this, "Custom Server", "Username", "Password");
                    if (!preferredServers.contains(pinned))
                    {
                        preferredServers.add(pinned);
                    }
                }

                // preferredServers is never cleared here. A second load appends only servers not
                // already in the list, by WebServer.equals.
                for (int i = 0; i < serverCount; i++)
                {
                    WebServer server = servers[i];
                    if (server != null && !preferredServers.contains(server))
                    {
                        preferredServers.add(server);
                    }
                }

                loadContent();
            }

            @Override
            public void onServersFailed(ServerResponse response)
            {
                showServerError(response);
            }
        });
    }

    @Override
    protected void prepareContent()
    {
        organizationList = findViewById(R.id.PreferredProviders_List);
        loadingView = findViewById(R.id.PreferredProviders_Loading);

        //Adds the footerView which is the Add Organization item.
        View footerView = getLayoutInflater().inflate(R.layout.wp_add_organization_list_item, null, false);
        // The footer is selectable, so taps on it reach onItemClick. Its position equals
        // adapter.getCount().
        organizationList.addFooterView(footerView, null, true);

        // The adapter is created once over preferredServers. Later changes to that list only need
        // notifyDataSetChanged.
        if (organizationAdapter == null)
        {
            organizationAdapter = new WebServerAdapter(this, preferredServers, false);
        }
        setTitle(R.string.wp_prelogin_selected_organization_list_title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (ADD_ORG_REQUEST == requestCode)
        {
            if (Activity.RESULT_OK == resultCode)
            {
                WebServer addedServer = intent.getParcelableExtra(Extra_addorgid);

                if (addedServer != null)
                {
                    // See if we already have this server.  If we do just mark it so that we
                    // can pre-select it them move on to login.
                    boolean alreadyHave = false;
                    // Matches on org id rather than equals, so a re-added org reuses its existing
                    // row and position.
                    for (int i = 0; i < preferredServers.size(); ++i)
                    {
                        WebServer currentServer = preferredServers.get(i);
                        if (currentServer.getOrgId().equals(addedServer.getOrgId()))
                        {
                            selectedPosition = i;
                            alreadyHave = true;
                            break;
                        }
                    }

                    if (!alreadyHave)
                    {
                        selectedPosition = preferredServers.size();
                        preferredServers.add(addedServer);
                        organizationAdapter.notifyDataSetChanged();
                        // Tells LoginActivity to reload its organizations when it is shown again.
                        LoginActivity.pendingOrgReload = true;
                    }

                    // Now select the server and continue to login.
                    selectServer(addedServer, selectedPosition);
                }

                saveServerList();
                onServerListChanged();
            }
            else if (preferredServers != null && preferredServers.size() == 0)
            {
                openServerSearch();
            }
        }
    }

    /**
     * Opens the server search
     */
    public void openServerSearch()
    {
        startActivityForResult(new Intent(this, WebServerListActivity.class), ADD_ORG_REQUEST);
    }

    /**
     * Handles the context menu selection: removes or selects the item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        int selectedItem = item.getItemId();
        switch (selectedItem)
        {
            case CONTEXTMENU_POSITION_DELETE:
                removeServerAt(info.position);
                // A branded app left with a single org has nothing to edit, so edit mode is
                // switched off to match the hidden Edit item.
                if (editMode && MyChartManager.isBrandedApp() && organizationAdapter.getCount() == 1)
                {
                    toggleEditMode(editMenuItem);
                }
                return true;
            case CONTEXTMENU_POSITION_SELECT:
                WebServer selectedServer = organizationAdapter.getItem(info.position);
                selectServer(selectedServer, info.position);
                return true;
            default:
                return false;
        }
    }

    public void onDeleteItem(View v)
    {
        if (v != null)
        {
            // The delete button sits inside the row, so the row (its parent) is what the list can
            // map to a position.
            ViewParent parent = v.getParent();
            if (parent != null && parent instanceof View)
            {
                int position = organizationList.getPositionForView((View)parent);
                removeServerAt(position);

                //if we are in the branding app and the last org remains, we want to exit out of edit mode
                if (MyChartManager.isBrandedApp() && organizationAdapter.getCount() == 1)
                {
                    toggleEditMode(editMenuItem);
                }
            }
        }
    }

    private void removeServerAt(int position)
    {
        // Footer or invalid positions are ignored, so a stray delete cannot remove anything.
        if(position >= 0 && position < preferredServers.size())
        {
            WebServer removeServer = preferredServers.get(position);

            if (removeServer != null)
            {
                // Clears the org's stored data and device registration before it leaves the list,
                // so nothing remains tied to the removed org.
                removeServer.clearSavedData();
                ThisDeviceUtil.resetDeviceForUser(this, removeServer.getOrgId());
                ThisDeviceUtil.clearDeviceForUser(this, removeServer.getOrgId());
                preferredServers.remove(position);
                saveServerList();
                organizationAdapter.notifyDataSetChanged();
                LoginActivity.pendingOrgReload = true;

                // If this is currently the selected server, then clear the preference.
                if (AppPreferences.getString("PrefOrgId", "").equals(removeServer.getOrgId()))
                {
                    AppPreferences.putString("PrefOrgId", "");
                }

                //if preferredServers' size is already 0, then we want to open up the server search
                if(preferredServers.size() == 0)
                {
                    openServerSearch();
                }
            }
        }
    }

    /**
     * Start the drag of the organization.
     */
    @Override
    public boolean isItemEnabled(int position)
    {
        // Branded apps pin their organization at position 0. Returning false stops the list view
        // from starting a drag there.
        if (MyChartManager.isBrandedApp() && position == 0)
        {
            return false;
        }

        // Remember the position where the drag started.
        pendingDragPosition = position;
        // Highlight the dragged item.
        organizationAdapter.selectServer(position);
        return true;
    }

    /**
     * Do on stop items.
     */
    @Override
    public void onStop()
    {
        // Toggle off edit mode before moving to another page
        if(editMode)
        {
            toggleEditMode(editMenuItem);
        }

        super.onStop();
    }

    @Override
    protected void onPause()
    {
        // Save any changes made in edit mode.
        if(editMode)
        {
            saveServerList();
        }

        super.onPause();
    }

    @Override
    protected void onStart()
    {
        // We want the user to skip this list on a branded app so that they are taken right to the login page.
        if (shouldSkipProviderList())
        {
            // finish() only queues the close, so super.onStart() must still run.
            finish();
        }
        super.onStart();
    }

    @Override
    protected void saveState(Bundle outState)
    {
        outState.putParcelableArrayList("PreferredProvidersActivity#preferredList", preferredServers);
        outState.putBoolean("PreferredProvidersActivity#isFirstLoad", isFirstLoad);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState)
    {
        ArrayList<WebServer> restore = savedInstanceState.getParcelableArrayList("PreferredProvidersActivity#preferredList");

        if(restore != null)
        {
            preferredServers.clear();
            preferredServers.addAll(restore);
        }

        // Defaults to true when the flag is missing, so a bundle without it acts like a first
        // visit.
        isFirstLoad = savedInstanceState.getBoolean("PreferredProvidersActivity#isFirstLoad", true);
    }

    @Override
    protected boolean handleRestoredData(Object savedData){
        return false;
	}

    @Override
    protected boolean isSessionRequired()
    {
        // The list counts as loaded once it holds an org (restored by onRestoreState); it is then
        // shown as it is. An empty list is loaded through showSignIn.
        return !preferredServers.isEmpty();
    }

    @SuppressLint("NewApi")
    @Override
    protected void loadContent()
    {
        organizationList.setEditMode(editMode);
        organizationList.setAdapter(organizationAdapter);

        organizationList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
            {
                // Positions at or past the adapter count are the footer, which opens the search.
                if(position >= organizationAdapter.getCount())
                {
                    openServerSearch();
                    return;
                }

                if(!editMode)
                {
                    WebServer selectedServer = organizationAdapter.getItem(position);
                    selectServer(selectedServer, position);
                }
            }
        });

        loadingView.setVisibility(View.GONE);
        // This activity receives drag callbacks through ItemRangeListener: isItemEnabled,
        // onPositionChanged and onRangeChanged.
        organizationList.setOnDragListener(this);

        // Set the previously selected item position.
        organizationList.setSelectionFromTop(selectedPosition, 10);

        // Save the preferred order in case anything has changed.
        saveServerList();
    }

    /**
     * Toggle edit mode.
     * @param menuItem The edit menu item.
     */
    public void toggleEditMode(MenuItem menuItem)
    {
        // Both the list view (touch handling) and the adapter (row UI) hold their own copy of the
        // mode, and both must be kept in step.
        editMode = !editMode;
        organizationList.setEditMode(editMode);
        organizationAdapter.setEditMode(editMode);

        if (!editMode)
        {
            menuItem.setTitle(R.string.wp_generic_button_title_edit);
            androidx.core.view.MenuItemCompat.setContentDescription(editMenuItem, getString(R.string.wp_prelogin_edit_organization_accessibility_text));
            menuItem.setIcon(R.drawable.wp_icon_action_edit);

            // Save the new order.
            saveServerList();
        }
        else
        {
            menuItem.setTitle(R.string.wp_generic_button_title_done);
            androidx.core.view.MenuItemCompat.setContentDescription(editMenuItem, getString(R.string.wp_generic_button_title_done));
            menuItem.setIcon(R.drawable.wp_icon_action_accept);
        }

        organizationAdapter.notifyDataSetChanged();
    }

    /**
     * Called when a drag and drop to change the order of orgs ends.
     * @param startRange The position where the drag started.
     * @param endRange The position where the item was dropped.
     */
    @Override
    public void onRangeChanged(int startRange, int endRange)
    {
        // Reset selection.
        organizationAdapter.clearSelectedServer();
    }

    @Override
    public void onPositionChanged(int startRange)
    {
        // Called on every move. The adapter is changed only when the hover slot differs from where
        // the row now is. Example: dragging 1→3 gives moves 1→2 and then 2→3.
        if (startRange != pendingDragPosition)
        {
            organizationAdapter.moveServer(pendingDragPosition, startRange);
            pendingDragPosition = startRange;
        }
    }

    /**
     * Shows the changed list of organizations (the menu needs no update: an added organization is
     * selected, which closes this screen, before its list may have been loaded).
     */
    private void onServerListChanged()
    {
        if (organizationAdapter != null)
        {
            organizationAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Saves the current organization list to memory.
     */
    private void saveServerList()
    {
        LoginActivity.pendingOrgReload = true;
        WebServerPreferences.saveWebServers(preferredServers);
        // RESULT_CANCELED with -1 means no org was picked, but the caller still gets the current
        // list.
        setResult(RESULT_CANCELED, LoginActivity.createLoginIntent(PreferredProvidersActivity.this, -1, preferredServers));
    }

    /**
     * Select a web server, and add it if it is not already saved.
     */
    private void selectServer(WebServer server, int position)
    {
        // The chosen org is remembered so later removal can clear it and login can preselect it.
        AppPreferences.putString("PrefOrgId", server.getOrgId());
        Intent intent = LoginActivity.createLoginIntent(PreferredProvidersActivity.this, position, preferredServers);
        intent.putExtra("LoginFragment.Extras_Selected_Org_Id", server.getOrgId());
        setResult(RESULT_OK, intent);
        finish();
    }

    // region Context List View Menu Actions

    private static final int CONTEXTMENU_POSITION_DELETE = Menu.FIRST;
    /**
     * Context-menu item ids start at Menu.FIRST. The numbers given as order in onCreateContextMenu
     * put Remove above Select.
     */
    private static final int CONTEXTMENU_POSITION_SELECT = Menu.FIRST + 1;

    // endregion

    private static final int ADD_ORG_REQUEST = 1;
    private static final String Extra_addorgid = "epic.mychart.android.library.prelogin.PreferredProvidersActivity.Extra_addorgid";
}
