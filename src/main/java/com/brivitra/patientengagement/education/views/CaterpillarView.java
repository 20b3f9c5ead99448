package com.brivitra.patientengagement.education.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.brivitra.patientengagement.education.R;

import java.util.ArrayList;

/**
 * Horizontal bar made of equal-width cells, one per provider index, colored by state. Runs of
 * neighboring positive or negative cells are merged into one rounded segment.
 */
public class CaterpillarView extends View {

    // describes a provider that can vend the state of a given index.
    public interface DataProvider {
        // Get the count of totals indexes in the caterpillar view.
        int getCount();
        // Get the state of the specified index (i.e. positive, negative, or default)
        SliderIndexState getIndexState(int index);
    }

    // describes the different states in which slider rects can be rendered
    public enum SliderIndexState {
        /**
         * Any state other than POSITIVE or NEGATIVE falls into the default group in refreshData.
         */
        POSITIVE,
        NEGATIVE,
        DEFAULT
    }

    private Paint positivePaint;
    private Paint negativePaint;
    private Paint defaultPaint;

    private ArrayList<Integer> positiveIndices = new ArrayList<>();
    private ArrayList<Integer> negativeIndices = new ArrayList<>();
    private ArrayList<Integer> defaultIndices = new ArrayList<>();

    private ArrayList<RectF> positiveRects = new ArrayList<>();
    private ArrayList<RectF> negativeRects = new ArrayList<>();

    private float cornerRadius;
    private DataProvider dataProvider = null;
    private int itemCount = 0;

    public CaterpillarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public CaterpillarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // draw background of optimal size according to state of the data
        if (isAllPositive()) {
            // we are all positive, fill it up!
            drawBackground(canvas, positivePaint);
        } else if (isAllDefault()) {
            // we are all default, fill it up!
            drawBackground(canvas, defaultPaint);
        } else if (hasDefaultItems()) {
            // if we have default items, then we want pill shape default
            // and then we draw positive and negative segments on top
            drawBackground(canvas, defaultPaint);
            // Positive segments are drawn before negative ones, so negative wins wherever they
            // meet.
            drawRoundedRects(canvas, positiveRects, positivePaint);
            drawRoundedRects(canvas, negativeRects, negativePaint);
        } else {
            // otherwise, we're just drawing two segments
            // one pill shape for negative, one square for positive
            drawBackground(canvas, positivePaint);
            drawRoundedRects(canvas, negativeRects, negativePaint);
        }
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // if there's no change, bail
        if (w == oldw && h == oldh) {
            return;
        }

