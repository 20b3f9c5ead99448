/*
 * Feeds a RecyclerView from one list of Flowsheet objects in which FlowsheetSectionHeader entries
 * sit among ordinary flowsheets. getItemViewType sorts each position into a header or a flowsheet
 * type, and onCreateViewHolder inflates the matching layout for that type. onBindViewHolder casts
 * the holder back using the same instanceof test, so the two checks must stay in step. Tapping a
 * flowsheet cell starts its detail activity through launchDetail.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.SectionHeaderHolder;

import java.util.List;

class FlowsheetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Held by reference, not copied, so the caller's list and this adapter share one set of items.
	 */
	private List<Flowsheet> flowsheets;

	public FlowsheetAdapter(List<Flowsheet> flowsheets) {
		this.flowsheets = flowsheets;
	}

	/**
	 * View-type codes returned by getItemViewType and switched on in onCreateViewHolder.
	 */
	private static final int TYPE_FLOWSHEET = 1;
	private static final int TYPE_SECTION_HEADER = 2;

	@Override
	public int getItemViewType(int position) {
		return flowsheets.get(position) instanceof FlowsheetSectionHeader
				? TYPE_SECTION_HEADER : TYPE_FLOWSHEET;
	}

	@Override
	public int getItemCount() {
		return flowsheets.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
		switch (viewType) {
			case TYPE_FLOWSHEET:
				View flowsheetButton = layoutInflater.inflate(R.layout.wp_tmh_flowsheet_cell, parent, false);
				return new FlowsheetViewHolder(flowsheetButton);
			case TYPE_SECTION_HEADER:
				View sectionHeader = layoutInflater.inflate(R.layout.wp_section_header_view_holder, parent, false);
				return new SectionHeaderHolder(sectionHeader);
		}

		// Any other view type yields null; getItemViewType only ever produces the two codes above.
		return null;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		final Flowsheet flowsheet = flowsheets.get(position);

		if (flowsheet instanceof FlowsheetSectionHeader) {
			SectionHeaderHolder sectionHeaderHolder = (SectionHeaderHolder) holder;
			sectionHeaderHolder.setHeaderText(((FlowsheetSectionHeader) flowsheet).getTitle());
		}
		else {
			FlowsheetViewHolder flowsheetViewHolder = (FlowsheetViewHolder) holder;
			flowsheetViewHolder.bind(flowsheet, new FlowsheetViewHolder.OnFlowsheetClickListener() {
				@Override
				public void onFlowsheetClick(Flowsheet flowsheet) {
					// The activity is started from the holder's own context, using the flowsheet
					// handed to the callback rather than the one captured from the list.
					launchDetail(((FlowsheetViewHolder) holder).getContext(), flowsheet);
				}
			});
		}
	}

	private void launchDetail(Context context, Flowsheet flowsheet) {
		Intent intent = FlowsheetDetailActivity.makeIntent(context, flowsheet);
		context.startActivity(intent);
	}
}
