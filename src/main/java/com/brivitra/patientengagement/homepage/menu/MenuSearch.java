/*
 * Matches typed text against a set of menu groups and reports the matches to a listener, with the
 * matched part in bold. As a TextWatcher, onTextChanged debounces edits. It removes the previously
 * queued runnable and posts a new one on the handler, at once for blank text and after 200 ms
 * otherwise. The runnable calls search, which trims and accent-strips the query and passes it as a
 * single term to searchTerms over the groups given to setMenuGroups. It then logs an audit event
 * and hands the results to the listener.
 */
package com.brivitra.patientengagement.homepage.menu;

import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.audit.HomePageMenuAuditEvent;
import com.brivitra.patientengagement.homepage.audit.HomePageMenuAuditEventUtils;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuItem;
import com.brivitra.patientengagement.homepage.menu.webservice.items.SearchResult;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MenuSearch implements TextWatcher
{
    private SearchResultsListener resultsListener;
    /**
     * The no-argument Handler uses the looper of the thread that constructs this object, so queued
     * searches run on that thread, and construction fails on a thread without a looper.
     */
    private Handler handler = new Handler();
    /**
     * The last queued search, kept so the next edit can remove it before it runs.
     */
    private Runnable pendingSearch;

    private boolean skipClearAudit = false;

    private List<MenuGroup> menuGroups;

    private String stripAccents(String input) {
        // NFD splits an accented letter into its base letter plus combining marks, and dropping
        // every non-ASCII character removes the marks, so "é" becomes "e"; any other non-ASCII
        // character disappears entirely.
        return Normalizer.normalize(input, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
    }

    /**
     * Bolds every non-overlapping, case-insensitive occurrence of query in text. The indices come
     * from the lowercased string, so they assume lowercasing keeps the length. A blank query
     * returns the text with no spans.
     */
    public CharSequence highlightMatch(String text, String query) {
        Spannable spannable = new SpannableString(text);
        if (StringUtils.isBlank(query))
        {
            return spannable;
        }
        int startIndex = 0;
        boolean hasMatch = false;
        do {
            startIndex = text.toLowerCase().indexOf(query.toLowerCase(), startIndex);
            hasMatch = startIndex != -1;
            if (hasMatch)
            {
                spannable.setSpan(new StyleSpan(Typeface.BOLD),
                        startIndex, startIndex + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Skipping past the whole match keeps spans apart: for text "Lab Labs" and query
                // "lab" the spans are 0–3 and 4–7, then indexOf from 7 returns -1 and the loop
                // ends.
                startIndex += query.length();
            }
        } while (hasMatch);

        return spannable;
    }
    /**
     * Performs a search against the items loaded into this MenuSearch instance.
     * This method can only perform a pure text search- if a method uses synonyms or anything else,
     * you will need to use the searchTerms method instead.
     *
     * @param query The search text.
     * @return A list of SearchResults.
     */
    public List<SearchResult> search(String query)
    {
        if (StringUtils.isBlank(query))
        {
            return null;
        }

        String cleaned = stripAccents(query.trim());
        if (StringUtils.isBlank(cleaned))
        {
            // A query made only of non-ASCII characters is non-blank before stripping but empty
            // after it, and also yields null.
            return null;
        }
        List<String> cleanedTerms = new ArrayList<String>();
        cleanedTerms.add(cleaned);

        return searchTerms(cleanedTerms);
    }

    /**
     * Gives at most one result per item, in group then item order, taken from the first of the
     * display text and then the synonyms that contains any term. Item strings are accent-stripped
     * and lowercased but terms are only lowercased, so terms must already be accent-free, as
     * search makes them. Returns null when no groups are set.
     */
    public List<SearchResult> searchTerms(List<String> queryTerms)
    {
        if (menuGroups == null)
        {
            return null;
        }
        List<SearchResult> results = new ArrayList<SearchResult>();

        for (MenuGroup group : menuGroups)
        {
            for (MenuItem item : group.getMenuItems())
            {
                List<String> allMatchStrings = new ArrayList<>();
                allMatchStrings.add(item.getDisplayText());
                if (item.getSynonyms() != null)
                {
                    allMatchStrings.addAll(Arrays.asList(item.getSynonyms()));
                }

                boolean matched = false;
                for (int i = 0; i < allMatchStrings.size() && !matched; i++)
                {
                    String itemString = allMatchStrings.get(i);
                    for (int j = 0; j < queryTerms.size() && !matched; j++) {
                        String query = queryTerms.get(j);
                        // The test uses the accent-stripped item string, but highlightMatch
                        // searches the original text, so a match found only after stripping, such
                        // as "cafe" against "Café", comes back with no bold span.
                        if (stripAccents(itemString).toLowerCase().contains(query.toLowerCase()))
                        {
                            CharSequence matchedText = highlightMatch(itemString, query);
                            CharSequence matchedTextDescription = matchedText;

                            // A matched string that differs from the display text, ignoring case,
                            // is a synonym. For display text "Lab Results", synonym "Tests" and
                            // query "test", the title is "Lab Results" and the description is
                            // "Tests" with "Test" in bold. When the display text itself matched,
                            // it is the bolded title and the description is null.
                            if (!matchedText.toString().equalsIgnoreCase(item.getDisplayText()))
                            {
                                matchedText = item.getDisplayText();
                            } else
                            {
                                matchedTextDescription = null;
                            }
                            SearchResult result = new SearchResult(item,
                                    group,
                                    matchedText,
                                    matchedTextDescription,
                                    item.getIconDescriptor(),
                                    itemString);
                            results.add(result);
                            matched = true;
                        }
                    }
                }
            }
        }
        return results;
    }

    /**
     * Call this to set the dataset for this MenuSearch. Items which are searched in future
     * search calls will come from this set of menu groups.
     *
     * @param menuGroups A list of MenuGroups containing items to be searched.
     */
    public void setMenuGroups(List<MenuGroup> menuGroups)
    {
        this.menuGroups = menuGroups;
    }

    void setResultsListener(SearchResultsListener resultsListener)
    {
        this.resultsListener = resultsListener;
    }

    /**
     * Only the next run of the queued search reads the flag, and only a blank-text run acts on it;
     * a runnable removed by a later edit never resets it.
     */
    public void skipNextClearAudit()
    {
        this.skipClearAudit = true;
    }

    public void afterTextChanged(Editable s)
    {
        //Not used.
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        //Not used.
    }

    public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
    {
        // Removing the earlier runnable means only the last edit in a burst faster than 200 ms is
        // searched and audited.
        if (pendingSearch != null)
        {
            handler.removeCallbacks(pendingSearch);
        }
        pendingSearch = new Runnable() {
            @Override public void run() {
                if (resultsListener != null)
                {
                    if (StringUtils.isBlank(s))
                    {
                        if (!skipClearAudit)
                        {
                            HomePageMenuAuditEventUtils.INSTANCE.logEvent(new HomePageMenuAuditEvent(HomePageMenuAuditEvent.MenuActionType.INPUT_CLEARED, ""));
                        }
                        resultsListener.onResultsChanged(null);
                    } else
                    {
                        List<SearchResult> results = search(s.toString());
                        // count above before means this edit inserted more characters than it
                        // replaced, as when pasting "ab" over one character. A same-length
                        // replacement or a deletion counts as INPUT_DELETED.
                        HomePageMenuAuditEvent.MenuActionType actionType = count - before > 0? HomePageMenuAuditEvent.MenuActionType.INPUT_ENTERED : HomePageMenuAuditEvent.MenuActionType.INPUT_DELETED;
                        HomePageMenuAuditEventUtils.INSTANCE.logEvent(new HomePageMenuAuditEvent(actionType, s.toString(), results));
                        resultsListener.onResultsChanged(results);
                    }
                }
                skipClearAudit = false;
            }
        };
        if (StringUtils.isBlank(s))
        {
            //Cancel any pending searches and immediately show menu.
            handler.post(pendingSearch);
        } else
        {
            //If the text changes within 200ms, cancel this search and wait again.
            handler.postDelayed(pendingSearch, 200);
        }
    }

    /**
     * Receives null for blank input, for a query that strips to nothing, or when no groups are
     * set; otherwise it receives the list from searchTerms, which may be empty.
     */
    public interface SearchResultsListener
    {
        void onResultsChanged(List<SearchResult> results);
    }
}
