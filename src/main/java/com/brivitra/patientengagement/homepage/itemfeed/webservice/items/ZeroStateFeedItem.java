/*
 * Supplies the image for the empty-feed placeholder in one of two modes, chosen by the first
 * user's organization. When that organization supports HP_REMOVE_FUN_ICONS, the image comes from
 * an icon key looked up by resource name. Otherwise it is drawn at random from a fixed set,
 * through a static pool shared by the class, and no image repeats until all nine have been used.
 * Each instance keeps its random pick, so binding it again shows the same image.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import android.content.Context;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Defines the view holder to use for a zero-state indicator
 */
public class ZeroStateFeedItem extends FeedItem {

    private static int[] ZERO_STATE_DRAWABLES = {
            R.drawable.healthfeed_zerostateboat,
            R.drawable.healthfeed_zerostateglasses,
            R.drawable.healthfeed_zerostatehelicopter,
            R.drawable.healthfeed_zerostatehotairballoon,
            R.drawable.healthfeed_zerostatekite,
            R.drawable.healthfeed_zerostateplant,
            R.drawable.healthfeed_zerostatestar,
            R.drawable.healthfeed_zerostatesubmarine,
            R.drawable.healthfeed_zerostatesun
    };

    /**
     * Zero means no image has been picked yet; this works as a marker because Android resource ids
     * are never zero.
     */
    private int _zeroStateDrawableId = 0;

    private String _zeroStateIconKey;

    public String getZeroStateIconKey() {
        return _zeroStateIconKey;
    }

    /**
     * Static, so every instance in the process shares it: with nine drawables, nine items get
     * distinct images and the tenth starts a fresh full pool.
     */
    static private List<Integer> imageIdsRemaining;

    public int getDrawableId(Context context) {
        ContextProvider provider = ContextProvider.getInstance();
        IPEOrganization iOrganization = ContextProvider.getInstance()
                                                       .getOrganizationContext()
                                                       .getOrganization();
        List<IPEUser> users = ContextProvider.getInstance()
                                             .getOrganizationContext()
                                             .getUsers();
        // Needs an organization context with at least one user; only the first user's organization
        // decides the mode.
        IPEUser user = users.get(0);
        if (provider.getUserContext(iOrganization, user).getOrganization().supportsFeature(SupportedFeature.HP_REMOVE_FUN_ICONS)) {
            if (StringUtils.isBlank(getZeroStateIconKey())) {
                return 0;
            }

            // getIdentifier returns 0 when no drawable has that name, so an unknown key gives the
            // same result as a blank one.
            return context.getResources()
                          .getIdentifier(getZeroStateIconKey(),
                                         "drawable",
                                         context.getPackageName());
        } else {
            // Draw images without repeats until every image has been used once
            if (_zeroStateDrawableId == 0) {
                if (imageIdsRemaining == null || imageIdsRemaining.size() == 0) {
                    imageIdsRemaining = new ArrayList<Integer>();
                    for (int imageId : ZERO_STATE_DRAWABLES) {
                        imageIdsRemaining.add(imageId);
                    }
                }
                Random rand = new Random();
                int index = rand.nextInt(imageIdsRemaining.size());
                _zeroStateDrawableId = imageIdsRemaining.get(index);
                imageIdsRemaining.remove(index);
            }

            return _zeroStateDrawableId;
        }
    }

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_zero_state;
    }

    public ZeroStateFeedItem(String iconKey) {
        _zeroStateIconKey = iconKey;
    }

    /**
     * Leaves the icon key null, so in icon-key mode getDrawableId returns 0.
     */
    public ZeroStateFeedItem() {}
}
