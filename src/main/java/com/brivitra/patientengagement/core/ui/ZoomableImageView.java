package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

/******
 *  Class ZoomableImageView
 *
 *  Extends ImageView and provides pinch to zoom capabilities
 *
 */
public class ZoomableImageView extends AppCompatImageView
{
    // This matrix will be used to scale points of the image
    private Matrix _matrix;

    /**
     * Last pointer position. Drag deltas are measured from it, and it is reset after each applied
     * step so each move only shifts by the change since the previous event.
     */
    private PointF _lastTouch;

    /**
     * Nine entries because Matrix.getValues fills a 3x3 matrix. It is reused so no array is
     * allocated per touch event.
     */
    private float[] _matrixValues; // Used for easy retrieval of values from the matrix after they have been modified

    private float _minScale, _maxScale; // Store min and max scale of image in relation to view
    private float _fitScale; // Store a scale that makes the image fit the view
    private float _currentScale; // Store the scale of the image
    /**
     * Only refreshed in onScale, so translateImage clamps against the value from the last zoom
     * step. Example: base width 1080 at scale 2 in a 1080-wide view gives 1080, so the x
     * translation may range from 0 to -1080.
     */
    private float _overflowX, _overflowY; // Store how far the scaled image extends past the view
    /**
     * _currentScale is relative to these sizes, so a scale of 1.0 means the image is exactly
     * fitted.
     */
    private float _baseWidth, _baseHeight; // Size of the image at the fit scale

    private TouchType _touchType; // Store the type of touch we are currently dealing with
    // Handle pinch zooming
    private ScaleGestureDetector _scaleDetector;

