package com.pelralor.download;

public final class R {
    public static final class color {
        public static final int black = 0x7f070001;
        public static final int transparent = 0x7f070000;
        public static final int transparent_black = 0x7f070003;
        public static final int white = 0x7f070002;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f080000;
        public static final int activity_vertical_margin = 0x7f080001;
        public static final int text_size_extra_micro = 0x7f080002;
        public static final int text_size_large = 0x7f080006;
        public static final int text_size_medium = 0x7f080005;
        public static final int text_size_micro = 0x7f080003;
        public static final int text_size_small = 0x7f080004;
    }
    public static final class drawable {
        public static final int ic_launcher = 0x7f0200ba;
        public static final int player_next = 0x7f020154;
        public static final int player_pause = 0x7f020155;
        public static final int player_play = 0x7f020156;
        public static final int player_pre = 0x7f020157;
        public static final int player_stop = 0x7f020158;
    }
    public static final class id {
        public static final int action_settings = 0x7f0b017c;
        public static final int artist = 0x7f0b0118;
        public static final int btnControl = 0x7f0b0121;
        public static final int btnDownload = 0x7f0b005c;
        public static final int btnPause = 0x7f0b0119;
        public static final int music_name = 0x7f0b0117;
        public static final int music_next = 0x7f0b0124;
        public static final int music_play = 0x7f0b0123;
        public static final int music_pre = 0x7f0b0122;
        public static final int music_progress = 0x7f0b0109;
        public static final int music_text = 0x7f0b0120;
        public static final int music_tip = 0x7f0b0125;
        public static final int online_music_list = 0x7f0b011b;
        public static final int online_text = 0x7f0b011a;
    }
    public static final class layout {
        public static final int activity_main = 0x7f030000;
        public static final int main = 0x7f03006a;
        public static final int onlinelist_item = 0x7f03008a;
        public static final int onlinelist_view = 0x7f03008b;
        public static final int play_view = 0x7f030092;
    }
    public static final class menu {
        public static final int main = 0x7f0c0000;
    }
    public static final class string {
        public static final int action_settings = 0x7f090001;
        public static final int app_name = 0x7f090000;
        public static final int button = 0x7f090004;
        public static final int error = 0x7f090006;
        public static final int fileaddress = 0x7f09000a;
        public static final int fileaddress2 = 0x7f090009;
        public static final int hello_world = 0x7f090002;
        public static final int path = 0x7f090003;
        public static final int sdcarderror = 0x7f090008;
        public static final int stopbutton = 0x7f090007;
        public static final int success = 0x7f090005;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f0a0000;
        public static final int AppTheme = 0x7f0a0001;
    }
}
