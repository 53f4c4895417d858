package com.dalvatra.lib.notifacition;

public final class R {

    public static final class string {
        public static final int app_name = 2131099648;
        public static final int disk_cache_not_enough = 2131099650;
        public static final int save_album_failed = 2131099652;
        public static final int save_album_success = 2131099653;
        public static final int wait = 2131099657;
        public static final int wait_for_days = 2131099658;
        public static final int wait_for_hours = 2131099659;
        public static final int wait_for_hours_minutes = 2131099660;
        public static final int wait_for_minutes = 2131099661;
        public static final int wait_for_minutes_seconds = 2131099662;
        public static final int wait_for_seconds = 2131099663;
    }
}