    /******
     *  Method setup()
     *
     * @param context is the context this is running in
     */
    private void setup(Context context)
    {
        // Init touch variables
        _matrix = new Matrix();
        _lastTouch = new PointF();
        _touchType = TouchType.NONE;

        // Init zoom varaibles
        // Scales are relative to the fitted size, so the min scale stays at one; fitToView can
        // only raise the max and never narrows it.
        _minScale = 1.0f;
        _maxScale = 10.0f;
        _fitScale = 1.0f;
        _currentScale = 1.0f;
        // The detector gets every event first in onTouchEvent, and its listener switches
        // _touchType to ZOOM.
        _scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        _matrixValues = new float[9];

        // Update the default behavior
        super.setClickable(true); // Allow view to be cliocked
        setImageMatrix(_matrix);
        // With any other scale type ImageView computes its own matrix, and the one set above would
        // not be used.
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    /******
     *  Method translateImage(translateX, translateY)
     *
     * @param translateX is the distance to shift the image along the x axis
     * @param translateY is the distance to shift the image along the y axis
     */
    private void translateImage(float translateX, float translateY)
    {
        //TODO: Deal with every case of rounding issues
        // Calculate the size of the image using current scale
        float width = (float) Math.round(_baseWidth * _currentScale);
        // Sizes are rounded to whole pixels before they are compared with the view size.
        float height = (float) Math.round(_baseHeight * _currentScale);

        // The translation is read back from the matrix rather than tracked separately, so it
        // includes the shift that postScale adds around a focal point.
        _matrix.getValues(_matrixValues); // Get current pan position of image in view

        // We can assume both of these will be zero if not global variable
        float moveX = _matrixValues[Matrix.MTRANS_X];
        float moveY = _matrixValues[Matrix.MTRANS_Y];

        // Check if the image needs to be scrolled
        if(width > getWidth())
        {
            // Check to see if the image should be moved off screen
            if(moveX + translateX > 0) // Top or Left
            {
                // Clamps the left or top edge to the view edge, so the final translation is
                // exactly 0. Example: moveX -20 with translateX 50 gives translateX 20.
                translateX = -moveX;
            }
            else if (moveX + translateX < -_overflowX) // Bottom or Right
            {
                // Clamps the opposite edge, so the final translation is exactly -_overflowX.
                // Example: overflow 500, moveX -480 and translateX -40 give translateX -20.
                translateX = -(_overflowX + moveX);
            }
        }
        else
        {
            // Move so that view remains centered
            translateX = -moveX + (getWidth() - width) / 2;
        }
        // When the scaled image fits, the requested delta is ignored and the image is recentred.
        // Example: view 1000 and image 800 give a final translation of 100, whatever moveX was.
        if(height > getHeight())
        {
            // Vertical movement possible, do the same checks for vertical movement
            if(moveY + translateY > 0) // Top or Left
            {
                translateY = -moveY;
            }
            else if (moveY + translateY < -_overflowY) // Bottom or Right
            {
                translateY = -(moveY + _overflowY);
            }
        }
        else
        {
            // Move so that view remains centered
            translateY = -moveY + (getHeight() - height) / 2;
        }
        // postTranslate adds to the existing translation, which is why every branch above is
        // written relative to moveX or moveY.
        _matrix.postTranslate(translateX, translateY);
    }

    /******
     *  Method fitToView()
     *  Reduce the image to fit the view space using the matrix transformation
     *
     *  TODO: Single responsibility, what should happen here and what should happen elsewhere
     */
    private void fitToView()
    {
        // This runs on every measure pass, so each measure resets zoom and pan to the fitted
        // state.
        int imageWidth = getBitmapWidth();
        int imageHeight = getBitmapHeight();

        // getIntrinsicWidth returns -1 for drawables without an intrinsic size, so those are
        // skipped too.
        if(imageWidth > 0 && imageHeight > 0) // Don't need to do any work if there is no image
        {
            // We only want to fit the image to the view, not add additional space otherwise
            float viewWidth = (float) getMeasuredWidth();
            float viewHeight = (float) getMeasuredHeight();

            // Scale to fit the image and keep the aspect ratio in tact
            _fitScale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);

            _maxScale = Math.max(_maxScale, _fitScale);

            // Scale to fit view then translate to center
            _matrix.setScale(_fitScale, _fitScale);

            // Set the current scale and base dimensions
            _currentScale = 1.0f;
            // Example: a 2000x1000 image in a 1000x1000 view gives fitScale min(0.5, 1) = 0.5, a
            // base of 1000x500 and a centring offset of (0, 250).
            _baseWidth = imageWidth * _fitScale;
            _baseHeight = imageHeight * _fitScale;

            // Applied after setScale, so the offset is in view pixels and is not itself scaled.
            _matrix.postTranslate((viewWidth - _baseWidth) / 2f, (viewHeight - _baseHeight) / 2f);
            setImageMatrix(_matrix); // Apply the translate and scalele
        }
    }

    /******
     *  Method onMeasure(widthMeasureSpec, heightMeasureSpec)
     *  Handle Layout changes
     *
     * @param widthMeasureSpec is the width spec the view will use
     * @param heightMeasureSpec is the height spec of the view
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Must run first so the getMeasuredWidth and getMeasuredHeight values used by fitToView
        // are current.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Get image height and width
        fitToView();
    }

    /******
     *  Method onTouchEvent(event)
     *  Handle all motion over the screen
     *
     * @param event is the touch event that occured on the screen
     * @return true if the event was handled
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The detector sees every event, including the ones the switch ignores, so pinch tracking
        // continues across _touchType changes.
        _scaleDetector.onTouchEvent(event); // Handle pinch zoom

        PointF curPoint = new PointF(event.getX(), event.getY());
        // Masking strips the pointer index bits, so pointer down and up match for any finger.
        int touchAction = event.getAction() & MotionEvent.ACTION_MASK;
        switch (touchAction)
        {
            case MotionEvent.ACTION_DOWN:
                _lastTouch.set(event.getX(), event.getY());
                _touchType = TouchType.DRAG;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                if(_touchType == TouchType.ZOOM) {
                    // onScale does not clamp translation, so bounds are enforced once the zoom
                    // gesture ends.
                    translateImage(0, 0); // If there was a drag from a scale, keep in bounds
                }
                // After one of two fingers lifts the type is NONE, so the remaining finger does
                // not pan until a new ACTION_DOWN.
                _touchType = TouchType.NONE;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Second finger down
                _lastTouch.set(event.getX(), event.getY());
                _touchType = TouchType.ZOOM;
                break;
            case MotionEvent.ACTION_MOVE:
                if(_touchType == TouchType.DRAG && _currentScale > _minScale) // Only allow dragging if scaled
                {
                    float translateX = curPoint.x - _lastTouch.x;
                    float translateY = curPoint.y - _lastTouch.y;

                    translateImage(translateX, translateY);
                    _lastTouch.set(curPoint.x, curPoint.y);
                }
                break;
        }
        setImageMatrix(_matrix); // Apply any transformations
        // Always true, so this view keeps receiving the move and up events of the gesture.
        return true;
    }

    /******
     *  Method getBitmapWidth()
     *  Get the intrinsic width of the image in pixels
     *
     * @return the width of the image if possible, otherwise return 0
     */
    private int getBitmapWidth()
    {
        Drawable d = getDrawable();
        int width = 0;
        if(d != null)
        {
            width = d.getIntrinsicWidth();
        }
        return width;
    }

