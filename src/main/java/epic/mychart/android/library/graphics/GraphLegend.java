package epic.mychart.android.library.graphics;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.trackmyhealth.MetadataLocalizer;

/**
 * A row under a graph naming the markers drawn on its points, e.g. the before meal and after meal
 * markers of a blood glucose line graph.
 */
public class GraphLegend extends LinearLayout {

    /**
     * The kinds of reading metadata, by the key the readings store them under.
     */
    public enum MetadataType {
        /**
         * Keys are looked up in a point's attributes in declaration order. A point carrying both
         * keys counts as blood glucose.
         */
        BLOOD_GLUCOSE("2"),
        VO2_MAX("5");

        private final String key;

        MetadataType(final String key) {
            this.key = key;
        }

        /**
         * @return the key of this metadata in a reading's metadata map
         */
        public String getKey() {
            return key;
        }
    }

    // Meal time values of the blood glucose metadata
    private static final String BEFORE_MEAL = "1";
    private static final String AFTER_MEAL = "2";

    private MetadataType metadataType;

    public GraphLegend(final Context context) {
        this(context, null);
    }

    public GraphLegend(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    public MetadataType getMetadataType() {
        return metadataType;
    }

    /**
     * Shows the markers the graph draws for the metadata type, in the given color. Only the blood
     * glucose meal times have markers on the graph; for any other type (or null) the legend is
     * hidden.
     */
    public void setMetadataType(final MetadataType metadataType, final int color) {
        this.metadataType = metadataType;
        // Cleared first so repeated calls do not stack entries.
        removeAllViews();

        // A null type or VO2_MAX has no markers, so the legend is hidden.
        if (metadataType != MetadataType.BLOOD_GLUCOSE) {
            setVisibility(View.GONE);
            return;
        }

        final BeforeMealView beforeMeal = new BeforeMealView(getContext());
        beforeMeal.setColor(color);
        addEntry(beforeMeal, MetadataLocalizer.getMetadataText(getContext(), metadataType.getKey(), BEFORE_MEAL));

        final AfterMealView afterMeal = new AfterMealView(getContext());
        afterMeal.setColor(color);
        addEntry(afterMeal, MetadataLocalizer.getMetadataText(getContext(), metadataType.getKey(), AFTER_MEAL));

        setVisibility(View.VISIBLE);
    }

    private void addEntry(final View marker, final String text) {
        final int markerSize = getResources().getDimensionPixelSize(R.dimen.wp_graph_legend_marker_size);
        final LayoutParams markerParams = new LayoutParams(markerSize, markerSize);
        // The first marker has no start margin, and later ones are one marker size from the text
        // before them. With a 24 px marker, the gap is 24 px between entries and 6 px between a
        // marker and its text.
        markerParams.setMarginStart(getChildCount() == 0 ? 0 : markerSize);
        addView(marker, markerParams);

        final TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(getResources().getColor(R.color.wp_graph_text));
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wp_graph_label_text_size));
        final LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelParams.setMarginStart(markerSize / 4);
        addView(label, labelParams);
    }
}
