/*
 * Fills a RecyclerView from a list of health advisories, where DummyHealthAdvisory entries become
 * section headers (view type 1) and every other entry becomes an advisory row (view type 0).
 * getItemViewType, onCreateViewHolder and onBindViewHolder all rely on the same instanceof test,
 * so the cast in onBindViewHolder matches the holder that was created. Rows get their status text
 * and colour from HealthAdvisoryStatusFormatter and their available action from
 * HealthAdvisoryUtils. The list given to the constructor is held by reference, not copied.
 */
package epic.mychart.android.library.healthadvisories;

import android.content.Context;
import android.util.MutableInt;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.AndroidCompat;

import java.util.List;

public class HealthAdvisoryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // ----------------------------------------------------------
    // Member Variables
    // ----------------------------------------------------------

    private List<HealthAdvisory> advisories;
    private Context context;

    // ----------------------------------------------------------
    // Constructor(s)
    // ----------------------------------------------------------

    public HealthAdvisoryListAdapter(Context context, List<HealthAdvisory> advisories){
        this.context = context;
        this.advisories = advisories;
    }

    // ----------------------------------------------------------
    // Private Methods
    // ----------------------------------------------------------

    private void bindItem(HealthAdvisoryViewHolder item, String advisoryTitle, HealthAdvisory advisory, HealthAdvisory.Status status, StringBuilder lastDone){
        StringBuilder DateStatusTxt = new StringBuilder();
        StringBuilder HighLevelStatusTxt = new StringBuilder();
        // The colour starts as Unknown. The formatter leaves it unchanged for a pending update and
        // for an unrecognised status, so those rows show this colour.
        MutableInt colorId = new MutableInt(R.color.wp_HealthAdvisory_Unknown);
        // The arguments land in order: DateStatusTxt gets the full status sentence and
        // HighLevelStatusTxt gets only the formatted date. lastDone is the buffer the formatter
        // clears when an update is pending, so pending rows show no last done text.
        HealthAdvisoryStatusFormatter.populateStatus(advisory, context, DateStatusTxt, HighLevelStatusTxt, colorId, lastDone);

        HealthAdvisoryUtils.HealthAdvisoryActions actions = HealthAdvisoryUtils.resolveActions(advisory);

        // colorId holds a colour resource id, which is turned into a colour value here before
        // binding.
        item.bind(advisoryTitle, lastDone.toString(), DateStatusTxt.toString(), AndroidCompat.getColorFromResources(context.getResources(), colorId.value), advisory.getTopicId(), actions);
    }
    // ----------------------------------------------------------
    // Overrides
    // ----------------------------------------------------------
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        HealthAdvisory data = this.advisories.get(position);
        if (data instanceof DummyHealthAdvisory){
            DummyHealthAdvisory item = (DummyHealthAdvisory) data;
            HealthAdvisoryHeaderHolder viewHolder = (HealthAdvisoryHeaderHolder) holder;

            // getDimension gives a float pixel size, and rounding turns, say, 8.4 into 8 for
            // setPadding.
            int paddingTop = Math.round(context.getResources().getDimension(R.dimen.wp_general_padding_half));

            // The overdue header is bound without padding, while the due, due-soon and pending
            // headers get half the general padding above them.
            if (item.isOverdue()){
                viewHolder.bindHeader(R.string.wp_advisory_over_due);
            }
            else if (item.isDue()){
                viewHolder.bindHeaderWithPadding(R.string.wp_advisory_due, paddingTop);
            }
            else if (item.isDueSoon()){
                viewHolder.bindHeaderWithPadding(R.string.wp_advisory_not_due, paddingTop);
            }
            else if (item.isPending()){
                viewHolder.bindHeaderWithPadding(R.string.wp_advisory_pending, paddingTop);
            }
        }
        else {
            HealthAdvisory advisory = data;
            // getLastDoneText yields an empty string when there is no last done date or the status
            // is Addressed or Completed.
            bindItem((HealthAdvisoryViewHolder) holder, advisory.getName(), advisory, advisory.getStatus(), new StringBuilder(HealthAdvisoryStatusFormatter.getLastDoneText(advisory, context)));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflate the custom layout
        LayoutInflater inflater = LayoutInflater.from(context);

        RecyclerView.ViewHolder holder = null;

        // These cases must match getItemViewType, which only returns 0 or 1.
        switch (viewType){
            case 0:
                View normalView = inflater.inflate(R.layout.wp_had_item, parent, false);
                holder = new HealthAdvisoryViewHolder(normalView);
                break;
            case 1:
                View headerView = inflater.inflate(R.layout.wp_had_header, parent, false);
                holder = new HealthAdvisoryHeaderHolder(headerView);
                break;
        }
        return holder;
    }

    @Override
    public int getItemCount()
    {
        return advisories.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        HealthAdvisory item = this.advisories.get(position);
        if (item instanceof DummyHealthAdvisory){
            return 1;
        }

        return 0;
    }
}
