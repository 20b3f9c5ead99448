package com.brivitra.patientengagement.core.images;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;

/**
 * A provider's photo: either at an image url, or stored on the server as a blob fetched by the
 * provider id (for providers of an external organization, from that organization).
 */
public interface IProviderImageDataSource extends ICacheableImageDataSource {
    /**
     * When true, the photo comes from the blob fetched by the provider id, not from the url.
     */
    boolean hasImageOnBlob();

    String getProviderID();

    boolean isProviderIdEncrypted();

    IOrganizationInfo getOrganization();
}
