package com.dalvatra.lib.service;

public final class R {

    public static final class drawable {
        public static final int ic_launcher_round = 2130837512;
    }

    public static final class id {
        public static final int download_icon = 2131230730;
        public static final int download_progressbar = 2131230733;
        public static final int download_resume = 2131230732;
        public static final int download_title = 2131230731;
        public static final int music_image = 2131230724;
        public static final int music_next = 2131230729;
        public static final int music_play_pause = 2131230728;
        public static final int music_previous = 2131230727;
        public static final int music_singer = 2131230726;
        public static final int music_title = 2131230725;
    }

    public static final class layout {
        public static final int music_play_notification = 2130968577;
        public static final int notification_download = 2130968578;
    }

    public static final class mipmap {
        public static final int widget_ic_behind = 2130903040;
        public static final int widget_ic_front = 2130903041;
        public static final int widget_ic_play = 2130903042;
        public static final int widget_ic_stop = 2130903043;
    }

    public static final class string {
        public static final int app_name = 2131099648;
        public static final int code_4xx_error = 2131099664;
        public static final int code_5xx_error = 2131099665;
        public static final int code_unknow_error = 2131099666;
        public static final int connect_error = 2131099649;
        public static final int disk_cache_not_enough = 2131099650;
        public static final int no_error = 2131099651;
        public static final int save_album_failed = 2131099652;
        public static final int save_album_success = 2131099653;
        public static final int server_error = 2131099654;
        public static final int timeout_error = 2131099655;
        public static final int unknow_error = 2131099656;
        public static final int wait = 2131099657;
        public static final int wait_for_days = 2131099658;
        public static final int wait_for_hours = 2131099659;
        public static final int wait_for_hours_minutes = 2131099660;
        public static final int wait_for_minutes = 2131099661;
        public static final int wait_for_minutes_seconds = 2131099662;
        public static final int wait_for_seconds = 2131099663;
    }
}
