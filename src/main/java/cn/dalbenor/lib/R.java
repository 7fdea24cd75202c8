package cn.dalbenor.lib;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int theme_color_heavy = 2130903537;
        public static final int theme_color_light = 2130903538;
    }

    public static final class color {
        private color() {}

        public static final int gray_400 = 2131034164;
        public static final int gray_600 = 2131034165;
        public static final int light_blue_400 = 2131034168;
        public static final int light_blue_600 = 2131034169;
    }

    public static final class drawable {
        private drawable() {}

        public static final int ic_action_notify_cancel = 2131165272;
        public static final int ic_stat_notify_dfu = 2131165275;
    }

    public static final class id {
        private id() {}

        public static final int update_progress = 2131231019;
    }

    public static final class layout {
        private layout() {}

        public static final int alert_softupdate_progress = 2131427357;
    }

    public static final class string {
        private string() {}

        public static final int CallConnectFailed = 2131623936;
        public static final int CallConnectSuccessfully = 2131623937;
        public static final int RestartBluetoothPlease = 2131623938;
        public static final int TurnOnBluetoothPlease = 2131623939;
        public static final int app_name = 2131623968;
        public static final int auto_update_app_dlg_later_button = 2131623969;
        public static final int auto_update_app_dlg_msg = 2131623970;
        public static final int auto_update_app_dlg_ok_button = 2131623971;
        public static final int auto_update_app_dlg_title = 2131623972;
        public static final int auto_update_app_dlg_updating_progress_cancal_button = 2131623973;
        public static final int auto_update_app_dlg_updating_progress_title = 2131623974;
        public static final int dfu_action_abort = 2131623975;
        public static final int dfu_channel_description = 2131623976;
        public static final int dfu_channel_name = 2131623977;
        public static final int dfu_status_aborted = 2131623978;
        public static final int dfu_status_aborted_msg = 2131623979;
        public static final int dfu_status_aborting = 2131623980;
        public static final int dfu_status_completed = 2131623981;
        public static final int dfu_status_completed_msg = 2131623982;
        public static final int dfu_status_connecting = 2131623983;
        public static final int dfu_status_connecting_msg = 2131623984;
        public static final int dfu_status_disconnecting = 2131623985;
        public static final int dfu_status_disconnecting_msg = 2131623986;
        public static final int dfu_status_error = 2131623987;
        public static final int dfu_status_error_msg = 2131623988;
        public static final int dfu_status_foreground_content = 2131623989;
        public static final int dfu_status_foreground_title = 2131623990;
        public static final int dfu_status_initializing = 2131623991;
        public static final int dfu_status_starting = 2131623992;
        public static final int dfu_status_starting_msg = 2131623993;
        public static final int dfu_status_switching_to_dfu = 2131623994;
        public static final int dfu_status_switching_to_dfu_msg = 2131623995;
        public static final int dfu_status_uploading = 2131623996;
        public static final int dfu_status_uploading_msg = 2131623997;
        public static final int dfu_status_uploading_part = 2131623998;
        public static final int dfu_status_validating = 2131623999;
        public static final int dfu_status_validating_msg = 2131624000;
        public static final int dfu_unknown_name = 2131624001;
        public static final int service_dfu_description = 2131624003;
        public static final int service_dfu_name = 2131624004;
        public static final int sms_delivered_failed = 2131624005;
        public static final int sms_delivered_succeed = 2131624006;
        public static final int sms_send_failed = 2131624007;
        public static final int sms_send_succeed = 2131624008;
    }

    public static final class styleable {
        private styleable() {}

        public static final int RadarView_theme_color_heavy = 0;
        public static final int RadarView_theme_color_light = 1;
        public static final int[] RadarView = { 2130903537, 2130903538 };
    }
}
