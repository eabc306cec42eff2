/*
 * Holds compile-time integer constants for resources used by notification layouts, compat buttons
 * and font family attributes, grouped into nested classes by resource kind. Nothing here has
 * behaviour, state or a required call order; other code passes these ids to resource lookups. The
 * font family class also pairs each attribute array with index constants that pick entries out of
 * it.
 */
package android.support.a;

/**
 * Final, with only static nested classes, so it works as a namespace and callers write names such
 * as a.c.notification_bg.
 */
public final class a {

    /**
     * Drawable resource ids.
     */
    public static final class c {
        /**
         * Every value here is a static final int compile-time constant, so referencing classes
         * inline the number, and changing a value without recompiling them leaves stale ids
         * behind.
         */
        public static final int notification_template_icon_bg = 2131230882;
        public static final int notification_bg = 2131230875;
        public static final int notification_icon_background = 2131230881;
        public static final int notify_panel_notification_icon_bg = 2131230885;
        public static final int notification_action_background = 2131230874;
        public static final int notification_template_icon_low_bg = 2131230883;
        public static final int notification_bg_low = 2131230876;
        public static final int notification_bg_normal = 2131230879;
        public static final int notification_bg_normal_pressed = 2131230880;
        public static final int notification_bg_low_normal = 2131230877;
        public static final int notification_bg_low_pressed = 2131230878;
        public static final int notification_tile_bg = 2131230884;
    }

    /**
     * Color resource ids.
     */
    public static final class a_2 {
        /**
         * This group is named a_2 because a member type may not share the simple name a of its
         * enclosing class.
         */
        public static final int notification_icon_bg_color = 2131099902;
        public static final int secondary_text_default_material_light = 2131099975;
        public static final int ripple_material_light = 2131099971;
        public static final int notification_action_color_filter = 2131099901;
    }

    /**
     * Dimension resource ids.
     */
    public static final class b {
        /**
         * The numbers are ids, not sizes; callers resolve them through the resource system to get
         * the actual dimensions.
         */
        public static final int notification_small_icon_size_as_large = 2131165368;
        public static final int notification_large_icon_width = 2131165362;
        public static final int notification_large_icon_height = 2131165361;
        public static final int notification_subtext_size = 2131165369;
        public static final int notification_small_icon_background_padding = 2131165367;
        public static final int notification_right_icon_size = 2131165365;
        public static final int notification_right_side_padding_top = 2131165366;
        public static final int notification_media_narrow_margin = 2131165364;
        public static final int notification_content_margin_start = 2131165360;
        public static final int notification_main_column_padding_top = 2131165363;
        public static final int notification_top_pad = 2131165370;
        public static final int notification_top_pad_large_text = 2131165371;
        public static final int notification_action_text_size = 2131165358;
        public static final int notification_action_icon_size = 2131165357;
        public static final int notification_big_circle_margin = 2131165359;
        public static final int compat_button_inset_horizontal_material = 2131165278;
        public static final int compat_button_inset_vertical_material = 2131165279;
        public static final int compat_button_padding_horizontal_material = 2131165280;
        public static final int compat_button_padding_vertical_material = 2131165281;
        public static final int compat_control_corner_material = 2131165282;
    }

    /**
     * Integer resource ids.
     */
    public static final class e {
        public static final int status_bar_notification_info_maxnum = 2131361801;
    }

    /**
     * Layout resource ids.
     */
    public static final class f {
        public static final int notification_action = 2131427392;
        public static final int notification_action_tombstone = 2131427393;
        public static final int notification_template_custom_big = 2131427400;
        public static final int notification_template_icon_group = 2131427401;
        public static final int notification_template_part_chronometer = 2131427405;
        public static final int notification_template_part_time = 2131427406;
    }

    /**
     * String resource ids.
     */
    public static final class g {
        public static final int status_bar_notification_info_overflow = 2131558685;
    }

    /**
     * View ids.
     */
    public static final class d {
        /**
         * All values in this group are distinct and ascend in the same order as the names, which
         * are listed alphabetically.
         */
        public static final int action_container = 2131296281;
        public static final int action_divider = 2131296283;
        public static final int action_image = 2131296284;
        public static final int action_text = 2131296290;
        public static final int actions = 2131296291;
        public static final int async = 2131296315;
        public static final int blocking = 2131296329;
        public static final int chronometer = 2131296341;
        public static final int forever = 2131296399;
        public static final int icon = 2131296412;
        public static final int icon_group = 2131296414;
        public static final int info = 2131296421;
        public static final int italic = 2131296426;
        public static final int line1 = 2131296440;
        public static final int line3 = 2131296441;
        public static final int normal = 2131296466;
        public static final int notification_background = 2131296467;
        public static final int notification_main_column = 2131296468;
        public static final int notification_main_column_container = 2131296469;
        public static final int right_icon = 2131296502;
        public static final int right_side = 2131296503;
        public static final int tag_transition_group = 2131296564;
        public static final int text = 2131296565;
        public static final int text2 = 2131296566;
        public static final int time = 2131296573;
        public static final int title = 2131296577;
    }

    /**
     * Font family styleable attributes.
     */
    public static final class h {
        /**
         * Attribute ids for a font family declaration; the FontFamily_* constants below are
         * positions in this array, so reordering its entries without updating them makes lookups
         * read the wrong attribute.
         */
        public static final int[] FontFamily = {
                0x7F0400DC, 0x7F0400DD, 0x7F0400DE, 0x7F0400DF,
                0x7F0400E0, 0x7F0400E1
        };
        /**
         * Attribute ids for a single font entry inside a family, addressed by the FontFamilyFont_*
         * constants below.
         */
        public static final int[] FontFamilyFont = {
                0x01010532, 0x01010533, 0x0101053F, 0x7F0400DA,
                0x7F0400E2, 0x7F0400E3
        };

        /**
         * These are positions, not ids: FontFamily_fontProviderFetchTimeout is 3, so it selects
         * the fourth entry of FontFamily.
         */
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;

        /**
         * Same scheme for FontFamilyFont: FontFamilyFont_fontStyle is 4, the fifth entry, and the
         * six indexes 0 to 5 cover the array's six entries exactly.
         */
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
    }
}
