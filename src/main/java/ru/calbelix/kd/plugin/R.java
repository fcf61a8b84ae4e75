package ru.calbelix.kd.plugin;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_airplane = 2131165341;
        public static int ic_stat_kd = 2131165362;
        public static int overlay_airplane_btn = 2131165438;
        public static int overlay_airplane_toggle_off = 2131165439;
        public static int overlay_airplane_toggle_on = 2131165440;
        public static int overlay_bg = 2131165441;
        public static int overlay_plane_badge = 2131165442;
    }

    public static final class id {
        private id() {}
        public static int overlay_coeff_block = 2131231028;
        public static int overlay_max = 2131231029;
        public static int overlay_nearest = 2131231030;
        public static int overlay_order_block = 2131231031;
        public static int overlay_price = 2131231032;
        public static int overlay_price_hint = 2131231033;
        public static int overlay_root = 2131231034;
    }

    public static final class layout {
        private layout() {}
        public static int overlay_bubble = 2131427435;
    }

    public static final class raw {
        private raw() {}
        public static int kd_coeff = 2131689472;
        public static int kd_dm = 2131689473;
        public static int kd_general = 2131689474;
        public static int kd_message = 2131689475;
    }

    public static final class xml {
        private xml() {}
        public static int yandex_accessibility_config = 2131951618;
    }

    public static final class string {
        private string() {}
        public static int yandex_accessibility_service_description = 2131755197;
        public static int yandex_accessibility_service_label = 2131755198;
    }
}
