package com.brivitra.patientengagement.core.images;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;
import android.util.Size;
import android.webkit.URLUtil;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.BitmapUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.HashSet;

/**
 * A helper class for loading and decoding images. Using an ImageLoader instead of loading the image yourself allows for a number of conveniences such as:
 * <ul>
 *     <li>Caching in memory so you don't have to reload images to the UI</li>
 *     <li>Automatically resize large provider images</li>
 * </ul>
 * <p>
 * To use the ImageLoader, you must construct a valid {@link IImageDataSource} to pass in. The ImageLoader handles
 * {@link LocalImageDataSource}, {@link IProviderImageDataSource}, {@link ICacheableImageDataSource} and URL based data sources.
 */
public class ImageLoader {
    /**
     * Provider photos fetched by URL are downsampled toward 400 by 400 to keep large images small.
     */
    private static final Size defaultSize = new Size(400, 400);
    /**
     * For example a 256 MB heap gives 262144 KB, so the cache below gets 32768.
     */
    private static final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
    private static final int cacheSize = maxMemoryKb / 8;

    private static URLImageWebServiceAPI urlImageWebService = URLImageWebServiceAPI.getInstance();
    private static IBlobImageWebServiceAPI blobImageWebService = GeneratedBlobImageWebServiceAPI.getInstance();

    /**
     * The LruCache size is counted in kilobytes because sizeOf returns each bitmap's size in KB;
     * cacheSize therefore caps the memory held by the drawables.
     */
    private static LruCache<String, BitmapDrawable> bitmapCache = new LruCache<String, BitmapDrawable>(cacheSize) {
        @Override
        protected int sizeOf(String key, BitmapDrawable value) {
            return Math.max(1, value.getBitmap().getByteCount() / 1024);
        }
    };

    /**
     * Failures are remembered for the process lifetime and never cleared, so a URL or provider
     * that once failed is refused by canLoad from then on.
     */
    private static HashSet<String> failedUrls = new HashSet<>();
    private static HashSet<String> failedProviderIds = new HashSet<>();

    /**
     * @param dataSource The data source to pull the image from
     * @return True if the ImageLoader can load an image from this dataSource. Certain unsuccessful loads will cause future loads to immediately fail.
     * For example, if a URL is provided that cannot be decoded, all future requests to the same URL immediately fail.
     */
    public static boolean canLoad(IImageDataSource dataSource, PatientContext patientContext) {
        return isLoadable(dataSource, patientContext);
    }

    /**
     * Keys are namespaced by organization so the same URL or provider ID from different
     * organizations does not share an entry. Returns null when no key can be formed, which makes
     * the source unloadable.
     */
    static String getCacheKey(ICacheableImageDataSource dataSource) {
        String orgIdentifier = null;
        if (ContextProvider.getInstance().getOrganizationContext() != null &&
                ContextProvider.getInstance().getOrganizationContext().getOrganization() != null) {
            orgIdentifier = ContextProvider.getInstance().getOrganizationContext().getOrganization().getIdentifier();
        }

        if (dataSource instanceof IProviderImageDataSource) {
            IProviderImageDataSource providerDataSource = (IProviderImageDataSource) dataSource;
            if (providerDataSource.hasImageOnBlob()) {
                if (StringUtils.isBlank(providerDataSource.getProviderID()))
                    return null;

                // External providers are keyed by their own organization ID instead of the current
                // one.
                if (providerDataSource.getOrganization() != null && providerDataSource.getOrganization().isExternal())
                    orgIdentifier = providerDataSource.getOrganization().getOrganizationID();

                // Blob provider images need an organization; without one there is no key.
                if (!StringUtils.isBlank(orgIdentifier))
                    return getOrgKeyPrefix(orgIdentifier) + "Provider|" + providerDataSource.getProviderID();
                return null;
            }
        }
        if (StringUtils.isBlank(dataSource.getImageURL())) return null;
        // With no current organization the bare URL is the key.
        if (StringUtils.isBlank(orgIdentifier)) return dataSource.getImageURL();
        return getOrgKeyPrefix(orgIdentifier) + dataSource.getImageURL();
    }

