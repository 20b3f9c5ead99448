/*
 * Shows one flowsheet as a list row: its name, a subtitle naming the rows it tracks, and optional
 * start and end dates. The constructor finds the views, makes the root the click target and reads
 * the list separator once. bind stores the flowsheet and listener, then fills every view, hiding
 * each piece that has no data. The subtitle is built from the display row groups. Systolic and
 * diastolic rows, or bolus and basal insulin rows, collapse into one label when the flowsheet
 * reports that pair.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.Map;

class FlowsheetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    interface OnFlowsheetClickListener {
        void onFlowsheetClick(Flowsheet flowsheet);
    }

    private Flowsheet flowsheet;

    private View rootView;
    private TextView titleView;
    private TextView subtitleView;
    private View startDateRoot;
    private TextView startDateView;
    private View endDateRoot;
    private TextView endDateView;
    /**
     * Looked up once per holder in the constructor and reused for every subtitle this holder
     * builds.
     */
    private String separator;
    private OnFlowsheetClickListener listener;

    public FlowsheetViewHolder(View itemView) {
        super(itemView);
        rootView = itemView.findViewById(R.id.wp_flowsheet_root);
        titleView = itemView.findViewById(R.id.wp_flowsheet_title);
        subtitleView = itemView.findViewById(R.id.wp_flowsheet_subtitle);
        startDateRoot = itemView.findViewById(R.id.wp_flowsheet_start_date_root);
        startDateView = itemView.findViewById(R.id.wp_flowsheet_start_date);
        endDateRoot = itemView.findViewById(R.id.wp_flowsheet_end_date_root);
        endDateView = itemView.findViewById(R.id.wp_flowsheet_end_date);

        rootView.setOnClickListener(this);

        separator = CustomStrings.lookupString(itemView.getContext(), CustomStrings.StringType.LIST_SEPARATOR_PRIMARY);
    }

    /**
     * Puts the separator only between entries. For example, values A then B give A, separator, B,
     * with no leading separator.
     */
    private void appendSeparated(StringBuilder builder, String value) {
        if (builder.length() != 0) {
            builder.append(separator);
        }
        builder.append(value);
    }

    /**
     * Walks each display group's row ids. A row normally adds its own name, but paired rows add
     * one shared label once both halves have been seen in the same group.
     */
    private String buildSubtitle(Flowsheet flowsheet) {
        StringBuilder builder = new StringBuilder();
        Map<String, FlowsheetRow> rowMap = flowsheet.getRowMap();
        boolean hasBloodPressure = flowsheet.hasPairedRows();
        boolean hasInsulin = flowsheet.hasSecondPair();
        for (FlowsheetRowGroup group : flowsheet.getDisplayRowGroups()) {
            // The flags are reset for each group, so halves that sit in different groups never
            // combine into a label.
            boolean hasSystolic = false;
            boolean hasDiastolic = false;
            boolean hasBolus = false;
            boolean hasBasal = false;

            for (String rowId : group.getRowIds()) {
                // Every id in a group must be a key of the row map. A missing id gives a null row,
                // and the next line then throws.
                FlowsheetRow row = rowMap.get(rowId);

                // For example, with paired rows, a group of systolic, diastolic and weight gives
                // the blood pressure label followed by the weight row's name. A lone systolic row
                // adds nothing.
                if (hasBloodPressure && (row.isSystolic() || row.isDiastolic())) {
                    if (row.isSystolic()) {
                        hasSystolic = true;
                    } else if (row.isDiastolic()) {
                        hasDiastolic = true;
                    }

                    // Clearing both flags lets a second systolic and diastolic pair in the same
                    // group add another label.
                    if (hasSystolic && hasDiastolic) {
                        appendSeparated(builder, getContext().getString(R.string.wp_flowsheet_blood_pressure));
                        hasSystolic = false;
                        hasDiastolic = false;
                    }
                } else if (hasInsulin && (row.isInsulinBolus() || row.isInsulinBasal())) {
                    if (row.isInsulinBolus()) {
                        hasBolus = true;
                    } else if (row.isInsulinBasal()) {
                        hasBasal = true;
                    }

                    if (hasBolus && hasBasal) {
                        appendSeparated(builder, getContext().getString(R.string.wp_trackmyhealth_insulin_delivery));
                        hasBolus = false;
                        hasBasal = false;
                    }
                } else {
                    appendSeparated(builder, row.getName());
                }
            }
        }

        return builder.toString();
    }

    void bind(Flowsheet flowsheet, OnFlowsheetClickListener listener) {
        this.flowsheet = flowsheet;
        this.listener = listener;

        final String name = flowsheet.getName();
        final String hasValues = buildSubtitle(this.flowsheet);
        titleView.setText(name);
        // The subtitle is hidden when blank and made visible again when it has text, so a
        // recycled holder shows it after showing a flowsheet with no rows.
        if (!StringUtils.isBlank(hasValues)) {
            subtitleView.setText(hasValues);
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.GONE);
        }

        // Each date uses the LONG format. Its whole root is hidden when the date is null, so a
        // recycled holder never keeps a stale date.
        String date;
        if (flowsheet.getStartDate() != null) {
            date = DateUtil.formatDateOfType(getContext(), flowsheet.getStartDate(), DateUtil.DateFormatType.LONG);
            startDateView.setText(date);
            startDateRoot.setVisibility(View.VISIBLE);
        } else {
            startDateRoot.setVisibility(View.GONE);
        }

        if (flowsheet.getEndDate() != null) {
            date = DateUtil.formatDateOfType(getContext(), flowsheet.getEndDate(), DateUtil.DateFormatType.LONG);
            endDateView.setText(date);
            endDateRoot.setVisibility(View.VISIBLE);
        } else {
            endDateRoot.setVisibility(View.GONE);
        }
    }

    public Context getContext() {
        return rootView.getContext();
    }

    @Override
    public void onClick(View view) {
        // Taps are ignored when bind was given a null listener.
        if (listener != null) {
            listener.onFlowsheetClick(flowsheet);
        }
    }
}
