/*
 * Static helpers shared by the chart classes: drawing a filled regular polygon, tolerance
 * comparisons that the axes and series use to detect zero sizes and spans, and short value labels.
 */
package epic.mychart.android.library.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Locale;

final class ChartUtil {
    /**
     * Starts at the top vertex and steps clockwise by 2π/sides, so four sides give the vertices
     * top, right, bottom and left, forming a diamond of the given radius.
     */
    public static void drawPolygon(final Canvas canvas, final double x, final double y, final float radius, final int sides, final int color) {
        final double angle = Math.PI * 2 / sides;
        final Path path = new Path();
        path.moveTo((float)x, (float)y - radius);
        for (int i = 1; i <= sides; i++) {
            path.lineTo((float)(x + radius * Math.sin(angle * i)), (float)(y - radius * Math.cos(angle * i)));
        }
        path.close();

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
    }

    /**
     * Uses an absolute tolerance of 0.00001, whatever the size of the operands.
     */
    static boolean nearlyEqual(final double a, final double b ) {
        return Math.abs(a - b) < 0.00001;
    }

    public static boolean isBlank(final CharSequence text) {
        return text == null || text.toString().trim().isEmpty();
    }

    static boolean isZero(final double value) {
        return nearlyEqual(value, 0.0);
    }

    /**
     * A magnitude of one million or more becomes only a 1M or >1M style label, with billions
     * checked first: 1000000 gives 1M and -2500000 gives <-1M. Smaller values use up to places
     * optional decimals rounded half up, and magnitudes of 1000 or more are shown in thousands, so
     * 1234.56 with one place gives 1.2K.
     */
    static String formatValue(final double value, final int places) {
        final int[] cutoffs = {1000000000, 1000000};
        final String[] labels = {"B", "M"};

        final double absValue = Math.abs(value);
        for (int i = 0; i < cutoffs.length; i++) {
            if (nearlyEqual(absValue, cutoffs[i])) {
                return (value >= 0 ? "1" : "-1") + labels[i];
            } else if (absValue > cutoffs[i]) {
                return (value >= 0 ? ">1" : "<-1") + labels[i];
            }
        }

        // The default locale is switched to US while the formatter is built, so it uses US
        // symbols, and the previous default is restored before returning.
        final Locale defaultLocale = Locale.getDefault();
        Locale.setDefault(Locale.US);
        final StringBuilder format = new StringBuilder("0");
        if (places > 0) format.append(".");
        for (int i = 0; i < places; i++) {
            format.append("#");
        }
        final DecimalFormat f = new DecimalFormat(format.toString());
        f.setRoundingMode(RoundingMode.HALF_UP);
        final String formatted = absValue >= 1000.0 ? f.format(value / 1000.0) + "K" : f.format(value);
        Locale.setDefault(defaultLocale);
        return formatted;
    }
}
