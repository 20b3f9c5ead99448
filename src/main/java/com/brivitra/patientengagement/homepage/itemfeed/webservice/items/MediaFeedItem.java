package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

/**
 * Defines the view holder to use for a feed item that requires multimedia
 * which includes things like pictures, graphics, and video
 */
public class MediaFeedItem extends FeedItem {

    /**
     * Gson fills these fields from the JSON keys named in the annotations; renaming a key silently
     * leaves the field null.
     */
    @SerializedName("MediaIconKey")
    private String _mediaIconKey;

    @SerializedName("MediaUrl")
    private String _mediaUrl;

    public String getMediaIconKey() {
        return _mediaIconKey;
    }

    public String getMediaUrl() {
        return _mediaUrl;
    }

    /**
     * Each feed item subclass picks its own layout, which decides the view holder used to render
     * it.
     */
    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_media;
    }
}
