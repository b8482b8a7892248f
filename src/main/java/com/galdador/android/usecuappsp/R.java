package com.galdador.android.usecuappsp;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int button_text_color=0x7f080000;
    }
    public static final class dimen {
        public static final int hint_y_offset=0x7f050000;
    }
    public static final class drawable {
        public static final int acer_shield=0x7f020000;
        public static final int alarm=0x7f020001;
        public static final int bg=0x7f020002;
        public static final int bg_mask=0x7f020003;
        public static final int btn_alarm_n=0x7f020004;
        public static final int btn_alarm_p=0x7f020005;
        public static final int btn_background_alarm=0x7f020006;
        public static final int btn_background_normal=0x7f020007;
        public static final int btn_d=0x7f020008;
        public static final int btn_n=0x7f020009;
        public static final int btn_p=0x7f02000a;
        public static final int btn_protect_d=0x7f02000b;
        public static final int btn_protect_n=0x7f02000c;
        public static final int connected=0x7f02000d;
        public static final int connected_00=0x7f02000e;
        public static final int connected_02=0x7f02000f;
        public static final int connected_04=0x7f020010;
        public static final int connected_06=0x7f020011;
        public static final int connected_08=0x7f020012;
        public static final int connected_10=0x7f020013;
        public static final int connected_12=0x7f020014;
        public static final int connected_14=0x7f020015;
        public static final int connected_15=0x7f020016;
        public static final int connection_failed=0x7f020017;
        public static final int default_01=0x7f020018;
        public static final int default_02=0x7f020019;
        public static final int ic_about=0x7f02001a;
        public static final int ic_alarm_d=0x7f02001b;
        public static final int ic_alarm_n=0x7f02001c;
        public static final int ic_alarm_p=0x7f02001d;
        public static final int ic_protect_d=0x7f02001e;
        public static final int ic_protect_d_02=0x7f02001f;
        public static final int ic_protect_p=0x7f020020;
        public static final int ic_settings=0x7f020021;
        public static final int ic_status_alarm=0x7f020022;
        public static final int ic_status_protect=0x7f020023;
        public static final int ic_sync_d=0x7f020024;
        public static final int ic_sync_n=0x7f020025;
        public static final int ic_target=0x7f020026;
        public static final int ic_toast_alarm=0x7f020027;
        public static final int logo_acer=0x7f020028;
        public static final int on_screen_hint_frame=0x7f020029;
        public static final int progress_round=0x7f02002a;
        public static final int protect=0x7f02002b;
        public static final int separtor=0x7f02002c;
        public static final int settings_01=0x7f02002d;
        public static final int settings_02=0x7f02002e;
        public static final int signal=0x7f02002f;
        public static final int toast_bg=0x7f020030;
    }
    public static final class id {
        public static final int about_page_date=0x7f0a0003;
        public static final int about_page_image=0x7f0a0001;
        public static final int about_page_title=0x7f0a0000;
        public static final int about_page_version=0x7f0a0002;
        public static final int btn_disable_protected=0x7f0a000c;
        public static final int btn_nb_alarm=0x7f0a000d;
        public static final int btn_nb_button_area=0x7f0a000b;
        public static final int btn_welcome_page_start=0x7f0a0012;
        public static final int image_alert_dialog_image=0x7f0a0004;
        public static final int image_alert_dialog_message=0x7f0a0005;
        public static final int image_progress_dialog_message=0x7f0a0009;
        public static final int image_progress_dialog_progressbar=0x7f0a0008;
        public static final int menu_about=0x7f0a0018;
        public static final int menu_setting=0x7f0a0017;
        public static final int message=0x7f0a0007;
        public static final int protected_page_image=0x7f0a000e;
        public static final int protected_page_message=0x7f0a000f;
        public static final int protected_page_title=0x7f0a000a;
        public static final int toast_icon=0x7f0a0006;
        public static final int welcome_page_button_area=0x7f0a0011;
        public static final int welcome_page_default_image=0x7f0a0014;
        public static final int welcome_page_message_0=0x7f0a0013;
        public static final int welcome_page_message_1=0x7f0a0015;
        public static final int welcome_page_message_2=0x7f0a0016;
        public static final int welcome_page_title=0x7f0a0010;
    }
    public static final class layout {
        public static final int about_page=0x7f030000;
        public static final int image_alert_dialog=0x7f030001;
        public static final int image_msg_toast=0x7f030002;
        public static final int image_progress_dialog=0x7f030003;
        public static final int main_page=0x7f030004;
        public static final int on_screen_hint=0x7f030005;
        public static final int welcome_page=0x7f030006;
    }
    public static final class menu {
        public static final int setting_menu=0x7f090000;
    }
    public static final class raw {
        public static final int alarm=0x7f040000;
        public static final int alarm_short=0x7f040001;
    }
    public static final class string {
        public static final int about_page_release_date=0x7f06001c;
        public static final int about_page_title=0x7f06001a;
        public static final int about_page_version_number=0x7f06001b;
        public static final int app_name=0x7f060000;
        public static final int dialog_btn_cancel=0x7f060027;
        public static final int dialog_btn_ok=0x7f060026;
        public static final int dialog_disconnect=0x7f060022;
        public static final int dialog_disconnect_title=0x7f06001f;
        public static final int dialog_not_target_ap=0x7f060023;
        public static final int dialog_paired=0x7f060021;
        public static final int dialog_paired_title=0x7f06001e;
        public static final int dialog_socket_timeout=0x7f060025;
        public static final int dialog_title=0x7f06001d;
        public static final int dialog_wifi=0x7f060020;
        public static final int dialog_wifi_problem=0x7f060024;
        public static final int main_page_disable_alarm_button=0x7f060014;
        public static final int main_page_enable_alarm_button=0x7f060013;
        public static final int main_page_link_button=0x7f060011;
        public static final int main_page_menu_about=0x7f060019;
        public static final int main_page_menu_setting=0x7f060018;
        public static final int main_page_message_alarm=0x7f06000a;
        public static final int main_page_message_disconnect=0x7f06000f;
        public static final int main_page_message_link_failed=0x7f060010;
        public static final int main_page_message_linking=0x7f060007;
        public static final int main_page_message_nb_alarm=0x7f06000b;
        public static final int main_page_message_normal=0x7f060006;
        public static final int main_page_message_not_target_ap=0x7f06000c;
        public static final int main_page_message_protected=0x7f060008;
        public static final int main_page_message_socket_timeout=0x7f06000d;
        public static final int main_page_message_wifi_fial=0x7f06000e;
        public static final int main_page_message_wifi_weak=0x7f060009;
        public static final int main_page_mute_alarm_dialog_message=0x7f060016;
        public static final int main_page_mute_alarm_dialog_title=0x7f060015;
        public static final int main_page_mute_alarm_dialog_yes=0x7f060017;
        public static final int main_page_protected_button=0x7f060012;
        public static final int progress_dialog_message=0x7f060028;
        public static final int progress_dialog_message_scan_wifi=0x7f06002b;
        public static final int progress_dialog_message_turn_on_wifi=0x7f060029;
        public static final int progress_dialog_message_wait_connect_target=0x7f06002c;
        public static final int progress_dialog_message_wait_turn_on_wifi=0x7f06002a;
        public static final int secured_with=0x7f060001;
        public static final int statusbar_alarm=0x7f06002e;
        public static final int statusbar_protected=0x7f06002d;
        public static final int toast_alarm=0x7f06002f;
        public static final int welcome_page_message_0=0x7f060002;
        public static final int welcome_page_message_1=0x7f060003;
        public static final int welcome_page_message_2=0x7f060004;
        public static final int welcome_page_start=0x7f060005;
    }
    public static final class style {
        public static final int progressround=0x7f070000;
        public static final int transparentdialog=0x7f070001;
    }
}
