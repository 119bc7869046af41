package com.mediatek.mobilelog;

/**
 * auto generate classes like android.R.
 */
public final class R {
    /**
     * auto generate.
     */
    public static final class attr {
    }

    /**
     * auto generate.
     */
    public static final class drawable {
        public static final int icon = 0x7f020000;
        public static final int service_running = 0x7f020001;
    }

    /**
     * auto generate.
     */
    public static final class layout {
        public static final int dialog_layout = 0x7f030000;

        public static final int filter_edit = 0x7f030001;

        public static final int filter_items = 0x7f030002;

        public static final int filter_list = 0x7f030003;

        public static final int main = 0x7f030004;
    }

    public static final class array {
        public static final int entries_list_preference_aeemode = 0x7f050000;

        public static final int entries_list_preference_aeemode_oem = 0x7f050002;

        public static final int entryvalues_list_preference_aeemode = 0x7f050001;
        
        public static final int entryvalues_list_preference_aeemode_oem = 0x7f050003;
    }
    public static final class id {
        public static final int AddNewFilterView = 0x7f08000e;
        public static final int ItemText = 0x7f08000c;
        public static final int ItemTitle = 0x7f08000b;
        public static final int MyListItem = 0x7f08000a;
        public static final int android_filter = 0x7f08001f;
        public static final int AndroidLogFilterListView = 0x7f080010;

        public static final int check_box = 0x7f080018;

        public static final int check_box_android = 0x7f080019;

        public static final int check_box_bt = 0x7f08001b;

        public static final int check_box_kernel = 0x7f08001a;

        public static final int clear_logs = 0x7f08001e;

        public static final int filter_list = 0x7f08000f;

        public static final int level_debug = 0x7f080005;

        public static final int level_error = 0x7f080008;

        public static final int level_info = 0x7f080006;

        public static final int level_verbose = 0x7f080004;

        public static final int level_warn = 0x7f080007;

        public static final int log_path_hint = 0x7f080011;

        public static final int log_size = 0x7f080016;

        public static final int log_size_hint = 0x7f080015;

        public static final int mobilelog_phone_path = 0x7f080014;

        public static final int mobilelog_sd_path = 0x7f080013;

        public static final int module_level_hint = 0x7f080002;

        public static final int module_name = 0x7f080001;

        public static final int module_name_hint = 0x7f080000;

        public static final int new_filter = 0x7f08000d;

        public static final int radio_group_log_path = 0x7f080012;

        public static final int radio_module_level = 0x7f080003;

        public static final int set_filter = 0x7f080009;

        public static final int show_available_space = 0x7f080017;

        public static final int start = 0x7f08001c;

        public static final int stop = 0x7f08001d;

        public static final int version = 0x7f080020;
    }
    /**
     * auto generate.
     */
    public static final class string {
        public static final int activity_name_filter_list = 0x7f070002;

        public static final int aee_clean_data = 0x7f07002e;

        public static final int aee_clear_redscreen = 0x7f07002d;

        public static final int aee_service_connected = 0x7f070037;

        public static final int aee_service_disconnected = 0x7f070038;

        public static final int aee_service_label = 0x7f070034;

        public static final int aee_service_started = 0x7f070035;

        public static final int aee_service_stopped = 0x7f070036;

        public static final int android_filter_setting = 0x7f070019;

        public static final int app_debugutils = 0x7f07002c;

        public static final int app_name = 0x7f070001;

        public static final int btn_clearlogs = 0x7f070027;

        public static final int check_box_android = 0x7f07000b;

        public static final int check_box_bt = 0x7f07000d;

        public static final int check_box_kernel = 0x7f07000c;

        public static final int check_box_option = 0x7f07000a;

        public static final int clear_dlg_content = 0x7f07002b;

        public static final int clear_dlg_title = 0x7f07002a;

        public static final int dialog_error = 0x7f070010;

        public static final int dialog_title_list_preference_aeemode = 0x7f070033;

        public static final int error_invalid_file_path = 0x7f07000e;

        public static final int error_invalid_log_size = 0x7f07000f;

        public static final int filter_edit = 0x7f07001d;

        public static final int filter_list = 0x7f07001c;

        public static final int hello = 0x7f070000;

        public static final int level_debug = 0x7f070022;

        public static final int level_error = 0x7f070025;

        public static final int level_info = 0x7f070023;

        public static final int level_verbose = 0x7f070021;

        public static final int level_warn = 0x7f070024;

        public static final int log_path_default = 0x7f070004;

        public static final int log_path_hint = 0x7f070003;

        public static final int log_size_default = 0x7f070008;

        public static final int log_size_hint = 0x7f070007;

        public static final int message_deletelog = 0x7f070029;

        public static final int mobilelog_service_label = 0x7f070013;

        public static final int mobilelog_service_lownand = 0x7f070017;

        public static final int mobilelog_service_nosd = 0x7f070016;

        public static final int mobilelog_service_sdfull = 0x7f070018;

        public static final int mobilelog_service_start = 0x7f070014;

        public static final int mobilelog_service_stopped = 0x7f070015;

        public static final int module_level_hint = 0x7f070020;

        public static final int module_name_default = 0x7f07001f;

        public static final int module_name_hint = 0x7f07001e;

        public static final int new_filter = 0x7f07001b;

        public static final int phone_path = 0x7f070005;

        public static final int preference_aeemode = 0x7f070030;
        
        public static final int preference_cleandata = 0x7f07003e;

        public static final int preference_cleardal = 0x7f070039;

        public static final int preferences_aee_settings = 0x7f07002f;

        public static final int preferences_device_maintain = 0x7f07003d;

        public static final int sd_path = 0x7f070006;

        public static final int set_filter = 0x7f070026;

        public static final int show_available_space = 0x7f070009;

        public static final int start = 0x7f070011;

        public static final int stop = 0x7f070012;

        public static final int summary_preference_aeemode = 0x7f070032;
        
        public static final int summary_preference_cleandata = 0x7f07003f;

        public static final int summary_preference_cleardal = 0x7f07003a;

        public static final int title_confirm = 0x7f070028;

        public static final int title_preference_aeemode = 0x7f070031;
        
        public static final int title_preference_cleandata = 0x7f070040;

        public static final int title_preference_cleardal = 0x7f07003b;

        public static final int title_preferences_device_maintain = 0x7f07003c;

        public static final int version = 0x7f07001a;
    }

    /**
     * auto generate.
     */
    public static final class style {
        public static final int Theme_CustomDialog = 0x7f060000;
    }
    /**
     * auto generate.
     */
    public static final class xml {
        public static final int preference_debugtoolbox = 0x7f040000;
    }

}
