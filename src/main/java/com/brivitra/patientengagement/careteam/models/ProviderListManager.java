package com.brivitra.patientengagement.careteam.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * This class is meant to provide basic organization and management for a list of providers.  Use this class if you want to do things like filter out
 * hidden providers and get lists of different groupings without having to write the logic yourself (which includes things like don't include a provider
 * in list X if it's already in list Y).
 */
public class ProviderListManager {
    /**
     * Whether the array is typed as EncounterSpecificListableProvider[] or OutpatientProvider[]
     * matters here, not just the elements inside it. The instanceof checks below test the array's
     * runtime type.
     */
    private final IListableProvider[] providers;
    private boolean bypassFilter = false;
    private boolean hideHiddenProviders = false;
    private SortOption sortOption;

    private ArrayList<IListableProvider> allProviders = new ArrayList<>();
    private ArrayList<IListableProvider> remainingProviders = new ArrayList<>();
    private ArrayList<IListableProvider> visibleProviders = new ArrayList<>();
    private ArrayList<IListableProvider> flaggedProviders = new ArrayList<>();


    /**
     * Create a new ProviderListManger
     * @param context The context
     * @param providers The array of providers.  This class will only handle EncounterSpecificListableProvider or OutpatientProvider.
     */
    ProviderListManager(Context context, final IListableProvider[] providers) {
        // A null input is treated as an empty list. With no providers, there are no sort options
        // and the fallback no-op sort is used.
        if (providers == null) {
            this.providers = new IListableProvider[0];
        } else {
            this.providers = providers;
        }

        // This branch is chosen by the first element only, and the loop casts every element, so a
        // mixed array starting with an encounter provider would throw ClassCastException.
        if (this.providers.length > 0 && this.providers[0] instanceof EncounterSpecificListableProvider) {
            for (IListableProvider listableProvider : this.providers) {
                EncounterSpecificListableProvider provider = (EncounterSpecificListableProvider) listableProvider;
                // A provider that is no longer current but has a last-in-room time is treated the
                // same as one added via RTLS. Both go only to the remaining list, never to
                // allProviders.
                boolean wasPulledFromRTLS =
                        !provider.isCurrent() && provider.getLastInRoom() != null;
                if (!provider.wasAddedViaRtls() && !wasPulledFromRTLS) {
                    allProviders.add(listableProvider);
                } else {
                    remainingProviders.add(listableProvider);
                }
                // Flagging does not depend on the split above, so a flagged provider also appears
                // in allProviders or in remainingProviders.
                if (provider.isThereNow()) {
                    flaggedProviders.add(listableProvider);
                }
            }
        } else {
            allProviders = new ArrayList<>(Arrays.asList(this.providers));
        }

        ArrayList<SortOption> sortOptions = getSortOptions(context);
        if (sortOptions.size() > 0) {
            sortOption = sortOptions.get(0);
        } else {
            // Used when the array type yields no sort options. This comparator treats every pair
            // as equal, so the stable sort keeps the input order.
            sortOption = new SortOption(0, "", new Comparator<IListableProvider>() {
                @Override
                public int compare(IListableProvider p1, IListableProvider p2) {
                    return 0;
                }
            });
        }

        // The field setup above must finish before this call, because refresh reads sortOption and
        // allProviders.
        refresh();
    }

    /**
     * Refresh the visible provider list.  This usually doesn't have to be called since we update it whenever appropriate settings are updated in this class.  However, it's easy to provide the feature should we need it.
     */
    public void refresh() {
        visibleProviders.clear();
        // Encounter lists show only providers that are current or featured, unless bypassFilter is
        // set.
        if (isEncounterList() && !isBypassFilter()) {
            for (IListableProvider p : allProviders) {
                if (p instanceof EncounterSpecificListableProvider) {
                    EncounterSpecificListableProvider provider = (EncounterSpecificListableProvider) p;
                    if (provider.isCurrent() || provider.isFeatured()) {
                        visibleProviders.add(p);
                    }
                } else {
                    visibleProviders.add(p);
                }
            }
        } else if (canHideAnyProvider() && !isHideHiddenProviders()) {
            for (IListableProvider p : allProviders) {
                if (p instanceof OutpatientProvider) {
                    if (!((OutpatientProvider) p).isHiddenFromCareTeam()) {
                        visibleProviders.add(p);
                    }
                } else {
                    visibleProviders.add(p);
                }
            }
        } else {
            visibleProviders = new ArrayList<>(allProviders);
        }
        // Every list is re-sorted with the current option on each refresh. The sort is stable, so
        // equal items keep their earlier relative order.
        Collections.sort(visibleProviders, sortOption.comparator);
        Collections.sort(remainingProviders, sortOption.comparator);
        Collections.sort(flaggedProviders, sortOption.comparator);
    }

    /**
     * Determine if any provider in this list can be hidden
     * @return True if at least one can be, false otherwise
     */
    public boolean canHideAnyProvider() {
        // Checking the array's runtime type guards the cast in the loop. An IListableProvider[]
        // that happens to hold only OutpatientProvider elements still returns false here.
        if (providers.length > 0 && providers instanceof OutpatientProvider[]) {
            for (IListableProvider p : providers) {
                OutpatientProvider provider = (OutpatientProvider) p;
                if (provider.canHideProvider()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Determine if we have an EncounterSpecificListableProvider array or not.
     * @return True if we do, false otherwise (including if we have an empty array)
     */
    public boolean isEncounterList() {
        if (providers.length > 0) {
            return providers instanceof EncounterSpecificListableProvider[];
        }
        return false;
    }

    /**
     * Get a sorted ArrayList of all the providers, excluding any that are flagged as relevant
     * @param sortedProviders An array list that is prepared for insert into the adapter
     * @return The list of providers
     */
    public ArrayList<IListableProvider> excludeFlagged(ArrayList<IListableProvider> sortedProviders) {
        ArrayList<IListableProvider> unflaggedProviders = new ArrayList<>();
        ArrayList<IListableProvider> flaggedProviders =
                getFlaggedProviders();
        for (IListableProvider p : sortedProviders) {
            // contains uses equals, so this is identity unless the provider classes override
            // equals.
            if (!flaggedProviders.contains(p)) {
                unflaggedProviders.add(p);
            }
        }
        return unflaggedProviders;
    }

    /**
     * Get a sorted ArrayList of providers that are flagged as relevant
     * @return The flagged providers, may be empty, never null.
     */
    public ArrayList<IListableProvider> getFlaggedProviders() {
        return new ArrayList<>(flaggedProviders);
    }

    /**
     * Get providers that were marked as added via RTLS or left in the room
     * @return A sorted ArrayList of these providers, may be empty, never null.
     */
    public ArrayList<IListableProvider> getRemainingProviders() {
        return new ArrayList<>(remainingProviders);
    }

    /**
     * Get the sorted and filtered providers
     * @return The array of providers, may be empty, never null.
     */
    public ArrayList<IListableProvider> getVisibleProviders() {
        return new ArrayList<>(visibleProviders);
    }

    /**
     * Get the currently selected sort option
     * @return The sort option
     */
    public SortOption getSortOption() {
        return sortOption;
    }

    /**
     * Get the list of sort options
     * @param context The context
     * @return A list of sort options (likely SortOption objects).  Empty if there are no providers.  Never null.
     */
    public ArrayList<SortOption> getSortOptions(Context context) {
        if (providers.length > 0 && (providers instanceof EncounterSpecificListableProvider[] || providers instanceof OutpatientProvider[])) {
            // The first element supplies the sort options for the whole list. Each call builds new
            // comparators and, for outpatient providers, replaces that element's collator.
            return providers[0].getSortOptions(context);
        }
        return new ArrayList<>();
    }

    /**
     * Get a list of the names from {@link SortOption}
     * @param context Context to pass to getSortOptions
     * @return A list of names, this list can be inserted into an adapter
     */
    public ArrayList<CharSequence> getSortOptionNames(Context context){
        ArrayList<CharSequence> names = new ArrayList<>();
        ArrayList<SortOption> sortOptions = getSortOptions(context);
        for (SortOption op : sortOptions) {
            names.add(op.getLabel());
        }
        return names;
    }

    /**
     * Try to find a provider that was pulled via a request to RTLS
     * @return True if we found one, false otherwise
     */
    public boolean hasEncounterLinkedProvider() {
        boolean hasEncounterLinkedProvider = false;
        for (IListableProvider p : providers) {
            if (p instanceof EncounterSpecificListableProvider) {
                EncounterSpecificListableProvider provider = (EncounterSpecificListableProvider) p;
                if (provider.getLastInRoom() != null) {
                    hasEncounterLinkedProvider = true;
                    break;
                }
            }
        }
        return hasEncounterLinkedProvider;
    }

    /**
     * Check to see if we have any providers that will show up on the screen based on the current filter/sorting settings
     * @return True if we do, false otherwise
     */
    public boolean hasProviders() {
        // Flagged providers are not counted on their own, so a list with only flagged providers
        // still needs them in visible or remaining to count.
        return getVisibleProviders().size() > 0 || getRemainingProviders().size() > 0;
    }

    /**
     * Get the current setting of whether or not to hide providers
     * @return True if we should, false otherwise
     */
    public boolean isHideHiddenProviders() {
        return hideHiddenProviders;
    }

    /**
     * Set the status of whether or not to hide providers.
     * @param hideHiddenProviders True if the providers should be hidden, false otherwise
     */
    public void setHideHiddenProviders(boolean hideHiddenProviders) {
        this.hideHiddenProviders = hideHiddenProviders;
        refresh();
    }

    /**
     * Get the status of whether or not we should bypass our filters for EncounterSpecificListableProvider list
     * @return True if we should, false otherwise
     */
    public boolean isBypassFilter() {
        return bypassFilter;
    }

    /**
     * Set the status of whether or not we should bypass our filters for EncounterSpecificListableProvider list
     * @param bypassFilter True if we should, false otherwise
     */
    public void setBypassFilter(boolean bypassFilter) {
        this.bypassFilter = bypassFilter;
        refresh();
    }

    /**
     * Set the sort option
     * @param sortOption The sort option.  See {@link #getSortOptions(Context)}
     */
    public void setSortOption(SortOption sortOption) {
        this.sortOption = sortOption;
        refresh();
    }

    /**
     * Whether past (no longer current and not featured) members of an encounter care team are
     * shown; they are hidden by the filter unless it is bypassed.
     */
    public boolean isShowingInactiveProviders() {
        return isBypassFilter();
    }

    public void setShowInactiveProviders(boolean showInactiveProviders) {
        setBypassFilter(showInactiveProviders);
    }

    /**
     * Whether providers the patient hid from the care team are shown. refresh leaves them out
     * while hideHiddenProviders is false (the default), so they show when it is true.
     */
    public boolean isShowingHiddenProviders() {
        return isHideHiddenProviders();
    }

    public void setShowHiddenProviders(boolean showHiddenProviders) {
        setHideHiddenProviders(showHiddenProviders);
    }

    /**
     * True when the encounter list holds members that the filter hides (not current, not
     * featured).
     */
    public boolean hasInactiveProviders() {
        if (!isEncounterList()) {
            return false;
        }
        for (IListableProvider p : allProviders) {
            if (p instanceof EncounterSpecificListableProvider) {
                EncounterSpecificListableProvider provider = (EncounterSpecificListableProvider) p;
                if (!provider.isCurrent() && !provider.isFeatured()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when providers of this list can be hidden, so the hidden ones can be shown or hidden.
     */
    public boolean hasHiddenProviders() {
        return canHideAnyProvider();
    }

    /**
     * Sorting by most recently visited needs at least one provider with a last-in-room time.
     */
    public boolean canSortByMostRecentlyVisited() {
        return hasEncounterLinkedProvider();
    }

    public ArrayList<CharSequence> getSortOptionTitles(Context context) {
        return getSortOptionNames(context);
    }

    /**
     * This class is used to help define sort options in the provider list.
     */
    public static class SortOption {
        private final String label;
        private final int id;
        private final Comparator<IListableProvider> comparator;

        /**
         * The id identifies the menu item. The fallback option built in the constructor uses 0.
         */
        SortOption(int id, String label, Comparator<IListableProvider> comparator) {
            this.label = label;
            this.id = id;
            this.comparator = comparator;
        }

        /**
         * Get a unique Id for this sort option
         * @return Gets an ID we can use to identify the sort option
         */
        public int getId() {
            return id;
        }

        /**
         * Get the name of this sort option
         * @return The name of this sort option
         */
        public String getLabel() {
            return label;
        }

        public int getMenuItemId() {
            return getId();
        }

        public String getTitle() {
            return getLabel();
        }
    }
}
