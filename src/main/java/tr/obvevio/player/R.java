package tr.obvevio.player;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int app_icon = 2131230806;
        public static int ic_player_fullscreen = 2131231072;
        public static int ic_player_settings = 2131231073;
        public static int ic_player_subtitles = 2131231074;
        public static int ic_player_volume_down = 2131231075;
        public static int ic_player_volume_mute = 2131231076;
        public static int ic_player_volume_up = 2131231077;
        public static int obvevio_player_logo = 2131231171;
        public static int splash_blank = 2131231172;
        public static int splash_branding = 2131231173;
        public static int splash_lockup = 2131231174;
        public static int tv_banner = 2131231177;

        private drawable() {
        }
    }

    public static final class style {
        public static int AppContentTheme = 2131689477;
        public static int AppTheme = 2131689478;

        private style() {
        }
    }
}
