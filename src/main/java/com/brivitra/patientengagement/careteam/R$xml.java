/*
 * Holds int identifiers for XML resources as static constants; the final class with a private
 * constructor cannot be subclassed or instantiated elsewhere.
 */
package com.brivitra.patientengagement.careteam;

public final class R$xml {

    public final static int image_share_filepaths = 0x7F140000;
    public final static int wp_provider_paths = 0x7F140008;
    public final static int standalone_badge = 0x7F140001;
    public final static int standalone_badge_gravity_bottom_end = 0x7F140002;
    public final static int standalone_badge_gravity_bottom_start = 0x7F140003;
    public final static int standalone_badge_gravity_top_start = 0x7F140004;
    public final static int standalone_badge_offset = 0x7F140005;

    /**
     * The private constructor blocks outside instantiation, so the constants are read through the
     * class name.
     */
    private R$xml() { /* Empty */ }
}