    private static String getOrgKeyPrefix(String orgIdentifier) {
        // For example org "A" and provider "7" give "ORG|A|Provider|7".
        return "ORG|" + orgIdentifier + "|";
    }

    /**
     * Order matters: local drawables bypass every check, and a cacheable source without a key is
     * rejected before the provider or URL rules apply.
     */
    private static boolean isLoadable(IImageDataSource dataSource, PatientContext patientContext) {
        if (dataSource instanceof LocalImageDataSource) {
            return ((LocalImageDataSource) dataSource).getDrawable() != null;
        }

        if (dataSource instanceof ICacheableImageDataSource && StringUtils.isBlank(getCacheKey((ICacheableImageDataSource) dataSource))) {
            return false;
        }

        if (dataSource instanceof IProviderImageDataSource) {
            IProviderImageDataSource providerImageDataSource = (IProviderImageDataSource) dataSource;
            if (providerImageDataSource.hasImageOnBlob()) {
                // Blob photos need a session that supports provider photos, a provider ID, and no
                // earlier failure for that ID.
                return patientContext != null && patientContext.getOrganization() != null &&
                        patientContext.getOrganization().supportsFeature(SupportedFeature.PROVIDER_PHOTOS) &&
                        !StringUtils.isBlank(providerImageDataSource.getProviderID()) &&
                        !failedProviderIds.contains(providerImageDataSource.getProviderID());
            }
        }

        return !StringUtils.isBlank(dataSource.getImageURL()) &&
                URLUtil.isValidUrl(dataSource.getImageURL()) &&
                !failedUrls.contains(dataSource.getImageURL());
    }

    /**
     * Attempts to load the image from the specified data source.
     * The result is posted to the provided listener.
     *
     * @param context    a valid android context
     * @param dataSource The data source to pull the image from
     * @param listener   The listener to deliver the results to
     */
    public static void load(Context context, IImageDataSource dataSource, IImageLoaderListener listener) {
        loadWithContext(context, dataSource, listener, null);
    }

    /**
     * Similar to {@link ImageLoader#load(Context, IImageDataSource, IImageLoaderListener)} but used with data sources that are relative to a specific PatientContext
     *
     * @param context        a valid android context
     * @param dataSource     The data source to pull the image from
     * @param listener       The listener to deliver the results to
     * @param patientContext The patient context used to request provider photos
     */
    public static void loadWithContext(final Context context, final IImageDataSource dataSource, final IImageLoaderListener listener, final PatientContext patientContext) {
        // A failed canLoad reports failure synchronously, before any network work.
        if (!canLoad(dataSource, patientContext)) {
            listener.onLoadFailed(dataSource);
            return;
        }
        if (dataSource instanceof LocalImageDataSource) {
            listener.onImageLoaded(((LocalImageDataSource) dataSource).getDrawable(), dataSource);
            return;
        }

        if (dataSource instanceof ICacheableImageDataSource) {
            String key = getCacheKey((ICacheableImageDataSource) dataSource);
            //Check for an available cached bitmap
            if (!StringUtils.isBlank(key)) {
                // A cache hit also answers synchronously; only misses go to the network.
                BitmapDrawable cachedBitmap = bitmapCache.get(key);

                if (cachedBitmap != null) {
                    listener.onImageLoaded(cachedBitmap, dataSource);
                    return;
                }
            }
        }

        fetchImage(context, dataSource, new ILoadingListener() {
            @Override
            public void onLoaded(BitmapDrawable image) {
                // The key is recomputed here, so an organization change during the fetch stores
                // the image under the new organization's key.
                if (dataSource instanceof ICacheableImageDataSource) {
                    String key = getCacheKey((ICacheableImageDataSource) dataSource);
                    if (!StringUtils.isBlank(key))
                        bitmapCache.put(key, image);
                }
                listener.onImageLoaded(image, dataSource);
            }

            @Override
            public void onFailure() {
                // Blob failures are recorded by provider ID and all others by URL, matching the
                // lists isLoadable checks.
                if (dataSource instanceof IProviderImageDataSource && ((IProviderImageDataSource) dataSource).hasImageOnBlob())
                    failedProviderIds.add(((IProviderImageDataSource) dataSource).getProviderID());
                else
                    failedUrls.add(dataSource.getImageURL());
                listener.onLoadFailed(dataSource);
            }
        }, patientContext);
    }

