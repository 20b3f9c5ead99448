package epic.mychart.android.library.utilities;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import epic.mychart.android.library.images.ImageCallback;
import epic.mychart.android.library.images.ImageLoader2;
import epic.mychart.android.library.images.ImageRequest;
import epic.mychart.android.library.springboard.CustomFeature;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A utility class for loading (via the ImageLoader2 class) the icons for features.
 */
public class FeatureImageLoader
{
    private ImageLoadListener listener;
    /**
     * pendingCount is written from the loading thread, while completedCount is updated through the
     * synchronized onImageDone.
     */
    private int pendingCount = 0;
    private AtomicInteger completedCount = new AtomicInteger(0);

    public FeatureImageLoader(ImageLoadListener listener)
    {
        super();
        this.listener = listener;
    }

    // Attach this callback to call our own onImageDone handler
    private ImageCallback imageCallback = new ImageCallback()
    {

        @Override
        public void onFailure(ImageRequest request)
        {
            onImageDone();
        }

        @Override
        public void onSuccess(BitmapDrawable d, ImageRequest request)
        {
            // Only CustomFeature requests get their bitmap stored; any other request still counts
            // toward completion.
            if (request instanceof CustomFeature)
            {
                CustomFeature feature = (CustomFeature) request;
                feature.setBitmap(d.getBitmap());
                if (feature.getFeatureType() == CustomFeature.WPFeatureType.STANDARD)
                    feature.getActivity().putWebIcon(d.getBitmap());
            }

            onImageDone();
        }
    };

    /**
     * Call this whenever an image finishes loading (or fails loading).
     */
    private synchronized void onImageDone()
    {
        // Late callbacks that arrive after a reset, or when nothing is pending, are dropped so
        // onComplete fires only once per batch.
        if (isDone()) return;
        // When the listener is stopped, completions are not counted, so this batch never reaches
        // onComplete.
        if (null != listener && !listener.isStopped())
            if (completedCount.incrementAndGet() >= pendingCount)
            {
                // Reset and then complete the task
                reset();
                // Once all images are loaded, notify the listener
                listener.onComplete();
            }
    }

    private void reset()
    {
        pendingCount = 0;
        completedCount.set(0);
    }

    /**
     * Returns true if the currently running feature image loading job is finished.
     *
     * @return True if the currently running feature image loading job is finished.
     */
    public boolean isDone()
    {
        return pendingCount == 0 || completedCount.get() >= pendingCount;
    }

    /**
     * Loads the feature images, and notifies the listener on completion.
     *
     * @param context  The context to pass to ImageLoader2
     * @param features The features whose images should be loaded.
     */
    public void loadFeatureImages(Context context, ArrayList<CustomFeature> features)
    {

        if (features == null || features.size() == 0)
        {
            // An empty or null list completes synchronously, and the listener must not be null
            // here.
            pendingCount = 0;
            listener.onComplete();
            return;
        }
        // pendingCount is set before any load starts, so callbacks that fire synchronously still
        // compare against the full count.
        pendingCount = features.size();
        for (CustomFeature feature : features)
            ImageLoader2.loadImage(context, feature, imageCallback);
    }

    public interface ImageLoadListener
    {
        boolean isStopped();

        void onComplete();
    }
}
