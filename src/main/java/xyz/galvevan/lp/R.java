package xyz.galvevan.lp;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f06003f;

        private color() {
        }
    }

    public static final class drawable {
        public static int back_bg = 0x7f080050;
        public static int banner = 0x7f080051;
        public static int channel_item_bg = 0x7f08005a;
        public static int channel_panel_bg = 0x7f08005b;
        public static int ic_launcher_background = 0x7f0800b5;
        public static int ic_launcher_foreground = 0x7f0800b6;
        public static int live_dot = 0x7f0800b8;
        public static int osd_bg = 0x7f0800c6;
        public static int splash = 0x7f0800c7;

        private drawable() {
        }
    }

    public static final class id {
        public static int back = 0x7f0a003f;
        public static int back_label = 0x7f0a0040;
        public static int channel_list = 0x7f0a0048;
        public static int channel_panel = 0x7f0a0049;
        public static int channels_btn = 0x7f0a004a;
        public static int error = 0x7f0a005c;
        public static int live_dot = 0x7f0a00ac;
        public static int loading = 0x7f0a00ad;
        public static int mode_btn = 0x7f0a00b0;
        public static int next_cancel = 0x7f0a00b3;
        public static int next_card = 0x7f0a00b4;
        public static int next_eyebrow = 0x7f0a00b5;
        public static int next_play = 0x7f0a00b6;
        public static int next_sub = 0x7f0a00b7;
        public static int next_title = 0x7f0a00b8;
        public static int osd = 0x7f0a00c1;
        public static int osd_quality = 0x7f0a00c2;
        public static int osd_subtitle = 0x7f0a00c3;
        public static int osd_title = 0x7f0a00c4;
        public static int panel_cats = 0x7f0a00c5;
        public static int panel_hint = 0x7f0a00c6;
        public static int panel_title = 0x7f0a00c7;
        public static int player_view = 0x7f0a00c9;
        public static int stats_buffer = 0x7f0a00ee;
        public static int stats_hint = 0x7f0a00ef;
        public static int stats_panel = 0x7f0a00f0;
        public static int stats_text = 0x7f0a00f1;
        public static int top_actions = 0x7f0a0111;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0d001c;
        public static int activity_player = 0x7f0d001d;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int custom_url_scheme = 0x7f100024;
        public static int package_name = 0x7f10005a;
        public static int title_activity_main = 0x7f10005d;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f110005;
        public static int AppTheme_NoActionBar = 0x7f110006;
        public static int AppTheme_NoActionBarLaunch = 0x7f110007;
        public static int PlayerTheme = 0x7f1100d5;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 0x7f130000;
        public static int file_paths = 0x7f130001;
        public static int network_security_config = 0x7f130002;

        private xml() {
        }
    }
}
