/*
 * Holds one integer constant per XML resource, so other code can pass a constant in place of a
 * resource name.
 */
package org.melledex.myeisenhower;

/**
 * Android resource holder class.
 *
 */
public final class R$xml {
    /**
     * The private constructor blocks instances, so the constants are only read statically through
     * the class.
     */
    private R$xml() {}

    // Aapt-generated file

    public static final int image_share_filepaths = 2132017152;
    /**
     * The badge entries each get their own consecutive value.
     */
    public static final int standalone_badge = 2132017153;
    public static final int standalone_badge_gravity_bottom_end = 2132017154;
    public static final int standalone_badge_gravity_bottom_start = 2132017155;
    public static final int standalone_badge_gravity_top_start = 2132017156;
    public static final int standalone_badge_offset = 2132017157;
    public static final int wp_network_security_config = 2132017158;
    public static final int wp_preferences = 2132017159;
    public static final int wp_provider_paths = 2132017160;
}