    private static void fetchImage(Context context, IImageDataSource dataSource, ILoadingListener listener, PatientContext patientContext) {
        if (dataSource instanceof IProviderImageDataSource) {
            IProviderImageDataSource providerDataSource = (IProviderImageDataSource) dataSource;
            if (providerDataSource.hasImageOnBlob()) {
                // Blob photos cannot be requested without a patient context, so this fails at
                // once.
                if (patientContext != null) {
                    fetchProviderImage(context, providerDataSource, patientContext, listener);
                } else {
                    listener.onFailure();
                }
                return;
            }
        }

        fetchUrlImage(context, dataSource, listener);
    }

    private static void fetchProviderImage(final Context context, final IProviderImageDataSource dataSource, PatientContext patientContext, final ILoadingListener listener) {
        blobImageWebService.getProviderBlobPhoto(patientContext, dataSource.getProviderID(),
                dataSource.getOrganization() == null ? null : dataSource.getOrganization().getOrganizationID(),
                dataSource.getOrganization() != null && dataSource.getOrganization().isExternal(),
                dataSource.isProviderIdEncrypted())
                .setCompleteListener(new OnWebServiceCompleteListener<ProviderBlobPhotoResponse>() {
                    @Override
                    public void onWebServiceComplete(ProviderBlobPhotoResponse result) {
                        if (result != null) {
                            // A response that decodes to no bitmap counts as a failure.
                            BitmapDrawable d = result.toBitmapDrawable(context);
                            if (d != null)
                                listener.onLoaded(d);
                            else listener.onFailure();
                        } else listener.onFailure();
                    }
                })
                .setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException exception) {
                        listener.onFailure();
                    }
                })
                .run();
    }

    /**
     * Decoding may take two passes: the first result can carry only a sample size, and the same
     * request is then rerun with a processor seeded with that result to decode the actual bitmap.
     */
    private static void fetchUrlImage(final Context context, IImageDataSource dataSource, final ILoadingListener listener) {
        final Size scaleSize;
        if (dataSource instanceof IProviderImageDataSource) {
            scaleSize = defaultSize;
        } else {
            scaleSize = null;
        }
        final WebService<BitmapUtil.DecodedBitmap> webService = urlImageWebService.buildRequest(dataSource.getImageURL(), scaleSize);
        webService.setCompleteListener(new OnWebServiceCompleteListener<BitmapUtil.DecodedBitmap>() {
            @Override
            public void onWebServiceComplete(BitmapUtil.DecodedBitmap result) {
                if (result == null) {
                    listener.onFailure();
                } else if (result.hasBitmap()) {
                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(), result.getBitmap());
                    listener.onLoaded(drawable);
                } else if (result.hasSampleSize()) {
                    // Listeners are replaced before rerunning so the second result is not handled
                    // by this first-pass branch again.
                    webService.setResponseProcessor(new ImageResponseProcessor(result, scaleSize));
                    webService.setCompleteListener(new OnWebServiceCompleteListener<BitmapUtil.DecodedBitmap>() {
                        @Override
                        public void onWebServiceComplete(BitmapUtil.DecodedBitmap result) {
                            if (result == null || !result.hasBitmap()) {
                                listener.onFailure();
                            } else {
                                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), result.getBitmap());
                                listener.onLoaded(drawable);
                            }
                        }
                    });
                    webService.run();
                } else {
                    // Neither a bitmap nor a sample size means the image could not be used.
                    listener.onFailure();
                }
            }
        });
        webService.setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException exception) {
                listener.onFailure();
            }
        });
        webService.run();
    }

    private interface ILoadingListener {
        void onLoaded(BitmapDrawable image);

        void onFailure();
    }
}
