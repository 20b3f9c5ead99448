package epic.mychart.android.library.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import epic.mychart.android.library.R;

/**
 * The marker of a reading taken after a meal: a diamond. The view shows the marker (in the graph
 * legend); the line graph draws it on its points with {@link #drawMealMarker}.
 */
public class AfterMealView extends View {
    private static final int SIDES = 4;

    private int color;

    public AfterMealView(final Context context) {
        this(context, null);
    }

    public AfterMealView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        color = getResources().getColor(R.color.wp_graph_normal);
    }

    /**
     * Draws the after meal marker centred on the given pixel.
     */
    public static void drawMealMarker(final Context context, final Canvas canvas, final float x, final float y, final int color) {
        final float radius = context.getResources().getDimensionPixelSize(R.dimen.wp_graph_meal_marker_radius);
        ChartUtil.drawPolygon(canvas, x, y, radius, SIDES, color);
    }

    public void setColor(final int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        drawMealMarker(getContext(), canvas, getWidth() / 2f, getHeight() / 2f, color);
    }
}
