package epic.mychart.android.library.images;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;

public class BitmapCache {
    /**
     * Cache size is in kilobytes, since the LruCache's sizeOf is overridden below to measure each
     * drawable's bitmap, so this bounds the memory held by drawables.
     */
    private static final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
    private static final int cacheSize = maxMemoryKb/8;

    /**
     * Shared by every session and organization; uniqueness comes from the prefixed keys built
     * below.
     */
    private static LruCache<String, BitmapDrawable> cache = new LruCache<String, BitmapDrawable>(cacheSize) {
        @Override
        protected int sizeOf(String key, BitmapDrawable value) {
            Bitmap bitmap = value.getBitmap();
            return bitmap == null ? 1 : Math.max(1, bitmap.getByteCount() / 1024);
        }
    };

    /**
     * Builds the organization prefix used to keep keys unique across organizations.
     */
    private static String orgPrefixed(String key) {
        // For example, an org id of "A1" gives "ORG|A1|", so keyFor("x") yields "ORG|A1|x".
        return "ORG|" + key + "|";
    }

    /**
     * Get a drawable from the cache with the key provided.
     */
    public static BitmapDrawable get(String key) {
        return cache.get(key);
    }

    /**
     * Determines the key of a BitmapDrawable, which ensures uniqueness with multiple orgs.
     */
    public static String keyFor(String id) {
        if (StringUtilities.isEmpty(id)) {
            return null;
        }

        // Keys built with and without a server differ, so an entry cached before login is not
        // found after it.
        if (Session.getServer() == null) {
            // Without a server there is no organization to prefix, so the id is used as is.
            return id;
        }

        return orgPrefixed(Session.getServer().getId()) + id;
    }

    private static String providerKey(String orgId) {
        return orgPrefixed(orgId) + "PROVIDER|";
    }

    public static String providerKeyForOrg(String id, OrganizationInfo org) {
        if (StringUtilities.isEmpty(id)) {
            return null;
        }

        // Unlike keyFor, no unprefixed key is returned, so provider photos are never cached
        // without a server.
        if (Session.getServer() == null) {
            // Getting the drawable without a server should not cause a crash, so return null.
            return null;
        }

        String defaultAuthServerId = Session.getServer().getId();
        String orgId = defaultAuthServerId;
        // External organizations key by their own id only when the session server has an id, for
        // example "ORG|B2|PROVIDER|123".
        if (org != null && org.getExternal() && !StringUtilities.isEmpty(defaultAuthServerId)) {
            orgId = org.getOrganizationId();
        }

        return providerKey(orgId) + id;
    }

    /**
     * Returns true if the key exists in the cache.
     */
    public static boolean contains(String key) {
        // Also counts as a hit for recency, so a check followed by get touches the entry twice.
        return cache.get(key) != null;
    }

    /**
     * Places the bitmap into the cache; blank keys are ignored.
     */
    public static void put(String id, BitmapDrawable bitmap) {
        // Null and blank keys are dropped, which keeps null keys returned by keyFor out of the
        // LruCache.
        if (!StringUtils.isBlank(id)) {
            cache.put(id, bitmap);
        }
    }
}
