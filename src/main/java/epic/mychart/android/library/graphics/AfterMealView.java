package epic.mychart.android.library.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * The marker of a reading taken after a meal: a diamond. The view shows the marker (in the graph
 * legend); the line graph draws it on its points with {@link #drawMealMarker}.
 */
public class AfterMealView extends MealMarkerView {
    /**
     * Passed to MealMarkerView as the marker's side count. The legend view and the graph marker
     * both use it, so they always match.
     */
    private static final int SIDES = 4;

    public AfterMealView(final Context context) {
        this(context, null);
    }

    public AfterMealView(final Context context, final AttributeSet attrs) {
        super(context, attrs, SIDES);
    }

    /**
     * Draws the after meal marker centred on the given pixel.
     */
    public static void drawMealMarker(final Context context, final Canvas canvas, final float x, final float y, final int color) {
        // Uses the same side count as the legend view, so the marker on the graph looks like the
        // one in the legend.
        drawMarker(context, canvas, x, y, color, SIDES);
    }
}
