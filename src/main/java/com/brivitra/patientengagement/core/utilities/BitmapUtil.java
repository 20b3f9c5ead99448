package com.brivitra.patientengagement.core.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.opengl.EGL14;
import android.opengl.GLES10;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Contains methods dealing with Bitmap decoding and manipulation.
 */
public class BitmapUtil {

    private BitmapUtil (){}

    /**
     * Used by decodeSampledStream to hold the bitmap and sampleSize.
     */
    public static class DecodedBitmap {
        private final Bitmap bitmap;
        private final int sampleSize;

        DecodedBitmap(int sampleSize, Bitmap bitmap) {
            this.sampleSize = sampleSize;
            this.bitmap = bitmap;
        }
        public Bitmap getBitmap() {
            return bitmap;
        }
        @SuppressWarnings("BooleanMethodIsAlwaysInverted")
        public boolean hasBitmap() {
            return bitmap != null;
        }
        int getSampleSize() {
            return sampleSize;
        }
        public boolean hasSampleSize() {
            return sampleSize >= 1;
        }
    }

    /**
     * Create a properly sized bitmap from an array of bytes.
     *
     * @param data           The encoded image data
     * @param requestedSize  The desired pixel size of the bitmap. The actual size the
     *                       bitmap is created at may be larger than the requested size.
     * @return The bitmap resized to the closest possible size to the request size.
     *         Returns null if the byte array does not represent an image.
     */
    public static Bitmap decodeSampledBitmap(byte [] data, int requestedSize) {
        return decodeSampledBitmapInternal(data, requestedSize, requestedSize);
    }

