/*
 * Shows one person's home page menu and lets the user search it. onCreateView inflates the layout,
 * wires a MenuSearch to the search field as both text watcher and results listener, and observes
 * the MenusLiveModel. Each menu update stores the person's groups, sets the activity title and
 * re-runs the current query. onResultsChanged then rebuilds all rows from scratch. Each row's tap
 * logs a menu audit event and then opens the feature through the feed host.
 */
package com.brivitra.patientengagement.homepage.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.audit.HomePageMenuAuditEvent;
import com.brivitra.patientengagement.homepage.audit.HomePageMenuAuditEventUtils;
import com.brivitra.patientengagement.homepage.audit.HomePageMenuSearchItem;
import com.brivitra.patientengagement.homepage.itemfeed.FeedView;
import com.brivitra.patientengagement.homepage.menu.views.MenuHeaderView;
import com.brivitra.patientengagement.homepage.menu.views.MenuRowView;
import com.brivitra.patientengagement.homepage.menu.webservice.MenusLiveModel;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuItem;
import com.brivitra.patientengagement.homepage.menu.webservice.items.SearchResult;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The home page menu (epichttp://menu): the person's menu groups, each with its items, and a search
 * field that narrows them to the matching items; a tap opens the item's feature for the person.
 */
public class MenuFragment extends Fragment implements MenuSearch.SearchResultsListener {

    /**
     * Set only by newInstance and not kept in the fragment arguments, so both are null after the
     * system recreates the fragment.
     */
    private UserContext userContext;
    private IPEPerson person;
    /**
     * Starts as an empty array so the grouped view can render before the first menu arrives.
     * Afterwards it holds the last groups found for the person.
     */
    private MenuGroup[] groups = new MenuGroup[0];
    private EditText searchField;
    private LinearLayout rows;

    public static MenuFragment newInstance(UserContext userContext, IPEPerson person) {
        MenuFragment fragment = new MenuFragment();
        fragment.userContext = userContext;
        fragment.person = person;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_hmp_menu_fragment, container, false);
        searchField = view.findViewById(R.id.wp_menu_search);
        rows = view.findViewById(R.id.wp_menu_rows);
        if (userContext == null || person == null) {
            // Recreated by the system without its session: nothing to show.
            return view;
        }
        final MenuSearch menuSearch = new MenuSearch();
        menuSearch.setResultsListener(this);
        searchField.addTextChangedListener(menuSearch);
        final MenusLiveModel menusModel = ViewModelProviders.of(this).get(MenusLiveModel.class);
        menusModel.getMenus(requireContext(), userContext).observe(getViewLifecycleOwner(), menus -> {
            // An update with no entry for this person keeps the previous groups instead of
            // clearing them.
            if (menus.get(person.getIdentifier()) != null) {
                groups = menus.get(person.getIdentifier());
            }
            Map<String, String> titles = menusModel.getMenuTitles();
            // Uses the generic menu string when the model has no titles, or has none for this
            // person.
            requireActivity().setTitle(titles != null && titles.get(person.getIdentifier()) != null
                    ? titles.get(person.getIdentifier()) : getString(R.string.wp_home_menu));
            // Refreshes the search's groups and re-runs whatever text is already in the field, so
            // a query typed before the menus loaded is applied to them.
            menuSearch.setMenuGroups(Arrays.asList(groups));
            onResultsChanged(menuSearch.search(searchField.getText().toString()));
        });
        return view;
    }

    /** The search's results as rows, or the whole menu by group when there is no search (null). */
    @Override
    public void onResultsChanged(List<SearchResult> results) {
        // Every change rebuilds all rows; no row view is reused between updates.
        rows.removeAllViews();
        if (results != null) {
            for (SearchResult result : results) {
                addRow(result, true);
            }
            return;
        }
        // Each group gets a header followed by its items. Items are wrapped as SearchResult so
        // both modes share addRow, with isInRoot false here and true for search results.
        for (MenuGroup group : groups) {
            MenuHeaderView header = (MenuHeaderView) getLayoutInflater().inflate(R.layout.wp_menu_header, rows, false);
            header.bind(group, person);
            rows.addView(header);
            for (MenuItem item : group.getMenuItems()) {
                addRow(new SearchResult(item, group, item.getDisplayText(), null, item.getIconDescriptor(), null), false);
            }
        }
    }

    private void addRow(final SearchResult item, boolean isInRoot) {
        MenuRowView row = (MenuRowView) getLayoutInflater().inflate(R.layout.wp_menu_row, rows, false);
        row.bind(item, isInRoot, person);
        // The audit event records the search field's text at tap time plus the tapped result, and
        // it is logged before the feature is launched.
        row.setOnClickListener(v -> {
            HomePageMenuAuditEventUtils.INSTANCE.logEvent(new HomePageMenuAuditEvent(HomePageMenuAuditEvent.MenuActionType.MENU_SELECTED,
                    searchField.getText().toString(), HomePageMenuSearchItem.Companion.getSearchItemFromSearchResult(item)));
            // A new DefaultFeedHost per tap opens the item's feature for this fragment's person,
            // using the tapped view's context.
            new FeedView.DefaultFeedHost().onMenuItemClick(v.getContext(), person, item.getFeature());
        });
        rows.addView(row);
    }
}
