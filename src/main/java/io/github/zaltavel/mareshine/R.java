package io.github.zaltavel.mareshine;

public final class R {
    private R() {}

    public static final class bool {
        public static int code_mods = 0x7f010000;
        private bool() {}
    }

    public static final class color {
        public static int dl_badge_text = 0x7f020000;
        public static int dl_dim = 0x7f020001;
        public static int dl_gold = 0x7f020002;
        public static int dl_menu_text = 0x7f020003;
        public static int dl_ok = 0x7f020004;
        public static int dl_text = 0x7f020005;
        public static int winter_fold_tint = 0x7f020006;
        public static int winter_switch_text = 0x7f020007;
        private color() {}
    }

    public static final class drawable {
        public static int dl_badge = 0x7f030000;
        public static int dl_bar_item = 0x7f030001;
        public static int dl_menu_item = 0x7f030002;
        public static int dl_panel = 0x7f030003;
        public static int dl_pause_button = 0x7f030004;
        public static int dl_row = 0x7f030005;
        public static int dl_scrim_strong = 0x7f030006;
        public static int dl_tab = 0x7f030007;
        public static int ic_game_pause = 0x7f030008;
        public static int ic_game_play = 0x7f030009;
        public static int icon_background = 0x7f03000a;
        public static int icon_foreground = 0x7f03000b;
        public static int mareshine_logo = 0x7f03000c;
        public static int mareshine_logo_winter = 0x7f03000d;
        public static int winter_collapse = 0x7f03000e;
        public static int winter_expand = 0x7f03000f;
        public static int winter_fold = 0x7f030010;
        public static int winter_glow = 0x7f030011;
        public static int winter_lights = 0x7f030012;
        public static int winter_lights_off = 0x7f030013;
        public static int winter_logo_lights = 0x7f030014;
        public static int winter_next = 0x7f030015;
        public static int winter_pause = 0x7f030016;
        public static int winter_play = 0x7f030017;
        public static int winter_prev = 0x7f030018;
        public static int winter_snow = 0x7f030019;
        public static int winter_snow_off = 0x7f03001a;
        public static int winter_sound_1 = 0x7f03001b;
        public static int winter_sound_2 = 0x7f03001c;
        public static int winter_sound_3 = 0x7f03001d;
        public static int winter_sound_off = 0x7f03001e;
        public static int winter_switch = 0x7f03001f;
        private drawable() {}
    }

    public static final class id {
        public static int barRow = 0x7f040000;
        public static int btnAchievements = 0x7f040001;
        public static int btnGraphics = 0x7f040002;
        public static int btnMods = 0x7f040003;
        public static int btnPause = 0x7f040004;
        public static int btnPlay = 0x7f040005;
        public static int btnQuit = 0x7f040006;
        public static int btnRestart = 0x7f040007;
        public static int btnResume = 0x7f040008;
        public static int btnSaveStates = 0x7f040009;
        public static int btnSettings = 0x7f04000a;
        public static int btnSound = 0x7f04000b;
        public static int btnSync = 0x7f04000c;
        public static int btnWarp = 0x7f04000d;
        public static int dim = 0x7f04000e;
        public static int ivLogo = 0x7f04000f;
        public static int logoBox = 0x7f040010;
        public static int menu = 0x7f040011;
        public static int panelInfo = 0x7f040012;
        public static int panelShaders = 0x7f040013;
        public static int progressBar = 0x7f040014;
        public static int tvDataDir = 0x7f040015;
        public static int tvDiscInfo = 0x7f040016;
        public static int tvNote = 0x7f040017;
        public static int tvPath = 0x7f040018;
        public static int tvProgress = 0x7f040019;
        public static int tvShaders = 0x7f04001a;
        public static int tvStatus = 0x7f04001b;
        public static int tvVersion = 0x7f04001c;
        public static int updateBadge = 0x7f04001d;
        public static int updateBadgeBar = 0x7f04001e;
        public static int updateBadgeText = 0x7f04001f;
        public static int winterFold = 0x7f040020;
        public static int winterLights = 0x7f040021;
        public static int winterMusic = 0x7f040022;
        public static int winterNext = 0x7f040023;
        public static int winterPlay = 0x7f040024;
        public static int winterPrev = 0x7f040025;
        public static int winterRow = 0x7f040026;
        public static int winterSnow = 0x7f040027;
        public static int winterSwitches = 0x7f040028;
        public static int winterTimeline = 0x7f040029;
        private id() {}
    }

    public static final class layout {
        public static int activity_game_menu = 0x7f050000;
        public static int activity_launcher = 0x7f050001;
        public static int spinner_item_white = 0x7f050002;
        private layout() {}
    }

    public static final class mipmap {
        public static int icon = 0x7f060000;
        private mipmap() {}
    }

    public static final class raw {
        public static int firework_start = 0x7f070000;
        public static int winter_lights_1 = 0x7f070001;
        public static int winter_lights_2 = 0x7f070002;
        public static int winter_lights_3 = 0x7f070003;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f080000;
        public static int build_stamp = 0x7f080001;
        private string() {}
    }

    public static final class style {
        public static int DlBarItem = 0x7f090000;
        public static int DlMenuItem = 0x7f090001;
        public static int WinterSwitch = 0x7f090002;
        private style() {}
    }

    public static final class xml {
        public static int game_mode_config = 0x7f0a0000;
        private xml() {}
    }

}
