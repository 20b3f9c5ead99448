package epic.mychart.android.library.customviews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.ui.CircularBitmapDrawable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.images.ImageLoader2;
import epic.mychart.android.library.images.ImageRequest;
import epic.mychart.android.library.images.ProviderImageRequest;

/**
 * The photo of a provider (or of a message's sender, a medication's prescriber, ...): a circle
 * with the initial of the name until the photo is loaded, or when there is none.
 */
public class ProviderImageView extends AppCompatImageView {

    /** The request the view shows now; an answer for an older request is dropped. */
    private ProviderImageRequest currentRequest;

    public ProviderImageView(Context context) {
        super(context);
    }

    public ProviderImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ProviderImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Whether a photo can be loaded for the request. */
    public static boolean isImageAvailable(@Nullable ProviderImageRequest request) {
        return ImageLoader2.canLoad(request);
    }

    /**
     * The four checks below all give the same answer as isImageAvailable.
     */
    public static boolean canDisplay(@Nullable ProviderImageRequest request) {
        return isImageAvailable(request);
    }

    public static boolean canShowImage(@Nullable ProviderImageRequest request) {
        return isImageAvailable(request);
    }

    public static boolean hasPhoto(@Nullable ProviderImageRequest request) {
        return isImageAvailable(request);
    }

    public static boolean hasProviderImage(@Nullable ProviderImageRequest request) {
        return isImageAvailable(request);
    }

    public void setProviderImage(@Nullable ProviderImageRequest request, @Nullable String displayName) {
        loadImage(request, displayName);
    }

    /** Shows the initial of displayName, then the photo of the request once it is loaded. */
    public void loadImage(@Nullable ProviderImageRequest request, @Nullable String displayName) {
        // Set before loading, so an answer that arrives late for an earlier request fails the
        // check in onSuccess.
        currentRequest = request;
        // A null or blank name gives a space, so the circle shows no letter. Otherwise it is the
        // first character after trimming, e.g. "  xy" gives 'x'.
        char initial = displayName == null || displayName.trim().isEmpty() ? ' ' : displayName.trim().charAt(0);
        int background = ContextCompat.getColor(getContext(), R.color.wp_portrait_default_background);
        setImageDrawable(new CircularBitmapDrawable(getContext(), null, initial, background, Color.WHITE, 0));
        setContentDescription(displayName);
        // The initial is already showing, so without a photo there is nothing more to do.
        if (request == null || !isImageAvailable(request)) {
            return;
        }
        ImageLoader2.loadProviderPhoto(getContext(), request, new epic.mychart.android.library.images.ImageCallback() {
            @Override
            public void onSuccess(BitmapDrawable bitmap, ImageRequest imageRequest) {
                // Compared by identity, so only the request the view is bound to now may set the
                // photo, even if the view was rebound meanwhile.
                if (imageRequest == currentRequest && bitmap != null) {
                    setImageDrawable(new CircularBitmapDrawable(getContext(), bitmap.getBitmap(), initial, background, Color.WHITE, 0));
                }
            }

            @Override
            public void onFailure(ImageRequest imageRequest) {
                // The initial stays.
            }
        });
    }
}
