package ru.rustore.sdk.pushclient;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int vkpns_default_notification_icon = 2131165441;

        private drawable() {
        }
    }

    public static final class string {
        public static int push_client_common_cancel = 2131755190;
        public static int push_client_common_close = 2131755191;
        public static int push_client_common_not_now = 2131755192;
        public static int push_client_common_ok = 2131755193;
        public static int push_client_default_open_error = 2131755194;
        public static int ru_store_push_client_background_work_unavailable_button = 2131755195;
        public static int ru_store_push_client_background_work_unavailable_text = 2131755196;
        public static int ru_store_push_client_background_work_unavailable_title = 2131755197;
        public static int ru_store_push_client_not_installed_button = 2131755198;
        public static int ru_store_push_client_not_installed_text = 2131755199;
        public static int ru_store_push_client_not_installed_title = 2131755200;
        public static int ru_store_push_client_outdated_button = 2131755201;
        public static int ru_store_push_client_outdated_text = 2131755202;
        public static int ru_store_push_client_outdated_title = 2131755203;
        public static int ru_store_push_client_unknown_feature_text = 2131755204;
        public static int ru_store_push_client_unknown_feature_title = 2131755205;
        public static int ru_store_push_client_user_unauthorized_button = 2131755206;
        public static int ru_store_push_client_user_unauthorized_text = 2131755207;
        public static int ru_store_push_client_user_unauthorized_title = 2131755208;
        public static int vkpns_default_notification_channel_name = 2131755217;

        private string() {
        }
    }
}
