/*
 * Supplies the appointment list's RecyclerView adapter and the section adapters that feed it.
 * onCreateViewHolder maps an integer view type to an AppointmentListItemType and builds that
 * type's view class by reflection. The section adapters report header and row view types and bind
 * view models onto the resulting SectionHeaderView or AppointmentItemView. SectionAdapter takes
 * its rows from a bound SectionViewModel and calls notifyChanged when that section's organization
 * header changes. ExpandableSectionAdapter also asks a PastAppointmentsViewModel for more items,
 * and FooterSectionAdapter holds one spacer row whose height can be changed.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEListObservable;

import epic.mychart.android.library.appointments.ViewModels.AppointmentCountViewModel;
import epic.mychart.android.library.appointments.ViewModels.AppointmentListItemType;
import epic.mychart.android.library.appointments.ViewModels.BlankViewModel;
import epic.mychart.android.library.appointments.ViewModels.DetailItemViewModel;
import epic.mychart.android.library.appointments.ViewModels.PastAppointmentsViewModel;
import epic.mychart.android.library.appointments.ViewModels.SectionViewModel;
import epic.mychart.android.library.appointments.Views.AppointmentItemView;
import epic.mychart.android.library.lists.adapters.ListAdapterBase;
import epic.mychart.android.library.itemlist.models.OrganizationListViewModel;
import epic.mychart.android.library.shared.Views.SectionHeaderView;

import java.util.ArrayList;

public class AppointmentListAdapter extends ListAdapterBase {
    public AppointmentListAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // get returns null for an integer with no matching type; the blank View fallback still
        // hands RecyclerView a non-null holder.
        AppointmentListItemType type = AppointmentListItemType.get(viewType);
        if (type == null) {
            Log.e("MyChartError", "AppointmentListAdapter - invalid view type");
            return new AppointmentViewHolder(new View(parent.getContext()));
        }

        // Item views are created by reflection through their single Context constructor
        Class<?> viewClass = type.getViewClass();

        try {
            // The view class must extend View and declare a constructor taking only a Context.
            // Otherwise reflection throws (for example NoSuchMethodException) or the cast fails,
            // and the catch below handles it.
            View v = (View) viewClass.getDeclaredConstructor(Context.class).newInstance(parent.getContext());
            // Full list width with content height, so each row stretches across the list but sizes
            // vertically to its content.
            v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new AppointmentViewHolder(v);
        } catch (Exception e) {
            Log.e("MyChartError", "AppointmentListAdapter - classes that implement IAppointmentListItemView must extend from View and they must include the constructor that accepts a single Context parameter. This is needed for abstract instantiation via reflection.");
        }

        // Reached only when instantiation failed above; the row shows as an empty View instead of
        // crashing the list.
        return new AppointmentViewHolder(new View(parent.getContext()));
    }

    @Override
    protected View createSectionHeaderView(Context context) {
        return new SectionHeaderView(context);
    }

    @Override
    protected void bindSectionHeaderView(int position, View parent) {
        // Only clears the header here; section adapters fill it through bindHeaderView or
        // bindHeaderViewHolder.
        if (!(parent instanceof SectionHeaderView)) return;
        ((SectionHeaderView) parent).reset();
    }

    public static class AppointmentViewHolder extends RecyclerView.ViewHolder{
        AppointmentViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Section adapter holding a single footer spacer, backed by an AppointmentCountViewModel
     * whose height can be updated.
     */
    public static class FooterSectionAdapter extends SectionAdapterBase<DetailItemViewModel> {

        private final AppointmentCountViewModel footerViewModel;

        public FooterSectionAdapter(final int initialSize) {
            // The superclass needs a list before the footer view model exists, so an empty
            // placeholder is passed and replaced by setItems below.
            super(new PEListObservable<>(new ArrayList<DetailItemViewModel>()));

            footerViewModel = new AppointmentCountViewModel(0);
            // Starts the spacer at the caller's size, e.g. FooterSectionAdapter(48) leaves
            // countObservable at 48.
            footerViewModel.countObservable.setValue(initialSize);
            // Anonymous ArrayList subclass whose initializer adds the one footer item, so this
            // section always has exactly one row.
            setItems(new PEListObservable<DetailItemViewModel>(new ArrayList<DetailItemViewModel>() {{
                add(footerViewModel);
            }}));
        }

        public void setHeight(int height) {
            // The count observable doubles as the spacer height, so bound views see the new value
            // through that observable.
            footerViewModel.countObservable.setValue(height);
        }

        @Override
        public int getRowViewType(int position, DetailItemViewModel item) {
            // Every row in this section is a spacer, whatever its position or item.
            return AppointmentListItemType.FOOTER_SPACER.intValue();
        }

        @Override
        public void bindRowViewHolder(RecyclerView.ViewHolder holder, int position, DetailItemViewModel item) {
            View v = holder.itemView;
            if (!(v instanceof AppointmentItemView)) return;
            AppointmentItemView itemView = (AppointmentItemView) v;
            itemView.setViewModel(item);
        }

        @Override
        public boolean shouldShowHeader() {
            return false;
        }
    }

    public static class ExpandableSectionAdapter extends SectionAdapter{

        @Override
        public void bindRowViewHolder(RecyclerView.ViewHolder holder, int position, DetailItemViewModel item) {
            super.bindRowViewHolder(holder, position, item);
            // Binding a BlankViewModel row that is not first triggers loading more past
            // appointments. With rows [A, B, Blank], binding position 2 calls requestViewMore,
            // while a blank at position 0 does not.
            if (item instanceof BlankViewModel && position != 0 && sectionViewModel instanceof PastAppointmentsViewModel) {
                PastAppointmentsViewModel viewModel = (PastAppointmentsViewModel) sectionViewModel;
                viewModel.requestViewMore();
            }
        }
    }
    /**
     * Helper class for creating a section by binding a SectionViewModel
     */
    public static class SectionAdapter extends SectionAdapterBase<DetailItemViewModel> {
        protected SectionViewModel sectionViewModel;

        public SectionAdapter() {
            this(new PEListObservable<DetailItemViewModel>(new ArrayList<DetailItemViewModel>()));
        }

        public SectionAdapter(PEListObservable<DetailItemViewModel> list) {
            super(list);
        }

        /** Bind a SectionViewModel to this section */
        public void setSection(SectionViewModel section) {
            sectionViewModel = section;
            setItems(section.items);
            // The adapter is registered as the listener's owner and arrives as o, so the callback
            // reaches this section without capturing it.
            sectionViewModel.organizationViewModelObservable.addListener(this, new IPEChangeEventListener<SectionAdapter, OrganizationListViewModel>() {
                @Override
                public void onChange(SectionAdapter o, OrganizationListViewModel oldValue, OrganizationListViewModel newValue) {
                    o.notifyChanged();
                }
            });
        }

        @Override
        public boolean shouldShowHeader() {
            // A header shows only when a section is bound, headers are enabled and there is header
            // content; before setSection it is always hidden.
            return sectionViewModel != null && sectionViewModel.isHeaderEnabled() && sectionViewModel.hasHeaderContent();
        }

        /** Convenience method for binding an OrganizationListViewModel to the proper widget in the header view */
        private void bindHeader(SectionHeaderView headerView) {
            if (sectionViewModel == null) return;

            OrganizationListViewModel header = sectionViewModel.organizationViewModelObservable.getValue();
            // With no organization value yet the header view is left unchanged.
            if (header == null) return;

            headerView.setViewModel(header);
        }

        @Override
        public void bindHeaderView(View parent) {
            if (!(parent instanceof SectionHeaderView)) return;
            bindHeader((SectionHeaderView) parent);
        }

        @Override
        public int getHeaderViewType() {
            return AppointmentListItemType.SECTION_HEADER.intValue();
        }

        @Override
        public void bindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            View headerView = holder.itemView;
            if (!(headerView instanceof SectionHeaderView)) return;
            bindHeader((SectionHeaderView) headerView);
        }

        @Override
        public int getRowViewType(int position, DetailItemViewModel item) {
            // typeForItemViewModel picks the row type from the item's view model class; an
            // unmapped class throws an Error here rather than binding the wrong view.
            AppointmentListItemType viewType = AppointmentListItemType.typeForItemViewModel(item);
            if (viewType != null) {
                return viewType.intValue();
            }
            throw new Error("Unexpected AppointmentListItemViewModel type in getRowViewType in AppointmentListAdapterSection");
        }

        @Override
        public void bindRowViewHolder(RecyclerView.ViewHolder holder, int position, DetailItemViewModel item) {
            View v = holder.itemView;
            if (v instanceof AppointmentItemView) {
                ((AppointmentItemView) v).setViewModel(item);
            }else{
                // Reached for views that are not an AppointmentItemView, such as the blank
                // fallback from onCreateViewHolder; the row stays unbound.
                Log.e("MyChartError", "AppointmentListAdapter - invalid view holder item view");
            }
        }
    }
}
