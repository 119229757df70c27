package com.quaderia.tuneflow;

public final class R {
    public static final class xml {
        public static final int widget_mini_info = 0x7f080000;
        public static final int widget_mix_info = 0x7f080001;
        public static final int widget_player_info = 0x7f080002;
    }

    public static final class style {
        public static final int AppTheme = 0x7f070000;
    }

    public static final class string {
        public static final int app_name = 0x7f060000;
        public static final int channel_name = 0x7f060001;
        public static final int notification_title = 0x7f060002;
        public static final int widget_mini_desc = 0x7f060003;
        public static final int widget_mini_name = 0x7f060004;
        public static final int widget_mix_desc = 0x7f060005;
        public static final int widget_mix_name = 0x7f060006;
        public static final int widget_player_desc = 0x7f060007;
        public static final int widget_player_name = 0x7f060008;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
        public static final int ic_launcher_round = 0x7f050001;
    }

    public static final class layout {
        public static final int activity_main = 0x7f040000;
        public static final int widget_mini_4x1 = 0x7f040001;
        public static final int widget_mix_4x2 = 0x7f040002;
        public static final int widget_player_1row = 0x7f040003;
        public static final int widget_player_4x2 = 0x7f040004;
    }

    public static final class id {
        public static final int progressBar = 0x7f030000;
        public static final int root_container = 0x7f030001;
        public static final int widget_mini_album_art = 0x7f030002;
        public static final int widget_mini_artist = 0x7f030003;
        public static final int widget_mini_btn_like = 0x7f030004;
        public static final int widget_mini_btn_next = 0x7f030005;
        public static final int widget_mini_btn_play_pause = 0x7f030006;
        public static final int widget_mini_btn_prev = 0x7f030007;
        public static final int widget_mini_controls = 0x7f030008;
        public static final int widget_mini_meta_area = 0x7f030009;
        public static final int widget_mini_root = 0x7f03000a;
        public static final int widget_mini_title = 0x7f03000b;
        public static final int widget_mix_album_art = 0x7f03000c;
        public static final int widget_mix_artist = 0x7f03000d;
        public static final int widget_mix_btn_like = 0x7f03000e;
        public static final int widget_mix_btn_next = 0x7f03000f;
        public static final int widget_mix_btn_play_pause = 0x7f030010;
        public static final int widget_mix_btn_prev = 0x7f030011;
        public static final int widget_mix_btn_shuffle_all = 0x7f030012;
        public static final int widget_mix_card_1 = 0x7f030013;
        public static final int widget_mix_card_2 = 0x7f030014;
        public static final int widget_mix_card_3 = 0x7f030015;
        public static final int widget_mix_card_4 = 0x7f030016;
        public static final int widget_mix_controls = 0x7f030017;
        public static final int widget_mix_header_brand = 0x7f030018;
        public static final int widget_mix_header_title = 0x7f030019;
        public static final int widget_mix_logo = 0x7f03001a;
        public static final int widget_mix_meta_area = 0x7f03001b;
        public static final int widget_mix_root = 0x7f03001c;
        public static final int widget_mix_status_tag = 0x7f03001d;
        public static final int widget_mix_sub_1 = 0x7f03001e;
        public static final int widget_mix_sub_2 = 0x7f03001f;
        public static final int widget_mix_sub_3 = 0x7f030020;
        public static final int widget_mix_sub_4 = 0x7f030021;
        public static final int widget_mix_thumb_1 = 0x7f030022;
        public static final int widget_mix_thumb_2 = 0x7f030023;
        public static final int widget_mix_thumb_3 = 0x7f030024;
        public static final int widget_mix_thumb_4 = 0x7f030025;
        public static final int widget_mix_title = 0x7f030026;
        public static final int widget_mix_title_1 = 0x7f030027;
        public static final int widget_mix_title_2 = 0x7f030028;
        public static final int widget_mix_title_3 = 0x7f030029;
        public static final int widget_mix_title_4 = 0x7f03002a;
        public static final int widget_mix_user_badge = 0x7f03002b;
        public static final int widget_player_album_art = 0x7f03002c;
        public static final int widget_player_artist = 0x7f03002d;
        public static final int widget_player_brand_text = 0x7f03002e;
        public static final int widget_player_btn_like = 0x7f03002f;
        public static final int widget_player_btn_next = 0x7f030030;
        public static final int widget_player_btn_play_pause = 0x7f030031;
        public static final int widget_player_btn_prev = 0x7f030032;
        public static final int widget_player_btn_shuffle = 0x7f030033;
        public static final int widget_player_logo = 0x7f030034;
        public static final int widget_player_meta_area = 0x7f030035;
        public static final int widget_player_progress = 0x7f030036;
        public static final int widget_player_root = 0x7f030037;
        public static final int widget_player_title = 0x7f030038;
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f020000;
        public static final int ic_launcher_round = 0x7f020001;
        public static final int ic_widget_heart_filled = 0x7f020002;
        public static final int ic_widget_heart_outline = 0x7f020003;
        public static final int ic_widget_mix = 0x7f020004;
        public static final int ic_widget_next = 0x7f020005;
        public static final int ic_widget_pause = 0x7f020006;
        public static final int ic_widget_pause_circle = 0x7f020007;
        public static final int ic_widget_play = 0x7f020008;
        public static final int ic_widget_play_circle = 0x7f020009;
        public static final int ic_widget_prev = 0x7f02000a;
        public static final int ic_widget_shuffle = 0x7f02000b;
        public static final int ic_widget_shuffle_active = 0x7f02000c;
        public static final int ic_widget_tuneflow_logo = 0x7f02000d;
        public static final int widget_bg = 0x7f02000e;
        public static final int widget_bg_mini = 0x7f02000f;
        public static final int widget_bg_mix = 0x7f020010;
        public static final int widget_bg_player = 0x7f020011;
        public static final int widget_button_feedback = 0x7f020012;
        public static final int widget_card_compact = 0x7f020013;
        public static final int widget_card_mix = 0x7f020014;
        public static final int widget_cover_placeholder = 0x7f020015;
        public static final int widget_item_bg = 0x7f020016;
        public static final int widget_mix_player_box = 0x7f020017;
        public static final int widget_progress_bar = 0x7f020018;
        public static final int widget_tile_bg = 0x7f020019;
    }

    public static final class color {
        public static final int tuneflow_bg = 0x7f010000;
        public static final int tuneflow_card = 0x7f010001;
        public static final int tuneflow_gray = 0x7f010002;
        public static final int tuneflow_primary = 0x7f010003;
        public static final int tuneflow_secondary = 0x7f010004;
        public static final int tuneflow_surface = 0x7f010005;
        public static final int tuneflow_white = 0x7f010006;
    }
}
