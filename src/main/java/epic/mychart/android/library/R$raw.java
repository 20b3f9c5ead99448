/*
 * Holds integer identifiers for raw resource files, each a public static final int constant.
 * Callers hand these to resource lookups such as Resources.openRawResource to read the file's
 * bytes as a stream. The class keeps no state.
 */
package epic.mychart.android.library;

public final class R$raw {
    /**
     * Values share the high half 0x7f10 and run without gaps from 0x0000 to 0x0016, one per field,
     * 23 in all.
     */
    public static final int ca_certificates = 0x7f100000;
    public static final int care_team_tutorial = 0x7f100001;
    public static final int companion_day_complete_animation_intro = 0x7f100002;
    public static final int companion_day_complete_animation_loop = 0x7f100003;
    public static final int companion_footer_feature_animation = 0x7f100004;
    public static final int companion_midday_header_base_animation = 0x7f100005;
    public static final int companion_midday_header_feature_animation = 0x7f100006;
    public static final int companion_morning_header_base_animation = 0x7f100007;
    public static final int companion_morning_header_feature_animation = 0x7f100008;
    public static final int companion_night_header_base_animation = 0x7f100009;
    public static final int companion_night_header_feature_animation = 0x7f10000a;
    public static final int continuingcare_tutorial = 0x7f10000b;
    public static final int inpatient_header_animation_afternoon = 0x7f10000c;
    public static final int inpatient_header_animation_evening = 0x7f10000d;
    public static final int inpatient_header_animation_morning = 0x7f10000e;
    public static final int inpatient_welcome_header_reveal_animation = 0x7f10000f;
    public static final int messages_tutorial = 0x7f100010;
    public static final int mydocuments_tutorial = 0x7f100011;
    public static final int questionnaires_tutorial = 0x7f100012;
    public static final int requests_tutorial = 0x7f100013;
    /**
     * The three two-factor entries are distinct IDs, and the code that reads them decides which
     * one is loaded for a given state.
     */
    public static final int wp_two_factor_icon_animated_failure = 0x7f100014;
    public static final int wp_two_factor_icon_animated_success = 0x7f100015;
    public static final int wp_two_factor_icon_initial_state = 0x7f100016;

    /**
     * The private constructor stops any instance from being created; the class only holds
     * constants.
     */
    private R$raw() {
    }
}