    // Helper method for decodeSampledBitmap (above).
    private static Bitmap decodeSampledBitmapInternal(byte [] data, final int desiredWidth, final int desiredHeight) {

        // Both branches can return null: ImageDecoder through IOException, and BitmapFactory on
        // undecodable data.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            ImageDecoder.Source source = ImageDecoder.createSource(buffer);
            ImageDecoder.OnHeaderDecodedListener listener = new ImageDecoder.OnHeaderDecodedListener() {
                @Override
                public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
                    // Integer division gives the downscale factor. For example, a 4000x3000 image
                    // at 1000 gives max(4, 3) = 4. Values below 1 are clamped to 1.
                    int sampleSize = Math.max(info.getSize().getWidth() / desiredWidth, info.getSize().getHeight() / desiredHeight);
                    if (sampleSize < 1) {
                        sampleSize = 1;
                    }
                    decoder.setTargetSampleSize(sampleSize);
                }
            };
            try {
                return ImageDecoder.decodeBitmap(source, listener);
            } catch(IOException e) {
                return null;
            }
        } else {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated.
            BitmapFactory.decodeByteArray(data, 0, data.length, options);

            // Calculate inSampleSize
            options.inSampleSize = Math.max(options.outWidth / desiredWidth, options.outHeight / desiredHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        }
    }

    /**
     * Decodes the stream using a power of 2 sample size chosen from the requested width and
     * height and limited by the maximum texture size.
     *
     * @param stream The {@link InputStream} to decode from.
     * @param width The requested width.  Requests (0, 0) result in the image being decoded at full resolution
     * @param height The requested height.  Requests (0, 0) result in the image being decoded at full resolution
     * @param reuse An optional image that was the result of a previously calculated scaling.
     * @return The bitmap created.  Will return null if the image bounds could not be decoded, and a result
     *         without a bitmap if the stream could not be reset.
     * @throws IOException If there was a fatal failure the exception is thrown.
     */
    public static DecodedBitmap decodeSampledStream(InputStream stream, int width, int height, DecodedBitmap reuse) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        DecodedBitmap sampledResult = reuse;
        if (sampledResult == null || !sampledResult.hasSampleSize()) {
            // Marking lets the same stream be rewound after the bounds pass. If marking is
            // unsupported, reset below fails and the result carries a sample size but no bitmap,
            // which callers can pass back as reuse.
            if (stream.markSupported()) {
                stream.mark(stream.available());
            }
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            if (options.outHeight == -1 || options.outWidth == -1) {
                return null;
            }

            int sampleSize = 1;
            if (width > 0 || height > 0) {
                if (width > 0) sampleSize = computeSampleSizeAtLeast(options.outWidth, width);
                else sampleSize = Integer.MAX_VALUE;
                if (height > 0) sampleSize = Math.min(computeSampleSizeAtLeast(options.outHeight, height), sampleSize);
            }

            // Make sure we don't request a bitmap that can't be loaded.
            int maxTextureSize = queryMaxTextureSize();
            int minSampleSize = computeSampleSizeAtMost(options.outWidth, maxTextureSize);
            if (sampleSize < minSampleSize) {
                sampleSize = minSampleSize;
            }
            minSampleSize = computeSampleSizeAtMost(options.outHeight, maxTextureSize);
            if (sampleSize < minSampleSize) {
                sampleSize = minSampleSize;
            }

            sampledResult = new DecodedBitmap(sampleSize, null);
            try {
                stream.reset();
            } catch (IOException e) {
                return sampledResult;
            }
            options.inJustDecodeBounds = false;
        }

        // A reused result skips the bounds pass and decodes at its stored sample size.
        options.inSampleSize = sampledResult.getSampleSize();
        return new DecodedBitmap(sampledResult.getSampleSize(), BitmapFactory.decodeStream(stream, null, options));
    }

    //region Sample size helpers

    // Queries the maximum GL texture size, capped at 4096, defaulting to 1024 if none is found
    private static int queryMaxTextureSize() {
        // Sets up a temporary 64x64 pbuffer and a GLES 1 context just to read GL_MAX_TEXTURE_SIZE,
        // then tears it all down.
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int[] vers = new int[2];
        egl.eglInitialize(dpy, vers);
        int[] configAttr = {
            EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RGB_BUFFER,
            EGL10.EGL_LEVEL, 0,
            EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
            EGL10.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfig = new int[1];
        egl.eglChooseConfig(dpy, configAttr, configs, 1, numConfig);
        if (numConfig[0] == 0) {
            return 1024;
        }
        EGLConfig config = configs[0];
        int[] surfAttr = {
            EGL10.EGL_WIDTH, 64,
            EGL10.EGL_HEIGHT, 64,
            EGL10.EGL_NONE
        };
        EGLSurface surf = egl.eglCreatePbufferSurface(dpy, config, surfAttr);
        int[] ctxAttrib = {
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 1,
            EGL10.EGL_NONE
        };
        EGLContext ctx = egl.eglCreateContext(dpy, config, EGL10.EGL_NO_CONTEXT, ctxAttrib);
        egl.eglMakeCurrent(dpy, surf, surf, ctx);
        int[] maxSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        egl.eglMakeCurrent(dpy, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                           EGL10.EGL_NO_CONTEXT);
        egl.eglDestroySurface(dpy, surf);
        egl.eglDestroyContext(dpy, ctx);
        egl.eglTerminate(dpy);
        // Cap the size.
        if (maxSize[0] == 0) {
            return 1024;
        } else if (maxSize[0] > 4096) {
            return 4096;
        } else {
            return maxSize[0];
        }
    }

    // Largest power of two sample size that keeps the sampled size at or above atLeast
    private static int computeSampleSizeAtLeast(int size, int atLeast) {
        int sampleSize = 1;
        if (atLeast > 0 && size > atLeast) {
            int halfSize = size / 2;
            // Doubles while half the size still meets atLeast. For example, size 1000 and atLeast
            // 200: 500/1 ≥ 200 gives 2, 500/2 ≥ 200 gives 4, 500/4 < 200 stops, so the result is 4
            // (250 px).
            while (halfSize / sampleSize >= atLeast) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    // Smallest power of two sample size that brings the sampled size down to at most maxSize
    private static int computeSampleSizeAtMost(int size, int maxSize) {
        int sampleSize = 1;
        if (maxSize > 0 && size > maxSize) {
            // For example, size 10000 and max 4096: 10000 → 5000 → 2500 gives a sample size of 4.
            while (size / sampleSize > maxSize) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }
    //endregion
}
