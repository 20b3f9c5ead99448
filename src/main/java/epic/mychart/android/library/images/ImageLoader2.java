package epic.mychart.android.library.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Size;

import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.Callback;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Loads images asynchronously, with caching and drawable conversion.
 */
public class ImageLoader2 {
    // Size requested for provider photos that are loaded by URL.
    private static final Size defaultSize = new Size(400, 400);

    // Ids of images whose download failed; they are not requested again.
    private static final Set<String> failedIds = new HashSet<>();

    /**
     * Determines if the request is able to be processed.  It checks for various situations where
     * we cannot do the request.
     * @param request the requester
     * @return True if the request is valid.
     */
    public static boolean canLoad(ImageRequest request) {
        if (request == null) {
            return false;
        }

        // Provider must be tested before Cacheable because ProviderImageRequest extends
        // CacheableImageRequest.
        if (request instanceof ProviderImageRequest) {
            return canLoadProvider((ProviderImageRequest) request);
        }

        if (request instanceof CacheableImageRequest) {
            return canLoadCacheable((CacheableImageRequest) request);
        }

        return canLoadBasic(request);
    }

    private static boolean canLoadCacheable(CacheableImageRequest request) {

        // If the request doesn't have a cache key, get out of here
        if (StringUtilities.isEmpty(request.getCacheKey())) {
            return false;
        }

        // If the request doesn't have an id
        return !StringUtilities.isEmpty(request.getImageUrl())

                // Or the requested image has already been returned an error
                // don't keep re-making requests for it
                && !failedIds.contains(request.getImageUrl());
    }

    private static boolean canLoadBasic(ImageRequest request) {
        // If the request doesn't have an id
        return !StringUtilities.isEmpty(request.getImageUrl())

                // Or the requested image has already been returned an error
                // don't keep re-making requests for it
                && !failedIds.contains(request.getImageUrl());
    }

    /**
     * SerId requests skip the failed-id check because failures of blob loads are never recorded in
     * failedIds.
     */
    private static boolean canLoadProvider(ProviderImageRequest request) {
        // If the request doesn't have a cache key, get out of here
        if (StringUtilities.isEmpty(request.getCacheKey())) {
            return false;
        }

        // If using a URL (and not SerId) then the URL must exist and must not have failed,
        // if SerId then this check doesn't make sense.
        if (request.usesSerId()) {
            // Without a SerId it will behave as if the image doesn't exist
            return !StringUtilities.isEmpty(request.getSerId());
        } else {
            // If the request doesn't have an id
            return !StringUtilities.isEmpty(request.getImageUrl())
                    // Or the requested image has already been returned an error
                    // don't keep re-making requests for it
                    && !failedIds.contains(request.getImageUrl());
        }
    }

    /**
     * Load a cacheable image.  Uses the request to identify which bitmap to load, and
     * load it into the cache.
     */
    public static void loadCacheable(Context context, CacheableImageRequest request, ImageCallback callback) {
        // Check the list of invalid image ids to see if this known bad id was requested before
        if (!canLoad(request)) {
            if (callback != null) {
                callback.onFailure(request);
            }
            return;
        }

        // The cache is checked only after canLoad, so a previously failed id reports failure even
        // when a cached copy exists.
        if (BitmapCache.contains(request.getCacheKey())) {
            BitmapDrawable bitmapDrawable = BitmapCache.get(request.getCacheKey());
            // Pass the bitmapDrawable back to the callback
            if (callback != null) {
                callback.onSuccess(bitmapDrawable, request);
            }
            return;
        }

        startLoad(context, request, callback, true);
    }

    /**
     * Load an image but do not cache
     */
    public static void loadImage(Context context, ImageRequest request, ImageCallback callback) {
        if (!canLoad(request)) {
            if (callback != null) {
                callback.onFailure(request);
            }
            return;
        }

        startLoad(context, request, callback, false);
    }

    /**
     * Start loading the image
     * @param context used to get resources for bitmap drawables
     * @param request used to determine the URL and the cache key
     * @param callback used to post results from the image
     * @param shouldCache determines if this image should be cached
     */
    private static void startLoad(Context context,
                                  ImageRequest request,
                                  ImageCallback callback,
                                  final boolean shouldCache) {
        // A size of 0 by 0 is passed for callers without a target size; provider URL photos use
        // defaultSize instead.
        startTask(context, request, callback, shouldCache, new Size(0, 0));
    }

