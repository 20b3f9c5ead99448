/*
 * Builds the "get ready" section of an appointment detail screen: a header that is shown or hidden
 * from one observable value, and a container of item views kept in step with an observable list.
 * setViewModel accepts only a FutureAppointmentDetailViewModel, clears this view's earlier
 * bindings, then binds the header value and the item list. Each list entry becomes a view created
 * by reflection from its item type's class, wrapped in a SeparatedItemView with a separator below
 * it, and hidden when the entry has no view model. A list reset rebuilds every child, while
 * remove, insert and replace events edit the container by index range, so the container's children
 * must stay index-aligned with the list.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.model.PEIndexRange;
import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.IPEListEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.BaseAppointmentViewModel;
import epic.mychart.android.library.appointments.ViewModels.AppointmentActionHandler;
import epic.mychart.android.library.appointments.ViewModels.FutureAppointmentDetailViewModel;
import epic.mychart.android.library.appointments.ViewModels.GetReadyItemType;
import epic.mychart.android.library.itemlist.models.OrganizationListViewModel;
import epic.mychart.android.library.shared.Views.SectionHeaderView;

import java.util.List;

/**
 * A linear layout for displaying future appointment details
 */
public class GetReadySectionView extends LinearLayout implements AppointmentInfoBinding {
    /**
     * Shown only while the bound header value is non-null; receives that value as its view model.
     */
    private SectionHeaderView sectionHeaderView;
    /**
     * Holds one SeparatedItemView per list entry, in list order, including entries that are
     * hidden.
     */
    private LinearLayout detailViewContainer;

    @Keep
    public GetReadySectionView(Context context) {
        super(context);
        // Every constructor calls initLayout, so both fields are set before setViewModel can run.
        initLayout();
    }

    private void initLayout() {
        // Inflating with this as root attaches the layout here, which is why the findViewById
        // calls below can find its ids.
        inflate(getContext(), R.layout.wp_get_ready_section_view, this);
        sectionHeaderView = findViewById(R.id.wp_section_header_view);
        detailViewContainer = findViewById(R.id.wp_detail_view_container);
    }

    /**
     * Instantiates the item's view class through its one-argument Context constructor, so any
     * class an item type returns must declare that constructor.
     */
    private FutureDetailBinding createItemView(GetReadyItemType itemType) {
        Class<? extends FutureDetailBinding> itemViewClass = itemType.getItemViewClass();
        try {
            return itemViewClass.getDeclaredConstructor(Context.class).newInstance(getContext());
        } catch (Exception e) {
            // Any reflective failure, such as a missing constructor, an abstract class or a
            // throwing constructor, surfaces as an Error that nothing in this class catches.
            throw new Error("GetReadySectionView - classes that implement IGetReadyItemView must extend from View and they must include the constructor " +
                    "that accepts a single Context parameter. This is needed for abstract instantiation via reflection.");
        }
    }

