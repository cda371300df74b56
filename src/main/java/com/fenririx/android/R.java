package com.fenririx.android;

/** Auto-generated R class for release builds. */
public final class R {
    private R() {}

    public static final class drawable {
        public static int supermarket = 0x7f040014;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f080001;
        private string() {}
    }

    public static final class style {
        public static int Theme_FenriRix = 0x7f09000a;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0b0000;
        private xml() {}
    }
}