    private static void startTask(Context context, ImageRequest request, ImageCallback callback, boolean shouldCache, Size size) {
        BitmapCallback internalCallback = new BitmapCallback(context, request, callback, shouldCache);
        CustomAsyncTask<Bitmap> task = new CustomAsyncTask<>(internalCallback);

        // The image id doubles as the download URL.
        String url = request.getImageUrl();

        task.getImageAsync(url, size.getWidth(), size.getHeight(), true);
    }

    /**
     * Load a provider image, determines if provider image blobs are enabled or not and uses those instead
     * if enabled.
     * @param context used to load drawables
     * @param request used to determine id/org
     * @param callback used to receive the results
     */
    public static void loadProviderPhoto(Context context, ProviderImageRequest request, ImageCallback callback) {
        if (!canLoad(request)) {
            if (callback != null) {
                callback.onFailure(request);
            }
            return;
        }

        if (BitmapCache.contains(request.getCacheKey())) {
            BitmapDrawable bitmapDrawable = BitmapCache.get(request.getCacheKey());
            // Pass the bitmapDrawable back to the callback
            if (callback != null) {
                callback.onSuccess(bitmapDrawable, request);
            }
            return;
        }

        // The blob service is used only when both the request and the session support it;
        // otherwise the photo is fetched by URL at 400 by 400.
        boolean providerPhotoSupported = Session.hasFeature2016(AuthenticateResponse.Available2016Features.PROVIDER_PHOTOS);
        if (request.usesSerId() && providerPhotoSupported) {
            loadProviderBlob(context, request, callback);
        } else {
            startTask(context, request, callback, true, defaultSize);
        }
    }

    /**
     * Load a provider photo blob from the provider service
     */
    private static void loadProviderBlob(Context context, ProviderImageRequest request, ImageCallback callback) {
        ProviderPhotoCallback internalCallback = new ProviderPhotoCallback(context, request, callback);
        CustomAsyncTask<String> task = new CustomAsyncTask<>(internalCallback);
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);

        ProviderBlobRequest blobRequest = new ProviderBlobRequest(request.getSerId(), request.getOrganization());
        try {
            task.postDataWithFlag("Shared/GetProviderBlobPhoto",
                    blobRequest.buildRequestXml(),
                    Session.getLocalUserIndex(),
                    true);
        } catch (IOException e) {
            if (callback != null) {
                callback.onFailure(request);
            }
        }
    }

    private static class ProviderPhotoCallback implements Callback<String> {
        private Context context;
        private ProviderImageRequest request;
        private ImageCallback callback;

        @Override
        public void onError(ServerResponse serverResponse) {
            if (callback != null) {
                callback.onFailure(request);
            }
        }

        @Override
        public void onSuccess(String responseXml) {
            // A null response is treated as an error, and the cache and failedIds are left
            // untouched.
            if (responseXml == null) {
                onError(null);
                return;
            }

            ProviderBlobImageResponse response = new ProviderBlobImageResponse();
            try {
                XmlPullParser pullParser = XmlUtils.createParser(responseXml);
                response.readFromXml(pullParser, "GetProviderPhotoBlobResponse");
            } catch (XmlPullParserException | IOException e) {
                onError(null);
                return;
            }

            BitmapDrawable drawable = response.toDrawable(context);
            // A drawable is cached even when its bitmap could not be decoded.
            BitmapCache.put(request.getCacheKey(), drawable);
            if (callback != null) {
                callback.onSuccess(drawable, request);
            }
        }

        private ProviderPhotoCallback(Context context, ProviderImageRequest request, ImageCallback callback) {
            this.context = context;
            this.request = request;
            this.callback = callback;
        }
    }

    private static class BitmapCallback implements Callback<Bitmap> {
        private Context context;
        private ImageRequest request;
        private ImageCallback callback;
        private boolean cacheResult;

        @Override
        public void onError(ServerResponse serverResponse) {
            // Any failure, including a null bitmap, bars this id from future requests for the life
            // of the process.
            failedIds.add(request.getImageUrl());
            if (callback != null) {
                callback.onFailure(request);
            }
        }

        @Override
        public void onSuccess(Bitmap bitmap) {
            if (bitmap == null) {
                onError(null);
                return;
            }

            BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
                    bitmap);

            if (cacheResult) {
                // The cast holds because cacheResult is true only for loadCacheable and provider
                // URL requests, both cacheable.
                BitmapCache.put(((CacheableImageRequest) request).getCacheKey(), drawable);
            }
            if (callback != null) {
                callback.onSuccess(drawable, request);
            }
        }

        private BitmapCallback(Context context, ImageRequest request, ImageCallback callback, boolean cacheResult) {
            this.context = context;
            this.request = request;
            this.callback = callback;
            this.cacheResult = cacheResult;
        }
    }

}
