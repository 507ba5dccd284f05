package com.selvabex.apllauncher;

public final class R {
    private R() {
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f020000;
    }

    public static final class string {
        private string() {
        }

        public static int key_service_description = 0x7f030000;
        public static int key_service_name = 0x7f030001;
    }

    public static final class xml {
        private xml() {
        }

        public static int key_service = 0x7f050000;
        public static int network_security_config = 0x7f050001;
    }

    public static final class style {
        private style() {
        }

        public static int AplTheme = 0x7f040000;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int banner = 0x7f010000;
    }
}