    @Override
    public void setViewModel(AppointmentActionHandler viewModel) {
        // Returning here also skips unregisterObserver, so bindings made by an earlier call stay
        // active.
        if (!(viewModel instanceof FutureAppointmentDetailViewModel)) {
            return;
        }
        FutureAppointmentDetailViewModel futureAppointmentDetailViewModel = (FutureAppointmentDetailViewModel)viewModel;
        // Clears this view's earlier registrations before new ones are added, so a repeated call
        // does not stack listeners from a previous view model.
        PEBindingManager.unregisterObserver(this);
        futureAppointmentDetailViewModel.getReadyChanges.bindTo(this, new IPEChangeEventListener<GetReadySectionView, OrganizationListViewModel>() {
            @Override
            public void onChange(GetReadySectionView view, OrganizationListViewModel oldValue, OrganizationListViewModel newValue) {
                // A null value hides the header; the item container is unaffected.
                if (newValue == null) {
                    sectionHeaderView.setVisibility(GONE);
                } else {
                    sectionHeaderView.setVisibility(VISIBLE);
                    sectionHeaderView.setViewModel(newValue);
                }
            }
        });
        // List events are applied as edits to detailViewContainer by index, which relies on every
        // earlier event having kept children and list entries aligned.
        futureAppointmentDetailViewModel.getReadyManager.itemsObservable.bindListTo(this, new IPEListEventListener<GetReadySectionView, FutureAppointmentDetailViewModel.GetReadyItemManager.GetReadyItemEntry>() {
            @Override
            public void onListReset(GetReadySectionView view, List<FutureAppointmentDetailViewModel.GetReadyItemManager.GetReadyItemEntry> oldList, List<FutureAppointmentDetailViewModel.GetReadyItemManager.GetReadyItemEntry> newList) {
                // A reset rebuilds every child from the new list, so the container's children stay
                // index-aligned with newList.
                view.detailViewContainer.removeAllViews();
                // For example, a new list of three entries yields three wrappers at indices 0, 1
                // and 2.
                for(FutureAppointmentDetailViewModel.GetReadyItemManager.GetReadyItemEntry itemEntry: newList) {
                    FutureDetailBinding createdView = view.createItemView(itemEntry.itemType);
                    LinearLayout container = new SeparatedItemView(view.getContext(), createdView);
                    BaseAppointmentViewModel itemModel = itemEntry.viewModel;
                    // A missing view model still adds a wrapper, hidden, so later index-based
                    // edits stay aligned with the list.
                    if (itemModel == null) {
                        container.setVisibility(GONE);
                    } else {
                        createdView.setViewModel(itemModel);
                    }
                    view.detailViewContainer.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }

            @Override
            public void onItemsRemoved(GetReadySectionView view, List<FutureAppointmentDetailViewModel.GetReadyItemManager.GetReadyItemEntry> oldList, List<FutureAppointmentDetailViewModel.GetReadyItemManager.GetReadyItemEntry> newList, PEIndexRange removedRange) {
                // The range's end index is exclusive and removal runs back to front; for start 1
                // and end 3 it removes index 2 and then index 1, whereas front-to-back removal
                // would shift the second target down.
                for(int i = removedRange.getEndIndex()-1; i >= removedRange.getStartIndex(); i--) {
                    view.detailViewContainer.removeViewAt(i);
                }
            }

            @Override
            public void onItemsInserted(GetReadySectionView view, List<FutureAppointmentDetailViewModel.GetReadyItemManager.GetReadyItemEntry> oldList, List<FutureAppointmentDetailViewModel.GetReadyItemManager.GetReadyItemEntry> newList, PEIndexRange insertedRange) {
                // Entries are inserted in ascending order, each at its final index; for a range
                // from 2 to 4, newList[2] goes to index 2 and then newList[3] to index 3.
                for(int i =  insertedRange.getStartIndex(); i < insertedRange.getEndIndex(); i++) {
                    FutureAppointmentDetailViewModel.GetReadyItemManager.GetReadyItemEntry itemEntry = newList.get(i);
                    FutureDetailBinding createdView = view.createItemView(itemEntry.itemType);
                    LinearLayout container = new SeparatedItemView(view.getContext(), createdView);
                    BaseAppointmentViewModel itemModel = itemEntry.viewModel;
                    if (itemModel == null) {
                        container.setVisibility(GONE);
                    } else {
                        createdView.setViewModel(itemModel);
                    }
                    // The index argument places the wrapper among existing children instead of
                    // appending it.
                    view.detailViewContainer.addView(container, i, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }

            @Override
            public void onItemsReplaced(GetReadySectionView view, List<FutureAppointmentDetailViewModel.GetReadyItemManager.GetReadyItemEntry> oldList, List<FutureAppointmentDetailViewModel.GetReadyItemManager.GetReadyItemEntry> newList, PEIndexRange oldRange, PEIndexRange newRange) {
                // Old views in the first range are removed first, back to front, before the new
                // range is inserted, so insertion indices refer to the updated newList.
                for(int i = oldRange.getEndIndex()-1; i >= oldRange.getStartIndex(); i--) {
                    view.detailViewContainer.removeViewAt(i);
                }
                // For example, an old range 1 to 3 and a new range 1 to 2 remove indices 2 and 1,
                // then insert newList[1] at index 1.
                for(int i =  newRange.getStartIndex(); i < newRange.getEndIndex(); i++) {
                    FutureAppointmentDetailViewModel.GetReadyItemManager.GetReadyItemEntry itemEntry = newList.get(i);
                    FutureDetailBinding createdView = view.createItemView(itemEntry.itemType);
                    LinearLayout container = new SeparatedItemView(view.getContext(), createdView);
                    BaseAppointmentViewModel itemModel = itemEntry.viewModel;
                    if (itemModel == null) {
                        container.setVisibility(GONE);
                    } else {
                        createdView.setViewModel(itemModel);
                    }
                    view.detailViewContainer.addView(container, i, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
        });
    }

    /**
     * Layout-inflation constructors also call initLayout so the fields are ready however the view
     * is created.
     */
    public GetReadySectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public GetReadySectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    /**
     * Stacks an item view vertically above a thin separator, so each list entry carries its own
     * divider.
     */
    private static class SeparatedItemView extends LinearLayout {
        private View separator;

        public SeparatedItemView(Context context, FutureDetailBinding itemView) {
            super(context);
            setOrientation(VERTICAL);
            // If the item is not a View, an empty placeholder View is used, and the wrapper shows
            // only the separator.
            View itemAsView = new View(context);
            if (itemView instanceof View) {
                itemAsView = (View)itemView;
            }
            // Inflated with a null root, so the separator's layout parameters come from the
            // explicit ones passed on the next lines.
            separator = inflate(context, R.layout.wp_thin_separator, null);
            addView(itemAsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // The separator height is read from a dimension resource and rounded to whole pixels.
            addView(separator, new LayoutParams(LayoutParams.MATCH_PARENT, Math.round(getResources().getDimension(R.dimen.wp_separator_height))));
        }
    }
}
