package eu.lanvaro.app;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent = 0x7f06002c;
        public static int colorPrimary = 0x7f06002d;
        public static int colorPrimaryDark = 0x7f06002e;
        public static int ic_launcher_background = 0x7f060039;
        private color() {}
    }

    public static final class drawable {
        public static int bg_unlock_btn = 0x7f08004f;
        public static int ic_fingerprint = 0x7f080062;
        public static int ic_launcher_background = 0x7f080063;
        public static int ic_stat_notification = 0x7f080064;
        public static int logo = 0x7f080067;
        public static int splash = 0x7f080075;
        private drawable() {}
    }

    public static final class id {
        public static int biometric_lock_icon = 0x7f090040;
        public static int biometric_lock_notice = 0x7f090041;
        public static int biometric_lock_overlay = 0x7f090042;
        public static int biometric_lock_subtitle = 0x7f090043;
        public static int biometric_lock_title = 0x7f090044;
        public static int btn_unlock_biometric = 0x7f090047;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001c;
        public static int view_biometric_lock = 0x7f0c002f;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int custom_url_scheme = 0x7f0e0027;
        public static int package_name = 0x7f0e0039;
        public static int title_activity_main = 0x7f0e003d;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0f0005;
        public static int AppTheme_NoActionBar = 0x7f0f0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
        private style() {}
    }

    public static final class xml {
        public static int config = 0x7f110000;
        public static int file_paths = 0x7f110001;
        private xml() {}
    }
}
