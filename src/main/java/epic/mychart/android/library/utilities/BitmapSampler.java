package epic.mychart.android.library.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.EGL14;
import android.opengl.GLES10;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * <pre>
 * This utility class handles decoding images into {@link Bitmap} objects that have been scaled to an optimal size, so that
 * image sizes are capped within the maximum image size allowed by OpenGL.
 * </pre>
 */
public final class BitmapSampler
{
    //region Public methods
    /**
     * Decodes a {@link Bitmap} from a given {@link InputStream} while automatically scaling the down-sampled bitmap
     * depending on the maximum width/height of the bitmap and the maximum texture size allowed by OpenGL.
     * @param inputStream InputStream to decode the Bitmap from
     * @param maxWidth Maximum width allowed for the decoded bitmap
     * @param maxHeight Maximum height allowed for the decoded bitmap
     * @param lastParams Previous BitmapSampler decode parameters. If passed a valid SampledBitmap, it's sampleSize
     * parameter will be used for decoding the Bitmap.
     * @return A down-sampled Bitmap object from the InputStream contents
     * @throws IOException
     */
    public static SampledBitmap decodeSampled(InputStream inputStream, int maxWidth, int maxHeight, SampledBitmap lastParams) throws IOException
    {
        // A null or invalid lastParams means the bounds pass runs; a valid one skips it and
        // decodes straight from the stream as it stands.
        SampledBitmap sampledBitmap = lastParams;
        BitmapFactory.Options options = new BitmapFactory.Options();

        // Only compute the sample size during the first attempt to decode
        if (sampledBitmap == null || !sampledBitmap.isValid())
        {
            // The read limit is whatever available() reports right now; a stream that yields more
            // bytes than that during the bounds pass can make reset() fail below.
            if (inputStream.markSupported())
                inputStream.mark(inputStream.available());

            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set this call fills only outWidth and outHeight and
            // allocates no pixels, but it still consumes the stream.
            BitmapFactory.decodeStream(inputStream, null, options);

            if (options.outHeight == -1 || options.outWidth == -1) // Could not decode the bitmap
                return null;

            // Based on the dimensions of the image, determine the sample size so that the dimensions are not wider/taller
            //  than the designated maximum width/height.
            int sampleSize = 1;

            // The caller's limits can only raise the sample size from 1. A limit of zero or below
            // means no limit for that dimension.
            if (maxHeight > 0 || maxWidth > 0)
            {
                // With no width limit, Integer.MAX_VALUE is a placeholder so that the Math.min
                // with the height result below keeps the height result alone.
                if (maxWidth > 0)
                    sampleSize = computeInSampleSize(options.outWidth, maxWidth);
                else
                    sampleSize = Integer.MAX_VALUE;

                if (maxHeight > 0)
                    sampleSize = Math.min(computeInSampleSize(options.outHeight, maxHeight), sampleSize);
            }

            // Determine the sample size so that the dimensions are not wider/taller than the max texture size allowed by OpenGL
            int maxTextureTarget = getGlMaxTextureSize();
            // The larger of the OpenGL factor and the caller factor wins. For example, an 8000 px
            // width with a 4096 texture limit needs 2, so 2 is used even if the caller limits
            // allow 1.
            int maxWidthSampleSize = Math.max(computeMaxSampleSize(options.outWidth, maxTextureTarget), sampleSize);
            // This also folds in the width result, so the final sample size meets the caller
            // limits and the texture limit on both axes.
            int maxHeightSampleSize = Math.max(computeMaxSampleSize(options.outHeight, maxTextureTarget), maxWidthSampleSize);
            sampledBitmap = new SampledBitmap(maxHeightSampleSize, null);

            // Reset the input stream; if that fails, return only the computed sample size
            try
            {
                // The stream has to be back at its start before the real decode. Streams without
                // mark support fail here.
                inputStream.reset();
            }
            catch (IOException ioException)
            {
                // The result carries a sample size but no bitmap. Passing it back as lastParams
                // with a fresh stream decodes straight away and skips the bounds pass.
                return sampledBitmap;
            }

            options.inJustDecodeBounds = false;
        }

        // BitmapFactory treats inSampleSize as a power-of-two divisor; both helpers only ever
        // produce powers of two.
        options.inSampleSize = sampledBitmap.getSampleSize();
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        return new SampledBitmap(sampledBitmap.getSampleSize(), bitmap);
    }
    //endregion

