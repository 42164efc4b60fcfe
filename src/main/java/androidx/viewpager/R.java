package androidx.viewpager;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {}

        public static int alpha = 2130968615;
        public static int font = 2130968754;
        public static int fontProviderAuthority = 2130968756;
        public static int fontProviderCerts = 2130968757;
        public static int fontProviderFetchStrategy = 2130968759;
        public static int fontProviderFetchTimeout = 2130968760;
        public static int fontProviderPackage = 2130968761;
        public static int fontProviderQuery = 2130968762;
        public static int fontStyle = 2130968764;
        public static int fontVariationSettings = 2130968765;
        public static int fontWeight = 2130968766;
        public static int ttcIndex = 2130968927;
    }

    public static final class color {
        private color() {}

        public static int notification_action_color_filter = 2131099761;
        public static int notification_icon_bg_color = 2131099762;
        public static int ripple_material_light = 2131099773;
        public static int secondary_text_default_material_light = 2131099775;
    }

    public static final class dimen {
        private dimen() {}

        public static int compat_button_inset_horizontal_material = 2131165298;
        public static int compat_button_inset_vertical_material = 2131165299;
        public static int compat_button_padding_horizontal_material = 2131165300;
        public static int compat_button_padding_vertical_material = 2131165301;
        public static int compat_control_corner_material = 2131165302;
        public static int compat_notification_large_icon_max_height = 2131165303;
        public static int compat_notification_large_icon_max_width = 2131165304;
        public static int notification_action_icon_size = 2131165340;
        public static int notification_action_text_size = 2131165341;
        public static int notification_big_circle_margin = 2131165342;
        public static int notification_content_margin_start = 2131165343;
        public static int notification_large_icon_height = 2131165344;
        public static int notification_large_icon_width = 2131165345;
        public static int notification_main_column_padding_top = 2131165346;
        public static int notification_media_narrow_margin = 2131165347;
        public static int notification_right_icon_size = 2131165348;
        public static int notification_right_side_padding_top = 2131165349;
        public static int notification_small_icon_background_padding = 2131165350;
        public static int notification_small_icon_size_as_large = 2131165351;
        public static int notification_subtext_size = 2131165352;
        public static int notification_top_pad = 2131165353;
        public static int notification_top_pad_large_text = 2131165354;
    }

    public static final class drawable {
        private drawable() {}

        public static int notification_action_background = 2131231117;
        public static int notification_bg = 2131231118;
        public static int notification_bg_low = 2131231119;
        public static int notification_bg_low_normal = 2131231120;
        public static int notification_bg_low_pressed = 2131231121;
        public static int notification_bg_normal = 2131231122;
        public static int notification_bg_normal_pressed = 2131231123;
        public static int notification_icon_background = 2131231124;
        public static int notification_template_icon_bg = 2131231126;
        public static int notification_template_icon_low_bg = 2131231127;
        public static int notification_tile_bg = 2131231128;
        public static int notify_panel_notification_icon_bg = 2131231129;
    }

    public static final class id {
        private id() {}

        public static int action_container = 2131296303;
        public static int action_divider = 2131296305;
        public static int action_image = 2131296306;
        public static int action_text = 2131296312;
        public static int actions = 2131296313;
        public static int async = 2131296327;
        public static int blocking = 2131296333;
        public static int chronometer = 2131296362;
        public static int forever = 2131296385;
        public static int icon = 2131296391;
        public static int icon_group = 2131296392;
        public static int info = 2131296397;
        public static int italic = 2131296398;
        public static int line1 = 2131296401;
        public static int line3 = 2131296402;
        public static int normal = 2131296477;
        public static int notification_background = 2131296478;
        public static int notification_main_column = 2131296479;
        public static int notification_main_column_container = 2131296480;
        public static int right_icon = 2131296489;
        public static int right_side = 2131296490;
        public static int tag_transition_group = 2131296539;
        public static int tag_unhandled_key_event_manager = 2131296540;
        public static int tag_unhandled_key_listeners = 2131296541;
        public static int text = 2131296543;
        public static int text2 = 2131296544;
        public static int time = 2131296549;
        public static int title = 2131296550;
    }

    public static final class integer {
        private integer() {}

        public static int status_bar_notification_info_maxnum = 2131361803;
    }

    public static final class layout {
        private layout() {}

        public static int notification_action = 2131492916;
        public static int notification_action_tombstone = 2131492917;
        public static int notification_template_custom_big = 2131492924;
        public static int notification_template_icon_group = 2131492925;
        public static int notification_template_part_chronometer = 2131492929;
        public static int notification_template_part_time = 2131492930;
    }

    public static final class string {
        private string() {}

        public static int status_bar_notification_info_overflow = 2131624084;
    }

    public static final class style {
        private style() {}

        public static int TextAppearance_Compat_Notification = 2131689720;
        public static int TextAppearance_Compat_Notification_Info = 2131689721;
        public static int TextAppearance_Compat_Notification_Line2 = 2131689723;
        public static int TextAppearance_Compat_Notification_Time = 2131689726;
        public static int TextAppearance_Compat_Notification_Title = 2131689728;
        public static int Widget_Compat_NotificationActionContainer = 2131689851;
        public static int Widget_Compat_NotificationActionText = 2131689852;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] ColorStateListItem;
        public static int ColorStateListItem_alpha;
        public static int ColorStateListItem_android_alpha;
        public static int ColorStateListItem_android_color;
        public static int ColorStateListItem_android_lStar;
        public static int ColorStateListItem_lStar;

        public static int[] FontFamily;
        public static int FontFamily_fontProviderAuthority;
        public static int FontFamily_fontProviderCerts;
        public static int FontFamily_fontProviderFallbackQuery;
        public static int FontFamily_fontProviderFetchStrategy;
        public static int FontFamily_fontProviderFetchTimeout;
        public static int FontFamily_fontProviderPackage;
        public static int FontFamily_fontProviderQuery;
        public static int FontFamily_fontProviderSystemFontFamily;

        public static int[] FontFamilyFont;
        public static int FontFamilyFont_android_font;
        public static int FontFamilyFont_android_fontStyle;
        public static int FontFamilyFont_android_fontVariationSettings;
        public static int FontFamilyFont_android_fontWeight;
        public static int FontFamilyFont_android_ttcIndex;
        public static int FontFamilyFont_font;
        public static int FontFamilyFont_fontStyle;
        public static int FontFamilyFont_fontVariationSettings;
        public static int FontFamilyFont_fontWeight;
        public static int FontFamilyFont_ttcIndex;

        public static int[] GradientColor;
        public static int GradientColor_android_centerColor;
        public static int GradientColor_android_centerX;
        public static int GradientColor_android_centerY;
        public static int GradientColor_android_endColor;
        public static int GradientColor_android_endX;
        public static int GradientColor_android_endY;
        public static int GradientColor_android_gradientRadius;
        public static int GradientColor_android_startColor;
        public static int GradientColor_android_startX;
        public static int GradientColor_android_startY;
        public static int GradientColor_android_tileMode;
        public static int GradientColor_android_type;

        public static int[] GradientColorItem;
        public static int GradientColorItem_android_color;
        public static int GradientColorItem_android_offset;

        static {
            ColorStateListItem = new int[] { 16843173, 16843551, 16844359, 2130968615, 2130968784 };
            ColorStateListItem_android_color = 0;
            ColorStateListItem_android_alpha = 1;
            ColorStateListItem_android_lStar = 2;
            ColorStateListItem_alpha = 3;
            ColorStateListItem_lStar = 4;

            FontFamily = new int[] {
                    2130968756, 2130968757, 2130968758, 2130968759,
                    2130968760, 2130968761, 2130968762, 2130968763
            };
            FontFamily_fontProviderAuthority = 0;
            FontFamily_fontProviderCerts = 1;
            FontFamily_fontProviderFallbackQuery = 2;
            FontFamily_fontProviderFetchStrategy = 3;
            FontFamily_fontProviderFetchTimeout = 4;
            FontFamily_fontProviderPackage = 5;
            FontFamily_fontProviderQuery = 6;
            FontFamily_fontProviderSystemFontFamily = 7;

            FontFamilyFont = new int[] {
                    16844082, 16844083, 16844095, 16844143,
                    16844144, 2130968754, 2130968764, 2130968765,
                    2130968766, 2130968927
            };
            FontFamilyFont_android_font = 0;
            FontFamilyFont_android_fontWeight = 1;
            FontFamilyFont_android_fontStyle = 2;
            FontFamilyFont_android_ttcIndex = 3;
            FontFamilyFont_android_fontVariationSettings = 4;
            FontFamilyFont_font = 5;
            FontFamilyFont_fontStyle = 6;
            FontFamilyFont_fontVariationSettings = 7;
            FontFamilyFont_fontWeight = 8;
            FontFamilyFont_ttcIndex = 9;

            GradientColor = new int[] {
                    16843165, 16843166, 16843169, 16843170,
                    16843171, 16843172, 16843265, 16843275,
                    16844048, 16844049, 16844050, 16844051
            };
            GradientColor_android_startColor = 0;
            GradientColor_android_endColor = 1;
            GradientColor_android_type = 2;
            GradientColor_android_centerX = 3;
            GradientColor_android_centerY = 4;
            GradientColor_android_gradientRadius = 5;
            GradientColor_android_tileMode = 6;
            GradientColor_android_centerColor = 7;
            GradientColor_android_startX = 8;
            GradientColor_android_startY = 9;
            GradientColor_android_endX = 10;
            GradientColor_android_endY = 11;

            GradientColorItem = new int[] { 16843173, 16844052 };
            GradientColorItem_android_color = 0;
            GradientColorItem_android_offset = 1;
        }
    }
}
