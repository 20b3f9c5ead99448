/*
 * Shows one flowsheet reading as a RecyclerView row: its date, its time, one or two values
 * coloured by state, optional metadata text, and a spoken description for accessibility. The
 * constructor looks up the child views once and makes the root view the click target. Each call to
 * bind stores the flowsheet, row, reading and listener, then refills every view. Until bind has
 * run, the listener is null and clicks are ignored. After that, a click hands the most recently
 * bound objects back to the listener.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.DateUtil;

class FlowsheetReadingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * Receives the same three objects that were last passed to bind, so the receiver knows which
     * flowsheet, row and reading was tapped.
     */
    interface OnReadingClickListener {
        void onReadingClick(Flowsheet flowsheet, FlowsheetRowWithReadings row, FlowsheetReading reading);
    }

    /**
     * These are kept only so that onClick can report them. They are replaced on every bind, so
     * they always describe the data now on screen.
     */
    private Flowsheet flowsheet;
    private FlowsheetRowWithReadings row;
    private FlowsheetReading reading;

    private View rootView;
    private TextView dateView;
    private TextView timeView;
    private TextView readingView;
    private TextView slashView;
    private TextView readingView2;
    private TextView metadataView;

    private FlowsheetReadingViewHolder.OnReadingClickListener listener;

    public FlowsheetReadingViewHolder(View itemView) {
        super(itemView);
        rootView = itemView.findViewById(R.id.wp_flowsheet_row_detail_root);
        dateView = itemView.findViewById(R.id.wp_flowsheet_row_date);
        timeView = itemView.findViewById(R.id.wp_flowsheet_row_time);
        readingView = itemView.findViewById(R.id.wp_flowsheet_row_detail_reading);
        slashView = itemView.findViewById(R.id.wp_flowsheet_row_detail_slash);
        readingView2 = itemView.findViewById(R.id.wp_flowsheet_row_detail_reading2);
        metadataView = itemView.findViewById(R.id.wp_flowsheet_row_detail_metadata);
        // Only the root view is wired to this holder. Taps anywhere in the row reach onClick
        // through it.
        rootView.setOnClickListener(this);
    }

    /**
     * Supplies the Context used for strings, colours and date formatting. It is taken from a child
     * view that the constructor looked up.
     */
    private Context getContext() {
        return dateView.getContext();
    }

    void bind(Flowsheet flowsheet, FlowsheetRowWithReadings row, FlowsheetReading reading, OnReadingClickListener listener) {
        this.flowsheet = flowsheet;
        this.row = row;
        this.reading = reading;
        this.listener = listener;

        // Read once and used for two choices: which accessibility template to use, and whether the
        // metadata view is shown. It may be null or blank.
        final String metadata = reading.getStrictMetadataText(getContext());

        // Null, empty and whitespace-only metadata all fall through to the shorter template, which
        // has no metadata argument.
        if (!StringUtils.isBlank(metadata)) {
            // The arguments are the unit, the spoken value, the metadata, the date without time or
            // year, and the time, in that order. They must line up with the placeholders in the
            // string resource.
            rootView.setContentDescription(getContext().getString(R.string.wp_trackmyhealth_flowsheet_cell_reading_metadata_new,
                    row.getUnit(),
                    reading.getAccessibilityDescription(getContext(), row.getSortOrder()),
                    reading.getStrictMetadataText(getContext()),
                    DateUtil.formatDateOfType(getContext(), reading.getInstantTaken(), DateUtil.DateFormatType.FULL_WITHOUT_TIME_OR_YEAR),
                    DateUtil.formatDateOfType(getContext(), reading.getInstantTaken(), DateUtil.DateFormatType.TIME)));
        } else {
            rootView.setContentDescription(getContext().getString(R.string.wp_trackmyhealth_flowsheet_cell_reading_new,
                    row.getUnit(),
                    reading.getAccessibilityDescription(getContext(), row.getSortOrder()),
                    DateUtil.formatDateOfType(getContext(), reading.getInstantTaken(), DateUtil.DateFormatType.FULL_WITHOUT_TIME_OR_YEAR),
                    DateUtil.formatDateOfType(getContext(), reading.getInstantTaken(), DateUtil.DateFormatType.TIME)));
        }

        // The abnormal phrase is appended after whichever template was chosen, so both variants
        // carry it.
        if (reading.isAbnormal()) {
            rootView.setContentDescription(rootView.getContentDescription() + getContext().getString(R.string.wp_trackmyhealth_flowsheet_cell_contains_abnormal_data));
        }

        dateView.setText(DateUtil.formatDateOfType(getContext(), reading.getInstantTaken(), DateUtil.DateFormatType.DAY_IN_WEEK_AND_MONTH));
        timeView.setText(DateUtil.formatDateOfType(getContext(), reading.getInstantTaken(), DateUtil.DateFormatType.TIME));
        // The first value's colour depends on isAbnormal. The second value's colour is set
        // separately below.
        readingView.setTextColor(FlowsheetUtils.getStateColor(getContext(), reading.isAbnormal()));
        readingView.setText(reading.formatValue(true, row.getSortOrder()));

        boolean isEditable = reading.isEditable();

        boolean isDoubleReading = reading instanceof FlowsheetTwoReadings;
        // Both branches set visibility explicitly, because a recycled holder may still show the
        // slash and second value from a previous double reading.
        if (isDoubleReading) {
            slashView.setVisibility(View.VISIBLE);
            readingView2.setVisibility(View.VISIBLE);
            // The colour of the second value is picked from its hasValue() result.
            readingView2.setTextColor(FlowsheetUtils.getStateColor(getContext(), ((FlowsheetTwoReadings) reading).hasValue()));
            readingView2.setText(((FlowsheetTwoReadings) reading).formatValue2(true, row.getSortOrder()));

            // A calculated double reading gets the editable background even when isEditable()
            // returned false.
            isEditable = isEditable || ((FlowsheetTwoReadings) reading).isCalculated();
        } else {
            slashView.setVisibility(View.GONE);
            readingView2.setVisibility(View.GONE);
        }

        // Only null hides this view. Blank but non-null metadata still shows the view, unlike the
        // isBlank test used for the description.
        if (metadata != null) {
            metadataView.setText(metadata);
            metadataView.setVisibility(View.VISIBLE);
        } else {
            metadataView.setVisibility(View.GONE);
        }

        // The background colour is the only visual sign of editability set here.
        rootView.setBackgroundResource(isEditable ? R.color.wp_tmh_row_editable : R.color.wp_tmh_row_noneditable);
    }

    @Override
    public void onClick(View view) {
        // The listener is null before the first bind, or whenever bind was given null.
        if (listener != null) {
            listener.onReadingClick(flowsheet, row, reading);
        }
    }
}
