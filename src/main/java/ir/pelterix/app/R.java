package ir.pelterix.app;

public final class R {
    public static final class id {
        public static final int web = 0x7f080000;
        public static final int progress = 0x7f080001;
        public static final int offline = 0x7f080002;
        public static final int retry = 0x7f080003;
    }

    public static final class string {
        public static final int app_name = 0x7f060000;
        public static final int offline_title = 0x7f060001;
        public static final int offline_body = 0x7f060002;
        public static final int retry = 0x7f060003;
        public static final int share_title = 0x7f060004;
    }

    public static final class color {
        public static final int ink = 0x7f050000;
        public static final int lapis = 0x7f050001;
        public static final int firuze = 0x7f050002;
        public static final int firuze_dark = 0x7f050003;
    }

    public static final class drawable {
        public static final int btn_firuze = 0x7f020000;
        public static final int ic_stat_pelterix = 0x7f020001;
        public static final int splash = 0x7f020002;
        public static final int splash_logo = 0x7f020003;
    }

    public static final class layout {
        public static final int activity_main = 0x7f040000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }

    public static final class style {
        public static final int AppTheme = 0x7f070000;
    }

    public static final class attr { }
}
