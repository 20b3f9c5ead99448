package epic.mychart.android.library.shared.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Presents a line of vertical stops.
 */
public class SubwayView extends LinearLayout {

    //region Constructors
    public SubwayView(Context context) {
        super(context);
        initViews();
    }

    public SubwayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SubwayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }
    //endregion

    //region Initialization

    /**
     * Initializes the views
     */
    private void initViews() {
        // Stops are stacked top to bottom.
        this.setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Creates a stop view for the given content view.
     * @param stopContent The content of the stop.
     * @param hideLine If the line connecting the circle from the last stop should be hidden.
     * @return The view containing the given content with a circle showing that location on the subway line.
     */
    private SubwayStopView createStopView(View stopContent, boolean hideLine) {

        // setStops always passes false here and hides the last line afterwards.
        return new SubwayStopView(getContext(), stopContent, hideLine);
    }

    /**
     * Finds the subway stop view which is currently last in the view hierarchy.
     * This is used so that view can be updated to hide its line.
     * @return The last added stop view, null if there is none or the last child is not a stop view.
     */
    private SubwayStopView getLastSubwayStopView() {
        // Only the final child is checked. If it is not a stop view, null is returned even when
        // earlier stops exist.
        int lastViewIndex = getChildCount() - 1;
        if (lastViewIndex >= 0) {
            View lastView = getChildAt(lastViewIndex);
            if (lastView instanceof SubwayStopView) {
                return (SubwayStopView) lastView;
            }
        }

        return null;
    }

    /**
     * Finds all the subway views currently in this subway.
     * @return All the subway views.
     */
    private List<SubwayStopView> getSubwayViews() {
        // Child order is kept, and children that are not stop views are skipped.
        List<SubwayStopView> views = new ArrayList<>();

        for (int i = 0; i < getChildCount(); i ++) {
            View view = getChildAt(i);
            if (view instanceof SubwayStopView) {
                views.add((SubwayStopView) view);
            }
        }

        return views;
    }

    /**
     * The view that holds the elements of a subway stop.
     */
    private class SubwayStopView extends ConstraintLayout {

        //region Fields
        private View circleView;
        private View lineView;
        private FrameLayout contentContainer;
        //endregion

        //region Constructors

        /**
         * @param context The context
         * @param content The content of this stop of the subway.
         * @param hideLine If the line connecting this stop to the stop below it should be hidden.
         */
        public SubwayStopView(Context context, View content, boolean hideLine) {
            super(context);
            // Must run before setContent, which needs contentContainer and lineView.
            initViews();
            setContent(content, hideLine);
        }
        //endregion

        //region Initialization

        /**
         * Initialize the views for this subway stop
         */
        private void initViews() {
            inflate(getContext(), R.layout.wp_shared_subway_stop, this);

            circleView = this.findViewById(R.id.wp_subway_circle_stop_view);
            lineView = this.findViewById(R.id.wp_subway_line_view);
            contentContainer = this.findViewById(R.id.wp_content_container);

            applyTheme();
        }

        /**
         * Apply the theme to the views in the subway stop.
         */
        private void applyTheme() {
            IPETheme theme = ContextProvider.getTheme();
            if (theme != null) {
                // Styling is applied only when a theme is available: the circle's background
                // drawable is tinted and the line takes the tint color.
                UiUtil.tintDrawableWithTheme(getContext(), circleView.getBackground());
                lineView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
            }
        }
        //endregion

        //region Setters

        /**
         * Set the content of this subway stop.
         * @param view The subway stop contents.
         * @param hideLine If the line connecting this stop to the stop below it should be hidden.
         */
        public void setContent(View view, boolean hideLine) {
            // The container always holds exactly one content view. The view passed in must not
            // already have a parent, or addView throws.
            contentContainer.removeAllViews();
            contentContainer.addView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            setLineHidden(hideLine);
        }

        /**
         * Hides the line connecting this subway stop to another subway stop.
         * @param hide True if the line should be hidden (for demarcating the last stop in a subway).
         */
        public void setLineHidden(boolean hide) {
            lineView.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
        //endregion
    }

    /**
     * Set the stops of the subway.
     * @param stops The views to set inside the stops of the subway
     */
    public void setStops(List<View> stops) {
        // Previous stops are discarded. An empty list leaves no children and nothing to hide.
        this.removeAllViews();
        for (View v : stops) {
            // Each child gets its own params object.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            this.addView(createStopView(v, false), layoutParams);
        }

        // Every stop is added with its line shown, and only the last one has it hidden. For
        // example, with 3 stops the first two show lines and the third does not.
        SubwayStopView lastStopView = getLastSubwayStopView();
        if (lastStopView != null) {
            lastStopView.setLineHidden(true);
        }
    }
    //endregion
}