    /******
     *  Method getBitmapHeight()
     *  Get the intrinsic height of the image in pixels
     *
     * @return the height of the image if possible, otherwise return 0
     */
    private int getBitmapHeight()
    {
        Drawable d = getDrawable();
        int height = 0;
        if(d != null)
        {
            height = d.getIntrinsicHeight();
        }
        return height;
    }

    /******
     *  TouchType
     *
     *  Enum to store all types of touches used for this panning pane
     *
     */
    public enum TouchType
    {
        NONE(0),
        DRAG(1),
        ZOOM(2);

        private int _value;

        private TouchType(int value)
        {
            _value = value;
        }

        public int getValue()
        {
            return _value;
        }

        public static TouchType getEnum(int value)
        {
            for(TouchType i : TouchType.values())
            {
                if(i.getValue() == value) {
                    return i;
                }
            }
            // Unknown values map to NONE instead of throwing.
            return NONE;
        }
    }

    /******
     *  Class ScaleListener
     *
     *  Extends ScaleGestureDetector.SimpleOnScaleGestureListener and describes the appropriate scaling behavior
     *
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        /******
         *  Method onScale(detector)
         *
         * @param detector
         * @return true
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            float scaleFactor = detector.getScaleFactor(); // The change in scale factor (1 is the identity, 2 is double the current scale, etc.)
            float nextScale = _currentScale * scaleFactor;
            // The bounds are strict, and an out-of-range step is dropped rather than clamped, so
            // pinching never lands exactly on either limit.
            if(nextScale < _maxScale && nextScale > _minScale) // Make sure the scaling is legal
            {
                _currentScale *= scaleFactor;

                // Update the overflow of the view
                float viewWidth = (float) getWidth();
                float viewHeight = (float) getHeight();
                // This is negative when the scaled image is smaller than the view on that axis.
                // translateImage then takes its centring branch.
                _overflowX = _baseWidth * _currentScale - viewWidth;
                _overflowY = _baseHeight * _currentScale - viewHeight;

                float totalWidth = _baseWidth * _currentScale;
                float totalHeight = _baseHeight * _currentScale;

                // Get the focal point of the scale gesture
                float focalX = totalWidth <= viewWidth ? viewWidth / 2 : detector.getFocusX();
                float focalY = totalHeight <= viewHeight ? viewHeight / 2 : detector.getFocusY();

                _matrix.postScale(scaleFactor, scaleFactor, focalX, focalY);
            }
            // Returning true even for rejected steps means they are discarded, not accumulated
            // into the next factor.
            return true;
        }

        /******
         *  Method onScaleBegin(detector)
         *
         * @param detector
         * @return true
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            // Stops the drag branch and makes the next up event run a bounds pass.
            _touchType = TouchType.ZOOM;
            return true;
        }
    }

    /******
     *  Method ZoomableImageView(context, attrs)
     *
     * @param context
     * @param attrs
     */
    public ZoomableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setup(context);
    }

    /******
     *  Method ZoomableImageView(context, attrs, style)
     *
     * @param context
     * @param attrs
     * @param style
     */
    public ZoomableImageView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        setup(context);
    }

}
