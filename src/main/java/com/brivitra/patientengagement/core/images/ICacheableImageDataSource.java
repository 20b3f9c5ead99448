package com.brivitra.patientengagement.core.images;

/**
 * A data source whose loaded image {@link ImageLoader} keeps in its cache, keyed by its url (or,
 * for providers, by the provider id).
 */
public interface ICacheableImageDataSource extends IImageDataSource {
}
