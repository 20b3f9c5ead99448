/*
 * Base model for the home-feed cards. Gson fills the shared fields from JSON: display text, icon
 * keys, up to three actions, audit data, topic, priority, identifier and the watermark flag.
 * FeedItemAdapter, attached by the class annotation, picks the concrete subclass from type hints
 * in the same JSON. The class also keeps a local hidden flag that drives the side bar, and
 * supplies the default layout that subclasses replace.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import android.content.Context;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.homepage.HomeImageLoader;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Gson routes values declared as FeedItem through FeedItemAdapter, which chooses the class to
 * build.
 */
@JsonAdapter(FeedItemAdapter.class)
public class FeedItem extends AbstractFeedItem implements FeedActionButtonsControl.FeedActionSource {

    @SerializedName("CareEverywhereInformation")
    private CareEverywhereInformation _careEverywhereInformation;
    @SerializedName("IconKey")
    protected String _iconKey;
    @SerializedName("SubiconKey")
    private String _subiconKey;
    @SerializedName("DisplayText")
    protected String _displayText;
    @SerializedName("PrimaryAction")
    protected Action _primaryAction;
    @SerializedName("SecondaryAction")
    protected Action _secondaryAction;
    @SerializedName("TertiaryAction")
    protected Action _tertiaryAction;
    @SerializedName("ActionAuditId")
    private String _actionAuditId;
    /**
     * Read through GsonUtil.ListToMapAdapter instead of Gson's own map handling.
     */
    @JsonAdapter(GsonUtil.ListToMapAdapter.class)
    @SerializedName("ActionAuditExtras")
    private Map<String, String> _actionAuditExtras;
    @SerializedName("TopicId")
    private int _topicId;
    @SerializedName("Priority")
    private double _priority;
    @SerializedName("Identifier")
    private String _identifier;
    /**
     * Starts true, and because Gson builds items with the no-argument constructor, a missing
     * ShouldShowWatermark key leaves the watermark on.
     */
    @SerializedName("ShouldShowWatermark")
    private boolean _shouldShowWatermark = true;

    /**
     * Client-side state with no SerializedName; FastPassFeedItem's error path clears it, and
     * shouldShowSideBar returns its inverse.
     */
    private boolean _isHidden;

    public FeedItem() {
        super();
    }

    /**
     * Builds a new image source from the icon key on every call; getSubicon does the same with the
     * subicon key.
     */
    public IImageDataSource getIcon(Context context){
        return HomeImageLoader.createImageDataSource(context, _iconKey);
    }
    public IImageDataSource getSubicon(Context context) { return HomeImageLoader.createImageDataSource(context, _subiconKey);}

    public String getDisplayText() {
        return _displayText;
    }

    @Override
    public Action getPrimaryAction() {
        return _primaryAction;
    }

    @Override
    public Action getSecondaryAction() {
        return _secondaryAction;
    }

    @Override
    public Action getTertiaryAction() {
        return _tertiaryAction;
    }

    public String getActionAuditId() {
        return _actionAuditId;
    }

    public Map<String, String> getActionAuditExtras() {
        return _actionAuditExtras;
    }

    public int getTopicId() {
        return _topicId;
    }

    public CareEverywhereInformation getCareEverywhereInformation() {
        return _careEverywhereInformation;
    }

    public String getIdentifier() {
        return _identifier;
    }

    /**
     * Layout for a plain card; each subclass shown here overrides it with its own.
     */
    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_base;
    }

    public boolean isHidden() {
        return _isHidden;
    }

    public void setHidden(boolean isHidden) {
        _isHidden = isHidden;
    }

    @Override
    public boolean shouldShowSideBar() {
        return !_isHidden;
    }

    public boolean shouldShowWatermark() {
        return _shouldShowWatermark;
    }
}
