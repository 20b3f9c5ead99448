package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.adapters.BaseListAdapter;
import epic.mychart.android.library.customobjects.MyChartManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;

/**
 * List of organizations. It can be filtered by name text or by a numeric prefix mapped through
 * areaCodeStates.
 */
public class WebServerAdapter extends BaseListAdapter<WebServer> {
    /**
     * Indexed by a two-digit numeric prefix; each entry lists the comma-separated
     * states/territories that match that prefix.
     */
    private static final String[] areaCodeStates = {
            "territories", "massachusetts", "massachusetts,rhode island", "maine,new hampshire",
            "maine", "massachusetts,vermont", "connecticut,new york", "new jersey", "new jersey",
            "military", "new york", "new york", "new york", "new york", "new york",
            "pennsylvania", "pennsylvania", "pennsylvania", "pennsylvania", "delaware,pennsylvania",
            "washington dc,maryland,virginia", "maryland", "virginia", "virginia", "virginia,west virginia",
            "west virginia", "west virginia", "north carolina", "north carolina", "south carolina",
            "georgia", "georgia", "florida", "florida", "florida", "alabama", "alabama", "tennessee",
            "mississippi,tennessee", "georgia,mississippi", "kentucky", "kentucky", "kentucky", "ohio",
            "ohio", "ohio", "indiana", "indiana", "michigan", "michigan", "iowa", "iowa", "iowa",
            "wisconsin", "wisconsin", "minnesota", "minnesota", "south dakota", "north dakota", "montana",
            "illinois", "illinois", "illinois", "missouri", "missouri", "missouri", "kansas",
            "kansas", "nebraska", "nebraska", "louisiana", "arkansas", "arkansas,louisiana",
            "oklahoma,texas", "oklahoma", "texas", "texas", "texas", "texas", "texas", "colorado",
            "colorado", "wyoming", "idaho,wyoming", "utah", "arizona", "arizona", "new mexico", "nevada,new mexico,texas", "nevada",
            "california", "california", "california", "california", "california", "california",
            "california,hawaii", "oregon", "washington", "alaska,washington"
    };

    private final Context context;
    private final ArrayList<WebServer> servers;
    private final WebServerItemBinder itemBinder;
    private final boolean filterable;

    /**
     * Holds the full list that filters run against, because the servers list is overwritten with
     * each filter result. It is null when the adapter is not filterable.
     */
    private final ArrayList<WebServer> originalServers;

    public WebServerAdapter(@NonNull Context context, @NonNull ArrayList<WebServer> servers, final boolean filterable) {
        super(context, R.layout.wp_web_server_list_item, servers);
        this.servers = servers;
        // Copies the list so that filtering the shown list leaves the source intact.
        this.originalServers = (filterable ? new ArrayList<>(servers) : null);
        this.context = context;
        this.filterable = filterable;
        this.itemBinder = new WebServerItemBinder();
    }

    /**
     * Clears the list and refills it from the argument, without touching originalServers.
     */
    public void replaceServers(ArrayList<WebServer> servers) {
        this.servers.clear();
        this.servers.addAll(servers);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return servers.size();
    }

