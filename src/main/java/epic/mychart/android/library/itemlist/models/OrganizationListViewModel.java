/*
 * Backs a detail row that shows the current organization and whether any organizations exist,
 * using two observables. The constructor publishes the current organization and a
 * has-organizations flag. buildResult later packages the stored selected item and list for the
 * caller.
 */
package epic.mychart.android.library.itemlist.models;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.appointments.ViewModels.DetailItemViewModel;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.List;

public class OrganizationListViewModel implements DetailItemViewModel {
    private final PEChangeObservable<DisplayText> itemObservable;
    private final PEChangeObservable<Boolean> hasOrganizations;
    /**
     * Set only by the constructor; setSelectedItem updates the observable but not this field, so
     * buildResult uses the constructor value.
     */
    private DisplayText selectedItem;
    private List<OrganizationInfo> organizations;

    public OrganizationListViewModel(DisplayText currentOrganization) {
        // With no list, this model reports no organizations and buildResult returns null.
        this(currentOrganization, null, null);
    }

    public OrganizationListViewModel(DisplayText currentOrganization,
                                     List<OrganizationInfo> organizations,
                                     DisplayText selectedItem) {
        itemObservable = new PEChangeObservable<>(null);
        hasOrganizations = new PEChangeObservable<>(null);
        this.organizations = organizations;
        this.selectedItem = selectedItem;
        setSelectedItem(currentOrganization);
        // A null or empty list publishes false; for example, a list of two publishes true.
        setHasOrganizations(organizations != null && organizations.size() > 0);
    }

    /**
     * Returns null when the list is null or empty or no selected item was given; otherwise it
     * pairs the selected item with the list.
     */
    public OrganizationSelection buildResult(){
        return organizations == null ||
                organizations.size() == 0 ||
                selectedItem == null ?
                null :
                new OrganizationSelection(selectedItem, organizations);
    }

    public PEChangeObservable<DisplayText> getItemObservable(){
        return itemObservable;
    }

    public PEChangeObservable<Boolean> getHasOrganizationsObservable(){
        return hasOrganizations;
    }

    public void setSelectedItem(DisplayText selectedItem){
        this.itemObservable.setValue(selectedItem);
    }

    public void setHasOrganizations(Boolean hasOrganizations){
        this.hasOrganizations.setValue(hasOrganizations);
    }


    public static class OrganizationSelection {
        private DisplayText item;
        private List<OrganizationInfo> organizations;

        public OrganizationSelection(DisplayText item, List<OrganizationInfo> organizations){
            this.item = item;
            this.organizations = organizations;
        }

        public List<OrganizationInfo> getOrganizations(){
            return organizations;
        }

        /**
         * Assumes item is non-null, which holds for any selection buildResult creates.
         */
        public String getItemText(Context context) {
            return item.getString(context);
        }
    }
}
