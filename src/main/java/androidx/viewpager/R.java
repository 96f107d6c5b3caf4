package androidx.viewpager;

public final class R {
    private R() {}

    public static final class attr {
        public static final int alpha = 2130968620;
        public static final int font = 2130969091;
        public static final int fontProviderAuthority = 2130969093;
        public static final int fontProviderCerts = 2130969094;
        public static final int fontProviderFetchStrategy = 2130969096;
        public static final int fontProviderFetchTimeout = 2130969097;
        public static final int fontProviderPackage = 2130969098;
        public static final int fontProviderQuery = 2130969099;
        public static final int fontStyle = 2130969101;
        public static final int fontVariationSettings = 2130969102;
        public static final int fontWeight = 2130969103;
        public static final int ttcIndex = 2130969769;

        private attr() {}
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131100485;
        public static final int notification_icon_bg_color = 2131100486;
        public static final int ripple_material_light = 2131100496;
        public static final int secondary_text_default_material_light = 2131100498;

        private color() {}
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165272;
        public static final int compat_button_inset_vertical_material = 2131165273;
        public static final int compat_button_padding_horizontal_material = 2131165274;
        public static final int compat_button_padding_vertical_material = 2131165275;
        public static final int compat_control_corner_material = 2131165276;
        public static final int compat_notification_large_icon_max_height = 2131165277;
        public static final int compat_notification_large_icon_max_width = 2131165278;
        public static final int notification_action_icon_size = 2131165978;
        public static final int notification_action_text_size = 2131165979;
        public static final int notification_big_circle_margin = 2131165980;
        public static final int notification_content_margin_start = 2131165981;
        public static final int notification_large_icon_height = 2131165982;
        public static final int notification_large_icon_width = 2131165983;
        public static final int notification_main_column_padding_top = 2131165984;
        public static final int notification_media_narrow_margin = 2131165985;
        public static final int notification_right_icon_size = 2131165986;
        public static final int notification_right_side_padding_top = 2131165987;
        public static final int notification_small_icon_background_padding = 2131165988;
        public static final int notification_small_icon_size_as_large = 2131165989;
        public static final int notification_subtext_size = 2131165990;
        public static final int notification_top_pad = 2131165991;
        public static final int notification_top_pad_large_text = 2131165992;

        private dimen() {}
    }

    public static final class drawable {
        public static final int notification_action_background = 2131231135;
        public static final int notification_bg = 2131231136;
        public static final int notification_bg_low = 2131231137;
        public static final int notification_bg_low_normal = 2131231138;
        public static final int notification_bg_low_pressed = 2131231139;
        public static final int notification_bg_normal = 2131231140;
        public static final int notification_bg_normal_pressed = 2131231141;
        public static final int notification_icon_background = 2131231142;
        public static final int notification_template_icon_bg = 2131231144;
        public static final int notification_template_icon_low_bg = 2131231145;
        public static final int notification_tile_bg = 2131231146;
        public static final int notify_panel_notification_icon_bg = 2131231147;

        private drawable() {}
    }

    public static final class id {
        public static final int action_container = 2131361852;
        public static final int action_divider = 2131361854;
        public static final int action_image = 2131361855;
        public static final int action_text = 2131361861;
        public static final int actions = 2131361862;
        public static final int async = 2131361893;
        public static final int blocking = 2131361923;
        public static final int chronometer = 2131361964;
        public static final int forever = 2131362105;
        public static final int icon = 2131362141;
        public static final int icon_group = 2131362143;
        public static final int info = 2131362157;
        public static final int italic = 2131362163;
        public static final int line1 = 2131362193;
        public static final int line3 = 2131362194;
        public static final int normal = 2131362318;
        public static final int notification_background = 2131362327;
        public static final int notification_main_column = 2131362328;
        public static final int notification_main_column_container = 2131362329;
        public static final int right_icon = 2131362408;
        public static final int right_side = 2131362409;
        public static final int tag_transition_group = 2131362536;
        public static final int tag_unhandled_key_event_manager = 2131362537;
        public static final int tag_unhandled_key_listeners = 2131362538;
        public static final int text = 2131362540;
        public static final int text2 = 2131362541;
        public static final int time = 2131362559;
        public static final int title = 2131362561;

        private id() {}
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131427396;

        private integer() {}
    }

    public static final class layout {
        public static final int notification_action = 2131558562;
        public static final int notification_action_tombstone = 2131558563;
        public static final int notification_template_custom_big = 2131558564;
        public static final int notification_template_icon_group = 2131558565;
        public static final int notification_template_part_chronometer = 2131558566;
        public static final int notification_template_part_time = 2131558567;

        private layout() {}
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131886598;

        private string() {}
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131952079;
        public static final int TextAppearance_Compat_Notification_Info = 2131952080;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131952081;
        public static final int TextAppearance_Compat_Notification_Time = 2131952082;
        public static final int TextAppearance_Compat_Notification_Title = 2131952083;
        public static final int Widget_Compat_NotificationActionContainer = 2131952443;
        public static final int Widget_Compat_NotificationActionText = 2131952444;

        private style() {}
    }

    public static final class styleable {
        public static final int[] ColorStateListItem = { 16843173, 16843551, 16844359, 2130968620, 2130969191 };
        public static final int ColorStateListItem_alpha = 3;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int ColorStateListItem_android_lStar = 2;
        public static final int ColorStateListItem_lStar = 4;
        public static final int[] FontFamily = { 2130969093, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098, 2130969099, 2130969100 };
        public static final int[] FontFamilyFont = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969091, 2130969101, 2130969102, 2130969103, 2130969769 };
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFallbackQuery = 2;
        public static final int FontFamily_fontProviderFetchStrategy = 3;
        public static final int FontFamily_fontProviderFetchTimeout = 4;
        public static final int FontFamily_fontProviderPackage = 5;
        public static final int FontFamily_fontProviderQuery = 6;
        public static final int FontFamily_fontProviderSystemFontFamily = 7;
        public static final int[] GradientColor = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
        public static final int[] GradientColorItem = { 16843173, 16844052 };
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;

        private styleable() {}
    }
}