    @Override
    public Filter getFilter() {
        // Returns null when filtering is disabled, so callers must check before filtering.
        if (!filterable) {
            // filtering is not enabled for this adapter
            return null;
        }

        return new Filter() {
            /**
             * Adds the organizations that have one of the states/territories mapped to the given
             * two-digit prefix. If there are no matches, does not add anything to validOrgs.
             *
             * @param areaCode  The two-digit prefix, used as an index into areaCodeStates.
             * @param validOrgs A set that holds all the web servers that match the given prefix
             */
            private void addByAreaCode(final int areaCode, @NonNull final LinkedHashSet<WebServer> validOrgs) {
                // The states/territories that match this prefix
                final String[] states = areaCodeStates[areaCode].split(",");

                // Perform the actual filtering
                for (WebServer webServer : originalServers) {
                    // Servers with no states can never match a numeric prefix.
                    if (webServer.getStates() != null) {
                        // Check each of the server's states to see if any match
                        for (String currentState : webServer.getStates()) {
                            // Make sure the lowercase state matches the set of valid states (pre-lowercased in the valid states)
                            currentState = currentState.toLowerCase(Locale.US);
                            // Stops at the server's first matching state, so each server is added
                            // at most once. The set would also drop duplicates.
                            boolean hasAreaCode = false;
                            for (String validState : states) {
                                if (validState.equals(currentState)) {
                                    validOrgs.add(webServer);
                                    hasAreaCode = true;
                                    break;
                                }
                            }
                            if (hasAreaCode) {
                                break;
                            }
                        }
                    }
                }
            }

            /**
             * Adds the organizations that match the given search string. To avoid sorting, this method
             * adds the valid organizations in order, with exact matches coming first followed by full
             * word matches, then partial word matches.
             *
             * @param searchString The search string to check against each organization.
             * @param validOrgs    A set that holds all the filter matches.
             */
            private void rankMatches(@NonNull final String searchString, @NonNull final LinkedHashSet<WebServer> validOrgs) {
                final ArrayList<WebServer> perfectMatches = new ArrayList<>(); // perfect matches
                final ArrayList<WebServer> wordMatches = new ArrayList<>(); // full word matches
                final ArrayList<WebServer> subMatches = new ArrayList<>(); // partial word matches
                // highestCsr is never updated or read.
                WebServer.CustomerSearchRank highestCsr = WebServer.CustomerSearchRank.NO_MATCH;

                for (WebServer webServer : originalServers) {
                    WebServer.CustomerSearchRank currentMatchRank = webServer.getSearchRank(searchString);
                    switch (currentMatchRank) {
                        case EXACT_MATCH:
                            perfectMatches.add(webServer);
                            break;
                        case FULL_WORD_MATCH:
                            wordMatches.add(webServer);
                            break;
                        case PARTIAL_WORD_MATCH:
                            subMatches.add(webServer);
                            break;
                    }
                }

                // The insertion order of the LinkedHashSet gives the ranking: exact, then full
                // word, then partial. NO_MATCH servers are left out.
                validOrgs.addAll(perfectMatches);
                validOrgs.addAll(wordMatches);
                validOrgs.addAll(subMatches);
            }

            /**
             * Called internally to filter the organizations by search string.
             * @param searchString the string to search organizations for. Should be upper case.
             * @param validOrgs the LinkedHashSet to add valid organizations to
             */
            private void filterBySearch(@NonNull final String searchString, @NonNull final LinkedHashSet<WebServer> validOrgs) {
                // A positive number of 2 to 5 digits is looked up by its first two digits
                int id = -1;
                try {
                    id = Integer.parseInt(searchString);
                } catch (NumberFormatException e) {
                    // Not a number; fall back to matching by text.
                }
                // Input of 2 to 5 digits, such as "53703", is looked up by its first two digits
                // ("53" gives index 53). Other input falls back to text ranking. Any two digits
                // index within the table's 100 entries.
                if (id > 0 && searchString.length() > 1 && searchString.length() < 6) {
                    // Negative numbers fail id > 0. A leading "+" also fails, because the
                    // substring cannot be parsed.
                    addByAreaCode(Integer.parseInt(searchString.substring(0, 2)), validOrgs);
                } else {
                    rankMatches(searchString, validOrgs);
                }
            }

            @Override
            protected FilterResults performFiltering(final CharSequence searchString) {
                final FilterResults results = new FilterResults();
                final LinkedHashSet<WebServer> validOrgs = new LinkedHashSet<>();

                // An empty search string means that we should return the entire list.
                if (StringUtils.isNullOrWhiteSpace(searchString.toString())) {
                    // Blank or whitespace-only input shows every server in its original order.
                    validOrgs.addAll(originalServers);
                } else {
                    // Filter the content by the given search string
                    String upperCaseConstraint = searchString.toString();
                    // Normalize the search string once before matching it against every server
                    upperCaseConstraint = upperCaseConstraint.trim().toUpperCase(Locale.US);
                    // The search string is trimmed and uppercased with Locale.US, so matching does
                    // not depend on the device locale.
                    filterBySearch(upperCaseConstraint, validOrgs);
                }

                results.values = validOrgs;
                results.count = validOrgs.size();

                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(final CharSequence constraint, final FilterResults results) {
                servers.clear();
                if (results != null && results.values != null) {
                    // Replaces the shown list in place, in the order of the set.
                    servers.addAll((Collection<? extends WebServer>) results.values);
                }

                notifyDataSetChanged();
            }
        };
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        if (view == null) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.wp_web_server_list_item, null);
        }
        this.bindItemView(i, this.servers.get(i), view);

        return view;
    }

    public void clearSelectedServer() {
        itemBinder.setSelectedUrl("");
    }

    /**
     * Throws if the adapter was built with filterable set to false, because originalServers is
     * then null.
     */
    public void setOriginalServers(@NonNull final Collection<? extends WebServer> servers) {
        originalServers.clear();
        originalServers.addAll(servers);
    }

    /**
     * Moves an item from start to end through neighbour swaps, shifting the items in between. For
     * example, start 1 and end 3 swaps (1,2) then (2,3).
     */
    public void moveServer(int start, int end) {
        // Moving to position 0 is ignored when that position is fixed:
        // in a branded app, or when a custom web server is configured
        if (!(MyChartManager.isBrandedApp() && end == 0) &&
                !(!MyChartManager.isBrandedApp() && WebServer.getCustomServerType() == WebServer.CustomServerType.CUSTOM_SERVER_WEBSERVER && end == 0)) {
            // direction of swapping (left or right? up or down?)
            int dir = start < end ? 1 : -1;
            int current = 0;
            // Runs |end - start| times, so when start equals end nothing changes.
            while (Math.abs(current) < Math.abs(end - start)) {
                Collections.swap(servers, start + current, start + current + dir);
                current += dir;
            }

            notifyDataSetChanged();
        }
    }

    public void selectServer(int position) {
        // The selected row is drawn invisible, which leaves a gap, for example during a drag.
        itemBinder.setSelectedUrl(servers.get(position).getUrl());
    }

    public void setEditMode(boolean isEditable) {
        itemBinder.setEditable(isEditable);
    }

    @Override
    protected void bindItemView(int position, @NonNull WebServer webServer, @NonNull View convertView) {
        this.itemBinder.bindView(position, convertView, webServer);

        // In a branded app, or with a custom web server, binding the fixed first row triggers
        // notifyDataSetChanged.
        if (MyChartManager.isBrandedApp() && position == 0) {
            this.notifyDataSetChanged();
        } else if (!MyChartManager.isBrandedApp() && WebServer.getCustomServerType() == WebServer.CustomServerType.CUSTOM_SERVER_WEBSERVER && position == 0) {
            this.notifyDataSetChanged();
        }
    }
}
