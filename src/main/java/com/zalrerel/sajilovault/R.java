package com.zalrerel.sajilovault;

public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7F060039;
    }

    public static final class drawable {
        private drawable() {}
        public static int splash = 0x7F080072;
        public static int ic_launcher_background = 0x7F080062;
        public static int ic_launcher_foreground = 0x7F080063;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7F0D0000;
        public static int ic_launcher_round = 0x7F0D0002;
        public static int ic_launcher_foreground = 0x7F0D0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7F0E001C;
        public static int title_activity_main = 0x7F0E0035;
        public static int package_name = 0x7F0E0032;
        public static int custom_url_scheme = 0x7F0E0025;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7F0F0005;
        public static int AppTheme_NoActionBar = 0x7F0F0006;
        public static int AppTheme_NoActionBarLaunch = 0x7F0F0007;
    }

    public static final class xml {
        private xml() {}
        public static int config = 0x7F110000;
        public static int file_paths = 0x7F110001;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7F0C001C;
    }
}
