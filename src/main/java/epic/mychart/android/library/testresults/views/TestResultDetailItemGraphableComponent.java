/*
 * Extends the plain component by inserting a 24dp range bar between the value and the reference
 * range through the addExtraViews hook. bind passes the component's numeric low, high and value,
 * and its flag, to that bar. RangeBarView draws a grey track, a band for the normal range and a
 * dot whose colour depends on whether the flag is Normal.
 */
package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import epic.mychart.android.library.testresults.TestComponent;
import epic.mychart.android.library.testresults.TestComponentFlagType;
import epic.mychart.android.library.utilities.ThemeUiUtil;

/**
 * A test component with a numeric value, low and high bound, shown as text with a bar that marks
 * the normal range and where the value lies.
 */
public class TestResultDetailItemGraphableComponent extends TestResultDetailItemPlainComponent {

    /**
     * Assigned during the superclass constructor through addExtraViews, before this class's field
     * initializers run. Because it has no initializer, it is not reset to null afterwards.
     */
    private RangeBarView rangeBar;

    public TestResultDetailItemGraphableComponent(Context context) {
        super(context);
    }

    public TestResultDetailItemGraphableComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void addExtraViews() {
        rangeBar = new RangeBarView(getContext());
        // The bar's height is fixed at 24dp converted to pixels, and the dot's size is derived
        // from that height.
        addView(rangeBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) ThemeUiUtil.dpToPx(getContext(), 24.0F)));
    }

    @Override
    public void bind(TestComponent component) {
        super.bind(component);
        // setValues invalidates the bar, so it is redrawn with the new numbers.
        rangeBar.setValues(component.getNumericLow(), component.getNumericHigh(), component.getNumericValue(),
                component.getFlagType());
    }

    /**
     * The bar: the normal range takes the middle half of the width, a quarter of the range on each
     * side; the value is a dot, clamped to the ends of the bar.
     */
    private static class RangeBarView extends View {

        private static final int RANGE_COLOR = 0xFF9CC3A0;
        private static final int OUTSIDE_COLOR = 0xFFDDDDDD;
        private static final int NORMAL_VALUE_COLOR = 0xFF2E6B34;
        private static final int ABNORMAL_VALUE_COLOR = 0xFFC62828;

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private double low;
        private double high;
        private double value;
        /**
         * Defaults to Normal, so the value colour is defined before setValues is first called.
         */
        private TestComponentFlagType flagType = TestComponentFlagType.Normal;

        RangeBarView(Context context) {
            super(context);
        }

        void setValues(double low, double high, double value, TestComponentFlagType flagType) {
            this.low = low;
            this.high = high;
            this.value = value;
            this.flagType = flagType;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth();
            float height = getHeight();
            // Nothing is drawn before layout gives the view a width. Nothing is drawn either when
            // high is not above low, which includes the all-zero defaults before setValues,
            // because the span used below would be zero or negative.
            if (width <= 0 || high <= low) {
                return;
            }
            float barTop = height * 0.35f;
            float barBottom = height * 0.65f;
            paint.setColor(OUTSIDE_COLOR);
            canvas.drawRect(0, barTop, width, barBottom, paint);
            paint.setColor(RANGE_COLOR);
            // The normal band covers the middle half of the width, from 25% to 75%.
            canvas.drawRect(width * 0.25f, barTop, width * 0.75f, barBottom, paint);

            double range = high - low;
            // The shown span reaches half the range below low and half above high, so the normal
            // range is half the span and lines up with the band. Example: low 70 and high 110 give
            // a range of 40 and a span of 50 to 130. A value of 90 gives (90-50)/80 = 0.5, the
            // centre. A value of 110 gives 0.75, the band's right edge.
            double shownLow = low - range * 0.5;
            double shownHigh = high + range * 0.5;
            double position = (value - shownLow) / (shownHigh - shownLow);
            // Out-of-span values pin to the ends. For example, 200 with the numbers above gives
            // 1.875, which is clamped to 1.0.
            position = Math.max(0.0, Math.min(1.0, position));
            float radius = height * 0.3f;
            // The dot is inset by its radius so it stays fully inside the view at position 0 or 1.
            float x = (float) (radius + position * (width - 2 * radius));
            // Any flag other than Normal, so Abnormal or Panic, draws the dot in the abnormal
            // colour.
            paint.setColor(flagType == TestComponentFlagType.Normal ? NORMAL_VALUE_COLOR : ABNORMAL_VALUE_COLOR);
            canvas.drawCircle(x, height / 2, radius, paint);
        }
    }
}
