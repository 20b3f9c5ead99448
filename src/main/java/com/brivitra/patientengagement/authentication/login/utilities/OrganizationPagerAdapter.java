package com.brivitra.patientengagement.authentication.login.utilities;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.brivitra.patientengagement.authentication.login.fragments.AddOrgFragment;
import com.brivitra.patientengagement.authentication.login.fragments.OrgFragment;
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * OrganizationPagerAdapter -
 * The ViewPager adapter used to display Organization information.
 */
public class OrganizationPagerAdapter extends FragmentStateAdapter {

    private final boolean includeAddTab;
    private List<OrganizationLogin> organizations = null;
    /**
     * Maps an organization id to a stable adapter item id. Entries are never removed, so an id is
     * not reused for another organization.
     */
    private final Map<String, Long> itemIds = new HashMap<>();

    /**
     * Creates an OrganizationPagerAdapter for the given fragment.
     * @param f The owning fragment
     * @param includeAddTab Whether or not this adapter should include an "Add Organization" tab.
     */
    public OrganizationPagerAdapter(Fragment f, boolean includeAddTab) {
        super(f);
        this.includeAddTab = includeAddTab;
    }


    /**
     * getItemId
     * gets the item Id for a specific position. This will be stable across any call of notifyDataSetChanged().
     *
     * @param position the position to find the ItemId for
     * @return the Long value of the position
     */
    @Override
    public long getItemId(int position) {
        OrganizationLogin organization = getOrganization(position);
        if (organization == null) {
            // -1 marks the add tab. It is never in the map, so containsItem checks for it directly.
            return -1;
        }
        return getOrCreateItemId(organization);
    }

    private long getOrCreateItemId(OrganizationLogin organization) {
        // If we've already generated an ID for this org ID, return that same ID
        if (itemIds.containsKey(organization.getOrgId())) {
            return itemIds.get(organization.getOrgId());
        }

        // Otherwise, generate a new ID by using the highest orgID we've used.
        long itemId = 0;
        // The new id is one more than the largest id assigned so far. For example, with ids {0, 1,
        // 3} the next id is 4, and an empty map gives 0.
        for (String orgId: itemIds.keySet()) {
            if (itemIds.get(orgId) >= itemId) {
                // Set itemId to one higher than the ID of the max-numbered ID we've assigned.
                // This ensures we never return the same ID to different organizations.
                itemId = itemIds.get(orgId) + 1;
            }
        }
        // Store our new ID mapping.
        itemIds.put(organization.getOrgId(), itemId);
        return itemId;
    }

    @Override
    public boolean containsItem(long itemId) {
        if (itemId == -1) {
            return includeAddTab;
        }
        String matchOrgId = null;
        for (String orgId : itemIds.keySet()) {
            // The boxed Long is unboxed when compared with a long, so this compares values, not
            // references.
            if (itemIds.get(orgId) == itemId) {
                matchOrgId = orgId;
            }
        }
        if (matchOrgId != null && organizations != null) {
            for (OrganizationLogin org : organizations) {
                if (StringUtils.equalsNullSafe(org.getOrgId(), matchOrgId))
                    return true;
            }
        }
        return false;
    }

    /**
     * Creates the fragment to display the organization for the given position.
     * If this is a [includeAddTab] page adapter and we request an out-of-bounds tab, that will be the
     * AddOrgFragment.
     * @param position The position to return a new fragment for
     * @return A new fragment to display the organization at the provided position.
     */
    @NonNull
    @Override
    public Fragment createFragment(int position) {
        OrganizationLogin organizationLogin = getOrganization(position);

        if (organizationLogin == null) {
            return new AddOrgFragment();
        }  else {
            // The second argument is true only for the first organization.
            return OrgFragment.newInstance(organizationLogin, position == 0);
        }
    }

    /**
     * getOrganization
     * Used to retrieve the organizationLogin object that corresponds to a position
     * If position is equal to getOrganizations + 1 this will return null
     *
     * @param position the position to retrieve the organizationLogin object for
     * @return a organizationLogin object that matches the specified position, or null if not applicable
     */
    public OrganizationLogin getOrganization(int position) {
        if (organizations == null) {
            return null;
        } else if (position < organizations.size()) {
            return organizations.get(position);
        } else {
            // If we're asked to create a tab page out-of-bounds, it must be the "add account" tab.
            return null;
        }
    }

    /**
     * Helper method to find the current viewpager position from a matching org id
     * @param orgId id of org to search for
     * @return position of org matching org id or -1 if no organizations
     */
    public int getPositionForOrgId(String orgId) {
        if (organizations == null) {
            return -1;
        }
        for (int i = 0; i < organizations.size(); i++) {
            // Throws if an organization in the list has a null orgId.
            if (organizations.get(i).getOrgId().equals(orgId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * setOrganizations
     * Used to set the organizations for this adapter
     *
     * @param organizations THe organizations to be used to populate this adapter
     */
    public void setOrganizations(List<OrganizationLogin> organizations) {
        this.organizations = organizations;
        // Redraws the whole adapter. Item ids stay stable because they come from the orgId map,
        // not from positions.
        notifyDataSetChanged();
    }

    /**
     * getItemCount
     * Gets the number of items in this adapter
     *
     * @return the number of items in this adapter
     */
    @Override
    public int getItemCount() {
        if (organizations == null) {
            return includeAddTab? 1 : 0;
        } else {
            // For example, 3 organizations with the add tab give 4 pages, and page 3 is the add
            // tab.
            return organizations.size() + (includeAddTab? 1 : 0); // Size of the organizations plus a virtual "add account" tab.
        }
    }
}
