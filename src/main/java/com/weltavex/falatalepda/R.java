package com.weltavex.falatalepda;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name        = 0x7f090001;
        public static int exit_again      = 0x7f09000a;
        public static int retry           = 0x7f09000e;
        public static int downloading     = 0x7f090009;
        public static int save_failed     = 0x7f09000f;
        public static int no_viewer       = 0x7f09000b;
        public static int offline_title   = 0x7f09000d;
        public static int offline_hint    = 0x7f09000c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher     = 0x7f080000;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths      = 0x7f0c0000;   // FileProvider 路径表
    }
}