        // half the height as corner radius gives the segments pill-shaped ends
        this.cornerRadius = getMeasuredHeight() / 2f;
        // update the size of the rects for the new bounds
        buildSegments(positiveIndices, positiveRects);
        buildSegments(negativeIndices, negativeRects);
    }

    public int getDefaultColor() {
        return defaultPaint.getColor();
    }

    public int getNegativeColor() {
        return negativePaint.getColor();
    }

    public int getPositiveColor() {
        return positivePaint.getColor();
    }


    /**
     * Setting a provider rereads its data at once; later changes inside the provider are not seen
     * until the next call to this method.
     */
    public void setDataProvider(DataProvider provider) {
        dataProvider = provider;
        refreshData();
    }

    public void setDefaultColor(int color) {
        defaultPaint.setColor(color);
        invalidate();
    }

    public void setNegativeColor(int color) {
        negativePaint.setColor(color);
        invalidate();
    }

    public void setPositiveColor(int color) {
        positivePaint.setColor(color);
        invalidate();
    }

    private void buildSegments(ArrayList<Integer> sourceIndices, ArrayList<RectF> destRects) {
        // if there's no data, then the list should be empty and we'll be kicking out with no pills in it.
        if (sourceIndices.size() == 0) {
            destRects.clear();
            return;
        }

        // size isn't set yet; skip adjusting the size of rects since they'll just be changed anyway
        if (cornerRadius <= 0f) {
            return;
        }

        // Here, we will adjust the group of RectF's to show the right number of unique pill shapes
        // We will need to travel the list of indices to find the number of independent rectangles
        int indexLeft = -1; // index left denotes the left side of the current segment.
        int indexRight = -1; // index right denotes the right side of the current segment.
        int posIndex = 0;
        // add the index of each element to our side-walking determination
        for (int index : sourceIndices) {
            // if it's the first part of a segment, then we know that we're left
            if (indexLeft == -1) {
                indexLeft = index;
                indexRight = index;
                continue;
            }
            // if it's not sequential, then we found a new segment and we adjust what we know about the previous one
            if (index != indexRight + 1) {
                layoutSegment(getOrCreateRect(destRects, posIndex), indexLeft, indexRight);
                ++posIndex;
                indexLeft = index;
            }
            // if it's sequential then just continue walking right to grow the rect.
            indexRight = index;
        }
        // if we had a lingering element after we built out our loop.
        layoutSegment(getOrCreateRect(destRects, posIndex), indexLeft, indexRight);
        ++posIndex;
        // Trims rects left over from earlier data that had more segments.
        ensureRectCount(destRects, posIndex);
    }

    private boolean hasDefaultItems() {
        return defaultIndices.size() != 0;
    }

    private boolean isAllDefault() {
        // When there are no items (itemCount 0 with empty lists), this and isAllPositive are both
        // true, so onDraw fills the view with the positive color.
        return itemCount == defaultIndices.size();
    }

    private boolean isAllPositive() {
        return itemCount == positiveIndices.size();
    }

    private void drawRoundedRects(Canvas canvas, ArrayList<RectF> rects, Paint usePaint) {
        for (RectF rect : rects) {
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, usePaint);
        }
    }

    private void drawBackground(Canvas canvas, Paint usePaint) {
        canvas.drawRect(0f, 0f, getMeasuredWidth(), getMeasuredHeight(), usePaint);
    }

    private void ensureRectCount(ArrayList<RectF> availablePoolRects, int countNeeded) {
        if (availablePoolRects.size() < countNeeded) {
            // if we have less than we need
            int missing = countNeeded - availablePoolRects.size();
            for (int i = 0; i < missing; ++i) {
                availablePoolRects.add(new RectF());
            }
        } else if (availablePoolRects.size() > countNeeded) {
            // if we have more than we need, drop the unused ones at the end
            while (availablePoolRects.size() > countNeeded) {
                availablePoolRects.remove(availablePoolRects.size() - 1);
            }
        } // in the case where counts are equal, both are the same and we don't need to do anything
    }

    /**
     * Reuses existing RectF objects by position, so rebuilding the layout allocates only when
     * there are more segments than before.
     */
    private RectF getOrCreateRect(ArrayList<RectF> pool, int forIndex) {
        if (forIndex >= pool.size()) {
            ensureRectCount(pool, forIndex + 1);
        }
        return pool.get(forIndex);
    }

    // layout a rect of a segment pool. note: index assumed to be in sync with pool build.
    // aka pool[0] is a rect (index of 0 -> index of 5), and pool[1] is a rect (index of 7 to index of 9).
    // given an index, the right rect in the pool will be known.
    private void layoutSegment(RectF rect, float minIndex, float maxIndex) {
        float height = getMeasuredHeight();
        // Every cell has the same width. Example: width 800 with 8 items gives 100 per cell, so
        // indices 1..2 span x 100 to 300.
        float individualWidth = getMeasuredWidth()/(float)itemCount;
        // The right edge uses maxIndex + 1 so that the last cell in the run is covered completely.
        rect.set(minIndex * individualWidth, 0, individualWidth * (maxIndex + 1), height);
    }

    private void setPreviewDataProvider() {
        setDataProvider(new DataProvider() {
            // just uses a static set of data to visualize the data.
            private final int[] STATES = new int[] {0,1,1,-1,-1,1,-1,1};
            @Override
            public int getCount() {
                return STATES.length;
            }

            @Override
            public SliderIndexState getIndexState(int index) {
                switch (this.STATES[index]) {
                    case 1:
                        return SliderIndexState.POSITIVE;
                    case -1:
                        return SliderIndexState.NEGATIVE;
                }
                return SliderIndexState.DEFAULT;
            }
        });
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray styledAttrs = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CaterpillarView, 0, 0);
        positivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        negativePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        defaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        try {
            setPositiveColor(styledAttrs.getColor(R.styleable.CaterpillarView_positive_color, Color.rgb(0,255,0)));
            setNegativeColor(styledAttrs.getColor(R.styleable.CaterpillarView_negative_color, Color.rgb(127,0,127)));
            setDefaultColor(styledAttrs.getColor(R.styleable.CaterpillarView_default_color, Color.rgb(217,217,217)));
        } finally {
            // A TypedArray must be recycled once it has been read; finally makes sure this also
            // happens if a color lookup throws.
            styledAttrs.recycle();
        }

        // Clipping to a rounded outline with the same radius as the segments gives the whole bar
        // pill-shaped ends, including the square background fills.
        setOutlineProvider(new ViewOutlineProvider() {

            @Override
            @SuppressWarnings("SuspiciousNameCombination")
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), cornerRadius);
            }
        });

        setClipToOutline(true);

        if (isInEditMode()) {
            setPreviewDataProvider();
        }
    }

    private void refreshData() {
        // State is cleared before the null check, so passing a null provider empties the view.
        itemCount = 0;
        defaultIndices.clear();
        positiveIndices.clear();
        negativeIndices.clear();

        if (dataProvider == null) {
            return;
        }

        // walk the pill data
        itemCount = dataProvider.getCount();
        for (int i = 0; i < itemCount; ++i) {
            switch (dataProvider.getIndexState(i)) {
                case POSITIVE:
                    positiveIndices.add(i);
                    break;
                case NEGATIVE:
                    negativeIndices.add(i);
                    break;
                default:
                    defaultIndices.add(i);
                    break;
            }
        }
        // set up the positive and negative segments
        buildSegments(positiveIndices, positiveRects);
        buildSegments(negativeIndices, negativeRects);
        invalidate();
    }
}
