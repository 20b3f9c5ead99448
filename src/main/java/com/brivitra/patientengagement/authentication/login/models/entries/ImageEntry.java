/*
 * An Entry that can also carry a local image source, set after construction through setImage.
 */
package com.brivitra.patientengagement.authentication.login.models.entries;

import com.brivitra.patientengagement.authentication.login.models.config.Feature2;
import com.brivitra.patientengagement.core.images.LocalImageDataSource;

public class ImageEntry extends Entry {

    /**
     * Marked transient, so Gson serialization leaves the image out and a deserialized entry has it
     * null.
     */
    private transient LocalImageDataSource image;

    public ImageEntry(Feature2 feature, String locale) {
        super(feature, locale);
    }

    public ImageEntry() {
        super();
    }

    public LocalImageDataSource getImage() {
        return image;
    }

    public void setImage(LocalImageDataSource image) {
        this.image = image;
    }

}