    //region Private methods
    /**
     * Obtains the maximum texture size supported by the device's OpenGL ES implementation.
     * <p>
     * <b>NOTE:</b> This method is <b>VERY</b> expensive, as it creates an opengl surface, context, requests the maximum
     * texture size, falls back to 1024 if none is available, then disposes of the surface and context afterwards!
     * @return The maximum size for OpenGL Textures on a device
     */
    private static int getGlMaxTextureSize()
    {
        // Every EGL object created here is released below. An early return on the no-config path
        // leaves the display initialized.
        EGL10 egl10 = (EGL10)EGLContext.getEGL();
        EGLDisplay eglDisplay = egl10.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int[] version = new int[2];
        egl10.eglInitialize(eglDisplay, version);

        int[] configAttributes =
        {
            EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RGB_BUFFER,
            EGL10.EGL_LEVEL, 0,
            EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
            EGL10.EGL_NONE
        };

        EGLConfig[] configs = new EGLConfig[1];
        int[] configNum = new int[1];
        egl10.eglChooseConfig(eglDisplay, configAttributes, configs, 1, configNum);
        if (configNum[0] == 0) // No configs found
            return 1024;
        EGLConfig config = configs[0];

        int[] contextAttributes =
        {
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 1,
            EGL10.EGL_NONE
        };
        EGLSurface pbufferSurface = egl10.eglCreatePbufferSurface(eglDisplay, config, new int[]{
                EGL10.EGL_WIDTH, 64,
                EGL10.EGL_HEIGHT, 64,
                EGL10.EGL_NONE
        });
        EGLContext context = egl10.eglCreateContext(eglDisplay, config, EGL10.EGL_NO_CONTEXT, contextAttributes);

        // glGetIntegerv needs a current GL context, so a throwaway 64x64 pbuffer and context are
        // bound only for this one query.
        egl10.eglMakeCurrent(eglDisplay, pbufferSurface, pbufferSurface, context);
        int[] maxTexture = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTexture, 0);

        egl10.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl10.eglDestroySurface(eglDisplay, pbufferSurface);
        egl10.eglDestroyContext(eglDisplay, context);
        egl10.eglTerminate(eglDisplay);

        // A zero result means the query gave nothing usable, so 1024 is used as a conservative
        // size.
        if (maxTexture[0] == 0)
            return 1024;

        return maxTexture[0];
    }

    /**
     * Get a <i>power of 2</i> sample size for a down-sampled bitmap loaded with the given dimension size that fits <i>below</i>
     * the given maximum size for that dimension.
     * @param dimension Dimension size of the bitmap to be loaded
     * @param max Maximum size allowed for that dimension
     * @return A <i>power of 2</i> sample size
     */
    private static int computeInSampleSize(int dimension, int max)
    {
        int sampleSize = 1;
        if (max > 0 && dimension > max)
        {
            // Testing half the dimension keeps the result at or above max. For example, 3000
            // against max 1000 gives 2, which yields 1500 rather than 750.
            int halfDimension = dimension / 2;
            while (halfDimension / sampleSize >= max)
            {
                sampleSize *= 2;
            }
        }

        return sampleSize;
    }

    /**
     * Get a <i>power of 2</i> sample size for a down-sampled bitmap loaded with the given dimension size such that when
     * it is over the given maximum size for that dimension, it is sampled down so that it fits below that maximum.
     * @param dimension Dimension size of the bitmap to be loaded
     * @param max Maximum size allowed for that dimension
     * @return A <i>power of 2</i> sample size
     */
    private static int computeMaxSampleSize(int dimension, int max)
    {
        int sampleSize = 1;
        if (max > 0 && dimension > max)
        {
            // Unlike computeInSampleSize, this loop keeps halving until the result is at most max.
            // For example, 5000 against 4096 gives 2, which yields 2500.
            while ((dimension / sampleSize) > max)
            {
                sampleSize *= 2;
            }
        }

        return sampleSize;
    }
    //endregion

    //region SampledBitmap class
    /**
     * The data returned from BitmapSampler's decodeSampled method that specifies the decoded bitmap and sample size.
     */
    public static class SampledBitmap
    {
        private final int sampleSize;
        private final Bitmap bitmap;

        public SampledBitmap(final int sampleSize, final Bitmap bitmap)
        {
            this.sampleSize = sampleSize;
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap()
        {
            return bitmap;
        }

        public int getSampleSize()
        {
            return sampleSize;
        }

        public boolean hasBitmap()
        {
            return bitmap != null;
        }

        /**
         * A sample size below 1 marks the object as unusable as lastParams, so the next decode
         * recomputes from bounds.
         */
        public boolean isValid()
        {
            return sampleSize >= 1;
        }
    }
    //endregion
}
