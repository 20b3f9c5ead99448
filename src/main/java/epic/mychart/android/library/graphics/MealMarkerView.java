package epic.mychart.android.library.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import epic.mychart.android.library.R;

/**
 * The marker of a reading taken around a meal: a regular polygon of a given number of sides. The
 * view shows the marker (in the graph legend); the line graph draws it on its points.
 */
public abstract class MealMarkerView extends View {
    /**
     * Number of polygon sides, fixed per subclass.
     */
    private final int sides;

    private int color;

    protected MealMarkerView(final Context context, final AttributeSet attrs, final int sides) {
        super(context, attrs);
        this.sides = sides;
        // Starts in the normal graph color until setColor changes it.
        color = getResources().getColor(R.color.wp_graph_normal);
    }

    /**
     * Draws a marker of the given number of sides centred on the given pixel.
     */
    protected static void drawMarker(final Context context, final Canvas canvas, final float x, final float y, final int color, final int sides) {
        // The radius is read from resources on every draw, so the legend and the graph points use
        // the same size.
        final float radius = context.getResources().getDimensionPixelSize(R.dimen.wp_graph_meal_marker_radius);
        ChartUtil.drawPolygon(canvas, x, y, radius, sides, color);
    }

    public void setColor(final int color) {
        this.color = color;
        // Redraws so the legend shows the new color.
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // Centred in the view's own bounds, e.g. a 40×40 view draws at (20, 20).
        drawMarker(getContext(), canvas, getWidth() / 2f, getHeight() / 2f, color, sides);
    }
}
