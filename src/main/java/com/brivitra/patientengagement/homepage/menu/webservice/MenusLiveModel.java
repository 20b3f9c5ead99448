/*
 * Loads the home page menus and quick links for each person, filters them by the application keys
 * this client supports, and publishes them through LiveData. The first getMenus or
 * getQuickLinkMenus call creates both LiveData holders, registers a local broadcast receiver that
 * reloads on demand, and starts a load through a data provider; later calls reload only when
 * forced. The success or failure listener sets the loading status, fills the maps through setMenus
 * and setQuickLinkMenus, then calls an empty hook. getFeature and getQuickLinks read the last
 * published values, and onCleared removes the receiver.
 */
package com.brivitra.patientengagement.homepage.menu.webservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.homepage.HomePageComponentAPI;
import com.brivitra.patientengagement.homepage.menu.MenuFeature;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MenusLiveModel extends LiveModel {
    /**
     * Created either by the first initMenus call or by setMenus. initMenus treats null as never
     * loaded.
     */
    private MutableLiveData<Map<String, MenuGroup[]>> _menus;
    /**
     * A plain field rather than LiveData, set only when a load succeeds. It is null before the
     * first success and keeps its old value after a failure.
     */
    private Map<String, String> _menuTitles;
    private MutableLiveData<Map<String, MenuItem[]>> _quickLinkMenus;
    /**
     * Registered and cleared together: both are non-null only between the first initMenus call
     * that had a context and onCleared.
     */
    private BroadcastReceiver _broadcastReceiver;
    private LocalBroadcastManager _localBroadcastManager;
    private List<String> _personsHideCovidQuickAccess;

    /**
     * Lets the loading step be swapped out. loadMenus relies on the implementation calling one of
     * the two listeners; otherwise the status stays LOADING.
     */
    public interface IMenuViewModelDataProvider {
        void loadData(UserContext userContext, OnWebServiceCompleteListener<GetMenusResponse> webServiceCompleteListener, OnWebServiceErrorListener webServiceErrorListener);
    }

    private class DefaultMenuDataProvider implements IMenuViewModelDataProvider {
        @Override
        public void loadData(UserContext userContext
                , OnWebServiceCompleteListener<GetMenusResponse> webServiceCompleteListener, OnWebServiceErrorListener webServiceErrorListener) {
            // The request asks for 4 shortcut buttons. With no organization, or without the home
            // page feature, no request is made and the error listener gets null, which loadMenus
            // turns into empty maps with status FAILURE.
            if (userContext.getOrganization() != null && userContext.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE)) {
                GeneratedMenuWebServiceAPI.getApi().getMenus(userContext, 4, getApplicationKeys())
                        .setCompleteListener(webServiceCompleteListener)
                        .setErrorListener(webServiceErrorListener)
                        .run();
            } else {
                webServiceErrorListener.onWebServiceError(null);
            }
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // The null checks make this a no-op when no receiver was ever registered or when it has
        // already been removed.
        if (_broadcastReceiver != null && _localBroadcastManager != null) {
            _localBroadcastManager.unregisterReceiver(_broadcastReceiver);
            _broadcastReceiver = null;
            _localBroadcastManager = null;
        }
    }

    /**
     * Empty hooks called after the success or failure path has set its maps; a subclass can
     * override them.
     */
    public void onMenuLoadSucceeded() {

    }

    public void onMenuLoadFailed() {

    }

    /**
     * Changes the given map in place. Internal groups are appended first so they pass through the
     * same per-group filter, then the result goes both to the static HomePageComponentAPI copy and
     * to observers. LiveData.setValue must run on the main thread.
     */
    public void setMenus(Map<String, MenuGroup[]> menus) {
        if (_menus == null) {
            _menus = new MutableLiveData<>();
        }
        if (menus == null) {
            menus = new HashMap<>();
        }
        addExtraItemsForInternalBuilds(menus);
        // A null map is treated as empty and null values are skipped, for example when the
        // response had no "Menus".
        for (String key : menus.keySet()) {
            MenuGroup[] menuList = menus.get(key);
            if (menuList == null) {
                continue;
            }
            for (MenuGroup group : menuList) {
                group.filterMenuItems(getApplicationKeys());
            }
        }
        HomePageComponentAPI.setStaticMenus(menus);
        _menus.setValue(menus);
    }

    public void setQuickLinkMenus(Map<String, MenuItem[]> quickLinkMenus) {
        if (_quickLinkMenus == null) {
            _quickLinkMenus = new MutableLiveData<>();
        }
        if (quickLinkMenus == null) {
            quickLinkMenus = new HashMap<>();
        }
        // Unlike setMenus, this builds a new map and drops keys whose array is null. For example,
        // {A: items, B: null} publishes only A, so getQuickLinks returns null for B.
        Map<String, MenuItem[]> filteredQuickLinkMenus = new HashMap<>();
        for (String key : quickLinkMenus.keySet()) {
            if (quickLinkMenus.get(key) != null) {
                filteredQuickLinkMenus.put(key, MenuGroup.filterMenuItems(getApplicationKeys(), quickLinkMenus.get(key)));
            }
        }
        _quickLinkMenus.setValue(filteredQuickLinkMenus);
    }

    /**
     * Builds a fresh list on each call: the two base keys, a third key when push is disabled, and
     * the environment name when it is not blank, giving two to four keys. With no application
     * component, only the two base keys remain.
     */
    public List<String> getApplicationKeys() {
        List<String> keys = new ArrayList<>();
        keys.add("MYCHART");
        keys.add("MYCHART ANDROID");
        IApplicationComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (api != null && !api.isPushEnabled()) {
            keys.add("MYCHART ANDROID MAIN APP ONLY");
        }
        String environmentKey = null;
        if (api != null) {
            environmentKey = api.getEnvironmentName();
        }
        if (!StringUtils.isBlank(environmentKey)) {
            keys.add(environmentKey);
        }
        return keys;
    }


    private void initMenus(Context context, final UserContext userContext, IMenuViewModelDataProvider menuViewModelDataProvider, boolean forceReload) {
        // Registered once per model and only when a context is given. The receiver keeps the
        // userContext of that first call and always reloads through DefaultMenuDataProvider, not
        // through the provider passed here.
        if (context != null && _broadcastReceiver == null) {
            // Reload the menus whenever a reload broadcast is received
            _broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    loadMenus(userContext, new DefaultMenuDataProvider());
                }
            };
            _localBroadcastManager = LocalBroadcastManager.getInstance(context);
            // Only local broadcasts with this action string trigger a reload.
            _localBroadcastManager.registerReceiver(_broadcastReceiver, new IntentFilter("MenuLiveModel.Reload_Menu"));
        }
        // Both holders are created together, so both getters return non-null LiveData after the
        // first call. If setMenus already created _menus, no load starts here unless forceReload
        // is set.
        if (_menus == null) {
            _menus = new MutableLiveData<>();
            _quickLinkMenus = new MutableLiveData<>();
            loadMenus(userContext, menuViewModelDataProvider);
        } else if (forceReload) {
            loadMenus(userContext, menuViewModelDataProvider);
        }
    }

    private void loadMenus(UserContext userContext, IMenuViewModelDataProvider menuViewModelDataProvider) {
        // _loadingStatus comes from LiveModel and moves to SUCCESS or FAILURE in the listeners
        // below.
        _loadingStatus = LoadingStatus.LOADING;
        menuViewModelDataProvider.loadData(userContext, new OnWebServiceCompleteListener<GetMenusResponse>() {
            @Override
            public void onWebServiceComplete(GetMenusResponse result) {
                _loadingStatus = LoadingStatus.SUCCESS;
                // Titles and the hidden-person list are stored before the LiveData values change,
                // so observers reacting to the new menus can already read them.
                _menuTitles = result.getKeyedMenuTitles();
                _personsHideCovidQuickAccess = result.getPersonsHideCovidQuickAccess();
                setMenus(result.getKeyedMenus());
                setQuickLinkMenus(result.getKeyedQuickLinkMenus());
                onMenuLoadSucceeded();
            }
        }, new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException wse) {
                if (wse != null && wse.getWrappedThrowable() != null) {
                    wse.getWrappedThrowable().printStackTrace();
                }
                // Publishing empty maps on failure gives observers an empty menu rather than old
                // values. Titles and the hidden-person list are not cleared.
                _loadingStatus = LoadingStatus.FAILURE;
                setMenus(new HashMap<String, MenuGroup[]>());
                setQuickLinkMenus(new HashMap<String, MenuItem[]>());
                onMenuLoadFailed();
            }
        });
    }

    public MenuFeature getFeature(String wvCommand, IPEPerson person) {
        // Returns null when nothing is loaded, an argument is null, or the person has no menus.
        // Otherwise it returns the first item whose id equals wvCommand, searching groups and
        // their items in order, including any internal group that setMenus appended.
        if (_menus != null && _menus.getValue() != null && wvCommand != null && person != null && _menus.getValue().containsKey(person.getIdentifier())) {
            MenuGroup[] menuGroups = _menus.getValue().get(person.getIdentifier());
            for (MenuGroup menuGroup : menuGroups) {
                for (MenuItem menuDetail : menuGroup.getMenuItems()) {
                    if (menuDetail.getId().equals(wvCommand)) {
                        return menuDetail;
                    }
                }
            }
        }
        return null;
    }

    public LiveData<Map<String, MenuGroup[]>> getMenus(Context context, final UserContext userContext) {
        initMenus(context, userContext, new DefaultMenuDataProvider(), false);
        return _menus;
    }

    public Map<String, String> getMenuTitles() {
        return _menuTitles;
    }

    /**
     * Same as the three-argument form with forceReload false.
     */
    public LiveData<Map<String, MenuItem[]>> getQuickLinkMenus(Context context, final UserContext userContext) {
        initMenus(context, userContext, new DefaultMenuDataProvider(), false);
        return _quickLinkMenus;
    }

    /**
     * With forceReload true, an already loaded model starts a new load. The returned LiveData is
     * the same object and updates when that load finishes.
     */
    public LiveData<Map<String, MenuItem[]>> getQuickLinkMenus(Context context, final UserContext userContext, boolean forceReload) {
        initMenus(context, userContext, new DefaultMenuDataProvider(), forceReload);
        return _quickLinkMenus;
    }

    /**
     * Null means nothing is loaded yet, personId is null, or that person has no quick links.
     */
    public MenuItem[] getQuickLinks(String personId) {
        if (_quickLinkMenus != null && _quickLinkMenus.getValue() != null && personId != null && _quickLinkMenus.getValue().containsKey(personId)) {
            return _quickLinkMenus.getValue().get(personId);
        }
        return null;
    }

    /**
     * This is a utils method
     * Add any internal only menu adjustment here.
     */
    public static void addExtraItemsForInternalBuilds(Map<String, MenuGroup[]> menus) {
        // Does nothing without an active session. The map must be non-null and mutable, because
        // put replaces each array.
        IApplicationComponentAPI appComponentApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (appComponentApi != null && appComponentApi.hasActiveSession()) {
            // put only replaces values of keys already present, so the key set being iterated does
            // not change structurally.
            for (String key : menus.keySet()) {
                MenuGroup[] menuGroups = menus.get(key);
                if (menuGroups == null) {
                    continue;
                }
                // Copies the groups into an array one longer and puts the internal group last; 3
                // groups become 4, with it at index 3.
                MenuGroup[] newMenuGroups = new MenuGroup[menuGroups.length + 1];
                for (int i = 0; i < menuGroups.length; i++) {
                    newMenuGroups[i] = menuGroups[i];
                }
                newMenuGroups[newMenuGroups.length - 1] = MenuGroup.getMenuForInternalBuilds();
                menus.put(key, newMenuGroups);
            }
        }
    }

    /**
     * Null until a load succeeds; a failed load keeps the previous list.
     */
    public List<String> getPersonsHideCovidQuickAccess() {
        return _personsHideCovidQuickAccess;
    }
}
