package epic.mychart.android.library.healthsummary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Session;

import java.util.List;

/**
 * This adapter is for creating health summary items in the recycler view.
 * @param <T> T is the class of the health summary data.
 */
public abstract class HealthSummaryAdapter<T> extends RecyclerView.Adapter<HealthSummaryViewHolder>
{
    /**
     * The context is used for inflation and strings and is passed to the cells as given.
     */
    protected Context context;
    protected List<T> items;
    protected PatientContext patientContext;

    public HealthSummaryAdapter(Context context, List<T> items)
    {
        this.context = context;
        this.items = items;
        // The patient context is read once when the adapter is built, from the session at that
        // time.
        patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess());
    }

    protected Context getContext()
    {
        return context;
    }

    protected PatientContext getPatientContext()
    {
        return patientContext;
    }

    /**
     * Gets the subtitle for an item.
     * @param item The item.
     * @return The subtitle.
     */
    protected String getSubtitle(T item)
    {
        // The default empty subtitle is overridden by subclasses that show organization data.
        return "";
    }

    /***
     * Gets the organization information for an item.
     * @param item The item.
     * @return the organization object for the organization field.
     */
    protected List<OrganizationInfo> getOrganizations(T item) {return null;}

    /**
     * Gets the note text for an item.
     * @param item The item.
     * @return The note.
     */
    protected abstract String getNoteText(T item);

    /**
     * Gets the title for an item.
     * @param item The item.
     * @return The title.
     */
    protected abstract String getTitle(T item);

    /**
     * Gets the badge count for an item.
     * @return the badge count.
     */
    protected int getBadgeCount(T item)
    {
        return 0;
    }

    /**
     * Binds any other views that are unique to this HealthSummary item.
     * @param item The item that the views are part of.
     * @param holder The ViewHolder of those views.
     */
    protected void bindCell(T item, HealthSummaryViewHolder holder){

    }

    /**
     * Is the item to be rendered normal or highlighted.
     * @param item The item.
     */
    protected boolean isHighlighted(T item) {return false;}

    /**
     * Binds the data to the ViewHolder.
     * @param holder The holder to bind the item to.
     * @param position The position of the item.
     */
    @Override
    public void onBindViewHolder(HealthSummaryViewHolder holder, int position)
    {
        // The items list is shared with the fragment by reference, so changes to it must be
        // followed by a rebind to keep positions valid.
        T item = items.get(position);
        holder.bindTitleAndSubtitle(getTitle(item), getNoteText(item));
        holder.bindHealthSummaryIcon(getBadgeCount(item));
        // getTitle is called a second time here, so subclasses must return the same value on each
        // call.
        holder.bindExternalData(getSubtitle(item), isHighlighted(item), getOrganizations(item),getTitle(item), context);
        // bindCell runs last, so subclass bindings can override anything the shared binders set.
        bindCell(item, holder);
    }

    /**
     * Create a new view holder for the item.
     * @return The view holder.
     */
    @Override
    public HealthSummaryViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(context).inflate(R.layout.wp_hsu_cell, parent, false);
        final HealthSummaryViewHolder viewHolder = new HealthSummaryViewHolder(v);
        return viewHolder;
    }

    @Override
    public int getItemCount()
    {
        // Throws if the adapter was built with a null list.
        return items.size();
    }
}
