/*
 * Decodes an image response body into a DecodedBitmap, optionally sampled toward a target size.
 * The one-argument constructor serves a first pass. The two-argument constructor carries an
 * earlier DecodedBitmap into BitmapUtil for a repeat pass over a new stream. Any decode error or
 * null result becomes a ResponseParsingError failure.
 */
package com.brivitra.patientengagement.core.images;

import android.util.Size;

import com.brivitra.patientengagement.core.utilities.BitmapUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

class ImageResponseProcessor implements IWebResponseProcessor<BitmapUtil.DecodedBitmap> {
    private final Size size;
    private BitmapUtil.DecodedBitmap bitmap;

    ImageResponseProcessor(Size scaledSize) {
        if (scaledSize != null) {
            size = scaledSize;
        } else {
            // A missing size becomes 0 by 0 and is passed to the decoder as is.
            size = new Size(0, 0);
        }
    }

    ImageResponseProcessor(BitmapUtil.DecodedBitmap existingBitmap, Size scaledSize) {
        this(scaledSize);
        bitmap = existingBitmap;
    }

    @Override
    public BitmapUtil.DecodedBitmap parseResponse(InputStream response, Map<String, List<String>> responseHeaders) throws WebServiceFailedException {
        BitmapUtil.DecodedBitmap output;
        try {
            // The raw stream is wrapped with a 16 KB buffer; bitmap is null unless the
            // two-argument constructor set it.
            output = BitmapUtil.decodeSampledStream(new BufferedInputStream(response, 16384), size.getWidth(), size.getHeight(), bitmap);
        } catch (Exception e) {
            throw new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError, e);
        }
        if (output == null) {
            throw new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError, "Image could not be decoded");
        }
        return output;
    }

    @Override
    public String getContentType() {
        return "image/*";
    }
}
