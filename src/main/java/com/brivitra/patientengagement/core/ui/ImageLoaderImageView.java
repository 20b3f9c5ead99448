package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Image view that will automatically load the Bitmap from the IImageDataSource provided
 * to loadImage(). Displays a placeholder image if no valid bitmap is found.
 */
public class ImageLoaderImageView extends RelativeLayout implements IImageLoaderListener {

    public interface IImageLoadingListener {
        void onLoadFailed();
    }

    public interface IImageProcessor {
        Drawable process(BitmapDrawable drawable);
    }

    /**
     * Built from getContext() in field initializers, which run after the super constructor, so the
     * context is already set.
     */
    private final ImageView imageView = new ImageView(getContext());
    private final ProgressBar progressBar = new ProgressBar(getContext());
    private IImageLoadingListener loadingListener;
    private Drawable placeholder;
    private IImageDataSource dataSource;
    private IImageProcessor imageProcessor;
    private int maxWidth;
    private boolean imageLoaded;

    public ImageLoaderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ImageLoaderImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    private void initViews() {
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView);

        progressBar.setLayoutParams(params);
        progressBar.setIndeterminate(true);
        addView(progressBar);

        // INVISIBLE until a load starts, so the bar holds its space without showing.
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Resizes the image view so its width is maxWidth and its height keeps the drawable's aspect
     * ratio; e.g. a 400x200 drawable with maxWidth 300 becomes 300x150.
     */
    private void applyMaxWidth(){
        if(maxWidth > 0) {
            Drawable drawable = imageView.getDrawable();

            if (drawable != null) {
                float aspectRatio = drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight();
                // Guards against drawables with no intrinsic size, where the ratio is negative or
                // NaN.
                if(aspectRatio > 0) {
                    float newHeight = maxWidth/aspectRatio;
                    imageView.setLayoutParams(new RelativeLayout.LayoutParams(maxWidth, (int) newHeight));
                }
            }
        }
    }

    @Override
    public void onImageLoaded(BitmapDrawable drawable, IImageDataSource dataSource) {
        // Identity comparison against the most recent data source drops results from superseded
        // loads.
        if (this.dataSource != dataSource) {
            // This may happen if multiple loadImage calls are made, in which case
            // we don't want to show the wrong or old image
            return;
        }
        hideProgressBar();
        Drawable finalDrawable = drawable;
        if (imageProcessor != null) {
            // Process a mutable copy so the shared bitmap drawable is left unchanged
            finalDrawable = imageProcessor.process((BitmapDrawable) drawable.getConstantState().newDrawable().mutate());
        }
        imageView.setImageDrawable(finalDrawable);
        imageLoaded = true;
        applyMaxWidth();
    }

    @Override
    public void onLoadFailed(IImageDataSource dataSource) {
        if (this.dataSource != dataSource) {
            // This may happen if multiple loadImage calls are made, in which case
            // we don't want to show the wrong or old image
            return;
        }

        if (loadingListener != null) {
            loadingListener.onLoadFailed();
        }

        hideProgressBar();

        imageView.setImageDrawable(placeholder);
    }

    /**
     * Loads the image pointed to by the IImageDataSource, with an optional processor to
     * apply to the image once it's loaded. If no processor is needed (e.g. applying color),
     * use null.
     */
    public void loadImage(IImageDataSource dataSource, PatientContext ctx, Drawable defaultImage, Drawable backgroundImage, IImageProcessor imageProcessorOrNull) {
        loadImageWithProgress(dataSource, ctx, defaultImage, backgroundImage, imageProcessorOrNull, true);
    }

    /**
     * Loads the image pointed to by the IImageDataSource, with an optional processor to
     * apply to the image once it's loaded. If no processor is needed (e.g. applying color),
     * use null.
     *
     * @param shouldUseProgress A progress bar whose display is controlled by this parameter
     *                          will be displayed during the loading of the image.
     */
    public void loadImageWithProgress(IImageDataSource dataSource, PatientContext ctx, Drawable defaultImage, Drawable emptyImage, IImageProcessor imageProcessorOrNull, boolean shouldUseProgress) {
        // emptyImage shows during loading; defaultImage is kept as the placeholder shown on
        // failure.
        imageView.setImageDrawable(emptyImage);
        this.dataSource = dataSource;
        placeholder = defaultImage;
        imageProcessor = imageProcessorOrNull;

        if (dataSource != null) {
            if (shouldUseProgress) {
                showProgressBar();
            }

            ImageLoader.loadWithContext(getContext(), dataSource, this, ctx);
        } else {
            // A null data source fails immediately, so the listener fires and the placeholder
            // shows synchronously.
            onLoadFailed(dataSource);
        }
    }

    public void setImage(Drawable image){
        imageView.setImageDrawable(image);
        hideProgressBar();
    }

    /**
     * Set the loading listener used to notify a loading failure
     */
    public void setLoadingListener(IImageLoadingListener loadingListener){
        this.loadingListener = loadingListener;
    }

    /**
     * Sets the maximum width this image view can take up.
     * If the image would stretch over this width, its height will change to maintain the same aspect ratio.
     */
    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;

        // Before an image loads there is nothing to size; onImageLoaded applies the width later.
        if (imageLoaded) {
            applyMaxWidth();
        }
    }

    /**
     * Set the scale type for the underlying ImageView.
     */
    public void setScaleType(ImageView.ScaleType scaleType) {
        imageView.setScaleType(scaleType);
    }
}
