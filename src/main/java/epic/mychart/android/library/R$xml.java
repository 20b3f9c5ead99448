/*
 * Holds int identifiers for XML resources, which callers pass to resource lookups. The final class
 * with a private constructor has no instances and no state.
 */
package epic.mychart.android.library;

public final class R$xml {
    /**
     * Values run from 0x7f140000 to 0x7f140008 without gaps, one per field.
     */
    public static final int image_share_filepaths = 0x7f140000;
    public static final int standalone_badge = 0x7f140001;
    public static final int standalone_badge_gravity_bottom_end = 0x7f140002;
    public static final int standalone_badge_gravity_bottom_start = 0x7f140003;
    public static final int standalone_badge_gravity_top_start = 0x7f140004;
    public static final int standalone_badge_offset = 0x7f140005;
    public static final int wp_network_security_config = 0x7f140006;
    public static final int wp_preferences = 0x7f140007;
    public static final int wp_provider_paths = 0x7f140008;

    private R$xml() {
    }
}
