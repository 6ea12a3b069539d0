package com.jalvevan.android;

public final class R {

    private R() {}

    public static final class drawable {
        public static int family_devices = 0x7f040000;
        public static int family_tariff = 0x7f040001;
        public static int flag_arkad = 0x7f040002;
        public static int flag_by = 0x7f040003;
        public static int flag_gb = 0x7f040004;
        public static int flag_kz = 0x7f040005;
        public static int flag_ruarkad = 0x7f040006;
        public static int flag_rude = 0x7f040007;
        public static int flag_rufr = 0x7f040008;
        public static int flag_runl = 0x7f040009;
        public static int flag_sg = 0x7f04000a;
        public static int flag_tr = 0x7f04000b;
        public static int flag_us = 0x7f04000c;
        public static int gears_icon = 0x7f04000d;
        public static int ic_launcher_background = 0x7f040014;
        public static int ic_launcher_foreground = 0x7f040015;
        public static int ic_telegram = 0x7f040016;
        public static int slider_button = 0x7f040024;
        public static int subscription_active = 0x7f040025;
        public static int subscription_family_active = 0x7f040026;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class string {
        public static int action_connect = 0x7f090000;
        public static int action_disconnect = 0x7f090001;
        public static int app_name = 0x7f090003;
        public static int notification_channel_name = 0x7f09004c;
        public static int status_connected = 0x7f090053;
        public static int status_connecting = 0x7f090054;
        public static int status_disconnected = 0x7f090055;
        public static int status_disconnecting = 0x7f090056;
        public static int status_error = 0x7f090057;
        private string() {}
    }

    public static final class style {
        public static int Theme_AVpn = 0x7f0a0008;
        private style() {}
    }
}
